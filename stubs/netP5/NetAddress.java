/* Stands in for the oscP5 library's netP5.NetAddress: a host and a UDP port to send to. */
package netP5;

public class NetAddress {
  public final String ip;
  public final int port;

  public NetAddress(String ip, int port) {
    this.ip = ip;
    this.port = port;
  }
}
