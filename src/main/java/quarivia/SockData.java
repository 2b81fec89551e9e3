/*
 * Holds one outgoing datagram: its destination address and port, a byte buffer with its valid
 * length, the owning endpoint and an RTP flag. The full constructor copies the caller's bytes.
 * When encV2 is off and the default transport is 4 or 5, or 3 with transportFlag set, it also
 * frames them: a leading header, an optional byte 103 for RTP, the payload, and a trailing header
 * of the same form. getTransport prefers the endpoint's transport type over the phone's default.
 */
package quarivia;

public class SockData
{
 String address="";
 int port=0;
 byte []buffer=null;
 /**
  * Number of valid bytes in buffer; the array itself can be longer.
  */
 int length=0;
 PhoneCore phone=null;
 CallHandler2 endpoint=null;
 boolean rtpEnabled=false;
 /**
  * -1 means unset, so getTransport falls back to the phone's default transport.
  */
 int transportType=-1;
 
 String describe()
 {
  try
  {
   // An exception here, such as a null phone on an instance built with the empty constructor,
   // yields "SockData: unknown".
   return("SockData: addr: " + phone.formatAddress(address,port) + " len: " + PhoneCore.intToStr(length) + " len: " + PhoneCore.intToStr(length) + " trans: " + PhoneCore.intToStr(transportType) + " rtp: " + (PhoneCore.boolToStr(rtpEnabled)));
  }
  catch(Throwable ex)
  {
  }
  return("SockData: unknown");
 }
    
 public SockData()
 {
 }
 
 public SockData(PhoneCore phone,String address,int port,byte buffer[],int len,CallHandler2 endpoint,boolean rtpEnabled)
 {
  this.length=0;
  this.port=0;
  // Invalid input returns early, leaving length 0, phone null and no buffer.
  if ((len<1) || (port<1))
  {
   return;
  }
  if ((this.address!=null) && (this.address.length()>1) && (this.address.charAt(0)=='['))
  {
   this.address=this.phone.between(this.address,"[","]");
  }
  this.address=address;
  this.port=port;
  this.phone=phone;
  // The 30 spare bytes hold the framing: at most 6 + 1 + 6 header bytes plus the trailing zero,
  // leaving 16 bytes of headroom for encodePayload output beyond len.
  this.buffer=new byte[(len+30)];
  if (this.phone.encV2==true)
  {
   this.phone.log(5,"WARNING,using SockData while encv2");
  }
  
  // framed transports wrap the payload between a header and a trailer
  if ((this.phone.encV2==false) && ((this.phone.defaultTransport==4) || (this.phone.defaultTransport==5) || ((this.phone.defaultTransport==3) && (this.phone.transportFlag>0))))
  {
   int pos=0;
   if (PhoneCore.headerVersion>=1)
   {
    this.buffer[pos+0]=this.phone.headerMarker;
    // Each header uses a fresh random byte in 1..126, and the next four bytes are that byte XORed
    // with the four header keys, so headers differ from frame to frame.
    this.buffer[pos+1]=(byte)(this.phone.randomInt(1,126));
    this.buffer[pos+2]=(byte)(this.buffer[pos+1]^this.phone.headerKey1);
    this.buffer[pos+3]=(byte)(this.buffer[pos+1]^this.phone.headerKey2);
    this.buffer[pos+4]=(byte)(this.buffer[pos+1]^this.phone.headerKey3);
    this.buffer[pos+5]=(byte)(this.buffer[pos+1]^this.phone.headerKey4);
    pos+=6;
   }
   else
   {
    this.buffer[pos+0]=68;
    this.buffer[pos+1]=97;
    this.buffer[pos+2]=54;
    this.buffer[pos+3]=65;
    pos+=4;
   }
   
   if (rtpEnabled==true)
   {
    this.buffer[pos+0]=103;
    pos++;
   }
   
   if (len>4)
   {
    // encodePayload returns the number of bytes it wrote, which advances pos. Payloads of 4 bytes
    // or fewer are copied unchanged.
    pos+=this.phone.encodePayload(this.buffer,pos,buffer,len,false);
   }
   else
   {
    System.arraycopy(buffer,0,this.buffer,pos,len);
    pos+=len;
   }
   
   if (PhoneCore.headerVersion>=1)
   {
    this.buffer[pos+0]=this.phone.headerMarker;
    this.buffer[pos+1]=(byte)(this.phone.randomInt(1,126));
    this.buffer[pos+2]=(byte)(this.buffer[pos+1]^this.phone.headerKey1);
    this.buffer[pos+3]=(byte)(this.buffer[pos+1]^this.phone.headerKey2);
    this.buffer[pos+4]=(byte)(this.buffer[pos+1]^this.phone.headerKey3);
    this.buffer[pos+5]=(byte)(this.buffer[pos+1]^this.phone.headerKey4);
    pos+=6;
   }
   else
   {
    this.buffer[pos+0]=68;
    this.buffer[pos+1]=97;
    this.buffer[pos+2]=54;
    this.buffer[pos+3]=65;
    pos+=4;
   }
   
   // length counts the trailer but not the zero byte written just after it.
   this.length=pos;
   this.buffer[this.length]=0;
  }
  else
  {
   System.arraycopy(buffer,0,this.buffer,0,len);
   this.length=len;
  }
  
  this.endpoint=endpoint;
  this.rtpEnabled=rtpEnabled;
  if (this.endpoint!=null)
  {
   // The transport type is captured once at construction; later changes to the endpoint are not
   // reflected.
   this.transportType=this.endpoint.getTransportType();
  }
 }
 
 public int getTransport()
 {
  if (transportType>=0)
  {
   return(transportType);
  }
  if (phone!=null)
  {
   return(phone.defaultTransport);
  }
  return(-1);
 }
 
}
