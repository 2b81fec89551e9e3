package quarivia;

/** What the stop and exit tasks act on: the applet's API and the running instance. */
public class SipStack {
  public QuariVia api;
  public Object instance;

  public SipStack(QuariVia api) {
    this.api = api;
    this.instance = api;
  }
}
