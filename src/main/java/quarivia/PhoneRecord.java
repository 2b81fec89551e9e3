/*
 * Data holder for one phone record, stamped with PhoneCore.now() when it is created.
 */
package quarivia;

public class PhoneRecord
{
 public int kind=-1;
 public int status=-1;
 public boolean active=true;
 public CallHandler2 channel=null;
 public String title="";
 public String body="";
 public String sender="";
 public String recipient="";
 public long createdAt=0;
 
 PhoneRecord()
 {
  createdAt=PhoneCore.now();
 }
 
}
