/*
 * Starts the Processing sketch in this JVM as its main would, and acts as its Movuino with an
 * OscP5 listener on port 7401. It sends samples and button presses to the sketch on port 7400 and
 * reads the sketch's answers from printed output and from OSC messages that land in a queue.
 * Printed output, the received queue and the running sketch are shared by every test and are never
 * reset. fall() therefore leaves the sketch in a falling state that the next test inherits.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/* The sketch started as its main starts it, with this class as its Movuino on 127.0.0.1:7401. */
public class Code_Fall_Detector_FinalTest {
  /**
   * Collects everything the sketch prints, so tests assert with contains; because it is never
   * cleared, a match can come from output of an earlier test.
   */
  static ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * Filled on the OSC listener thread and polled by test threads. remove(String) consumes one
   * matching line, so each await needs a fresh message.
   */
  static Queue<String> received = new ConcurrentLinkedQueue<String>();
  static OscP5 movuinoDevice;
  static Code_Fall_Detector_Final sketch = new Code_Fall_Detector_Final();
  static int twitterPort;

  @BeforeAll
  static void startSketch() throws Exception {
    System.setOut(new PrintStream(out, true));
    // Nothing listens on this port until TwitterStandIn starts, so the first tweet fails and
    // prints "Status code: -1".
    twitterPort = freePort();
    System.setProperty("movuino.ip", "127.0.0.1");
    System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + twitterPort + "/1.1/");
    // The stub OscP5 finds the parent's oscEvent through getMethod, which only sees public
    // methods.
    movuinoDevice = new OscP5(new Code_Fall_Detector_FinalTest(), 7401);
    PApplet.runSketch(new String[] {"Code_Fall_Detector_Final"}, sketch);
    // Waits until the sketch is past its first frame before any test sends.
    await(() -> sketch.frameCount > 1);
  }

  public void oscEvent(OscMessage message) {
    received.add(MovuinoStandIn.line(message));
  }

  @Test
  void printsTheSmoothedSensorDataEachFrame() throws Exception {
    // Compares areas: 604 × 406 = 245224, so either orientation passes.
    assertEquals(604 * 406, sketch.width * sketch.height);
    // send repeats each sample three times, so a three-sample average gives back the values
    // themselves: (0.375 + 0.375 + 0.375) / 3 = 0.375.
    send(7400, 0.375F, 0.75F, -0.375F, 1.5F, 3, 6, 12, 24, 48);
    await(() -> out.toString().contains("Movuino accelerometer data: 0.375 0.75 -0.375\n"
      + "Movuino gyroscope data: 1.5 3.0 6.0\nMovuino magnetometer data: 12.0 24.0 48.0\n"));
    assertFalse(sketch.isFalling);
  }

  @Test
  void tweetsAMinuteAfterAFallThatNobodyCancels() throws Exception {
    sketch.sendTweet("nobody listens");
    await(() -> out.toString().contains("Status code: -1"));
    TwitterStandIn.main(new String[] {"" + twitterPort});
    fall();
    // Moves the timer back one minute so the tweet is due without waiting.
    sketch.timerTweet -= 60000;
    await(() -> out.toString().contains("Successfully updated the status to [Warning, a fall is detected. Test "));
    assertTrue(out.toString().contains("WARNING A FALL IS DETECTED\nWarning, a fall is detected. Test "));
  }

  @Test
  void theButtonCancelsTheAlarm() throws Exception {
    fall();
    // A /movuinoAddr message with no arguments is the button press.
    movuinoDevice.send(new OscMessage("/movuinoAddr"), new NetAddress("127.0.0.1", 7400));
    await(() -> received.remove("/vibroNow 0") && out.toString().contains("button\n"));
    assertFalse(sketch.isFalling);
  }

  @Test
  void averagesTheLastThreeSamples() throws Exception {
    Code_Fall_Detector_Final.Movuino movuino = sketch.new Movuino("127.0.0.1", freePort(), 7401);
    for (int i = 1; i <= 4; i++) {
      // Samples 1 to 4; the last three average (2 + 3 + 4) / 3 = 3 in the first slot and -3 in the
      // last.
      movuino.addRawData(new float[] {i, 0, 0, 0, 0, 0, 0, 0, -i});
    }
    assertArrayEquals(new float[] {3, 0, 0, 0, 0, 0, 0, 0, -3}, movuino.getSmoothData(), 1e-6F);
    // Reads while another thread writes a million samples. An exception from getSmoothData on this
    // thread fails the test; one on the receiver thread would only end that thread.
    Thread receiver = new Thread(() -> {
      for (int i = 0; i < 1000000; i++) {
        movuino.addRawData(new float[9]);
      }
    });
    receiver.start();
    while (receiver.isAlive()) {
      movuino.getSmoothData();
    }
  }

  @Test
  void takesTheMovuinosAddressAndReportsOtherMessages() throws Exception {
    Code_Fall_Detector_Final other = new Code_Fall_Detector_Final();
    int portIn = freePort();
    other.callMovuino("127.0.0.1", portIn, 7402);
    OscMessage address = new OscMessage("/movuinoAddr");
    address.add("127.0.0.1");
    // Once the sketch takes this address, its portOut changes from 7402 to 7401, so vibroNow
    // reaches this class.
    address.add(7401);
    movuinoDevice.send(address, new NetAddress("127.0.0.1", portIn));
    await(() -> other.movuino.portOut == 7401);
    other.movuino.vibroNow(true);
    await(() -> received.remove("/vibroNow 1"));
    // Three floats give typetag fff instead of nine, and the sketch reports the message as one it
    // does not handle.
    send(portIn, 1, 2, 3);
    await(() -> out.toString().contains("with address pattern /movuinOSC and typetag fff"));
  }

  static void fall() throws Exception {
    send(7400, 0.75F, 0.75F, 0.75F, 0, 0, 0, 0, 0, 0);
    await(() -> received.remove("/vibroPulse 1000 100 55"));
    send(7400, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    await(() -> sketch.movuino.ax == 0 && sketch.isFalling);
    Thread.sleep(100);
  }

  static void send(int port, float... values) {
    OscMessage sample = new OscMessage("/movuinOSC");
    for (float value : values) {
      sample.add(value);
    }
    for (int i = 0; i < 3; i++) {
      movuinoDevice.send(sample, new NetAddress("127.0.0.1", port));
    }
  }

  static void await(BooleanSupplier condition) throws Exception {
    // Polls every 20 ms and fails with "timed out" after 10 s.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  static int freePort() throws Exception {
    // Port 0 lets the system choose a port. The socket closes on return, so the port is free but
    // not reserved.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
