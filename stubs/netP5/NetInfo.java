/* Stands in for the oscP5 library's netP5.NetInfo: prints this machine's network address. */
package netP5;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetInfo {
  public static void print() {
    try {
      System.out.println("### this machine: " + InetAddress.getLocalHost());
    } catch (UnknownHostException e) {
      System.out.println("### this machine's address is unknown: " + e);
    }
  }
}
