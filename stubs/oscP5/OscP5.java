/*
 * Stands in for the oscP5 library's OscP5: listens for OSC messages on a UDP port and hands each one
 * to its parent's public oscEvent(OscMessage); sends OSC messages. JavaOSC does the OSC encoding and the UDP.
 */
package oscP5;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCSerializeException;
import com.illposed.osc.messageselector.OSCPatternAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;
import java.io.IOException;
import java.net.InetAddress;
import netP5.NetAddress;

public class OscP5 {
  final Object parent;

  public OscP5(Object parent, int port) {
    this.parent = parent;
    try {
      OSCPortIn portIn = new OSCPortIn(port);
      portIn.getDispatcher().addListener(new OSCPatternAddressMessageSelector("//*"), event -> oscEvent(event.getMessage()));
      portIn.startListening();
    } catch (IOException e) {
      System.out.println("### can't listen for OSC on port " + port + ": " + e);
    }
  }

  void oscEvent(OSCMessage message) {
    OscMessage oscMessage = new OscMessage(message.getAddress());
    oscMessage.arguments.addAll(message.getArguments());
    oscMessage.typetag = message.getInfo().getArgumentTypeTags().toString();
    try {
      parent.getClass().getMethod("oscEvent", OscMessage.class).invoke(parent, oscMessage);
    } catch (ReflectiveOperationException e) {
      e.printStackTrace();
    }
  }

  public void send(OscMessage message, NetAddress address) {
    try {
      OSCPortOut portOut = new OSCPortOut(InetAddress.getByName(address.ip), address.port);
      portOut.send(new OSCMessage(message.addrPattern, message.arguments));
      portOut.close();
    } catch (IOException | OSCSerializeException e) {
      System.out.println("### can't send OSC to " + address.ip + ":" + address.port + ": " + e);
    }
  }
}
