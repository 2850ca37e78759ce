/*
 * A plain stand-in for the Movuino motion sensor (a device). It prints each OSC message received on
 * UDP 7401 and sends each line of its input to the sketch on 127.0.0.1:7400: numbers as a /movuinOSC
 * sample, "button" as /movuinoAddr alone, "address" as /movuinoAddr 127.0.0.1 7401.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

public class MovuinoStandIn {
  public static void main(String[] args) throws IOException {
    OscP5 oscP5 = new OscP5(new MovuinoStandIn(), 7401);
    NetAddress sketch = new NetAddress("127.0.0.1", 7400);
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      line = line.trim();
      OscMessage message = new OscMessage("/movuinoAddr");
      if (line.equals("address")) {
        message.add("127.0.0.1");
        message.add(7401);
      } else if (!line.equals("button")) {
        message = new OscMessage("/movuinOSC");
        for (String number : line.split("\\s+")) {
          message.add(Float.parseFloat(number));
        }
      }
      oscP5.send(message, sketch);
    }
  }

  public void oscEvent(OscMessage message) {
    System.out.println(line(message));
  }

  static String line(OscMessage message) {
    String line = message.addrPattern();
    for (int i = 0; i < message.typetag().length(); i++) {
      line += " " + message.get(i);
    }
    return line;
  }
}
