/*
 * Reads nine-value motion samples sent over OSC, averages them, and flags a possible fall when the
 * scaled acceleration magnitude crosses a threshold. If that flag is not cleared within a minute,
 * it posts a tweet. The inner Movuino class receives samples in oscEvent and stores them in a
 * synchronized buffer. Its own thread copies the buffer average into the ax..mz fields every few
 * milliseconds. The sketch's draw loop reads those fields, pulses the device's vibration and
 * starts the tweet timer, while a button message from the device calls pressButton to cancel.
 */
import java.util.ArrayList;

import netP5.NetAddress;
import netP5.NetInfo;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PImage;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class Code_Fall_Detector_Final extends PApplet {

/**
 * Number inserted into each tweet text and incremented after every sent tweet, so the first tweet
 * reads "Test 4".
 */
int nbtweet = 4;
String OAuthConsumerKey  = "YOUR_CONSUMER_KEY";
String OAuthConsumerSecret= "YOUR_CONSUMER_SECRET";

static String AccessToken = "YOUR_ACCESS_TOKEN";
static String AccessTokenSecret = "YOUR_ACCESS_TOKEN_SECRET";

/**
 * Set from a detection until either the tweet is sent or pressButton runs; while set, no new
 * vibration pulse is started.
 */
boolean isFalling = false;
/**
 * Holds the millis() value at detection, compared against 60000 in draw.
 */
long timerTweet = 0;

TwitterFactory twitterFactory;
Twitter twitter;
Status status;

Movuino movuino;
Thread movuinoThread;

public void setup() {
  PImage img = loadImage("Background.JPG");
 
  
 background(img);

  // Twitter setup
  ConfigurationBuilder cb = new ConfigurationBuilder();
  cb.setOAuthConsumerKey(OAuthConsumerKey);
  cb.setOAuthConsumerSecret(OAuthConsumerSecret);
  cb.setOAuthAccessToken(AccessToken);
  cb.setOAuthAccessTokenSecret(AccessTokenSecret);
  // The factory is built from the four OAuth values above, and twitter is the client used by
  // sendTweet.
  twitterFactory = new TwitterFactory(cb.build());
  twitter = twitterFactory.getInstance();

  // Movuino setup
  callMovuino(System.getProperty("movuino.ip", "192.168.43.76"), 7400, 7401);
}

public void sendTweet(String t) {
  try {
    // On failure the exception and status code are printed, status keeps its previous value, and
    // nothing is retried.
    status = twitter.updateStatus(t);
    println("Successfully updated the status to [" + status.getText() + "].");
  }
  catch(TwitterException e) {
    println("Send tweet: " + e + " Status code: " + e.getStatusCode());
  }
}

private static AccessToken loadAccessToken() {
  return new AccessToken(AccessToken, AccessTokenSecret);
}

public void draw() {


  println("Movuino accelerometer data:", movuino.ax, movuino.ay, movuino.az);

  // Print gyroscope data
  println("Movuino gyroscope data:", movuino.gx, movuino.gy, movuino.gz);

  // Print magnetometer data
  println("Movuino magnetometer data:", movuino.mx, movuino.my, movuino.mz);

  println("-------------------------");

  // The magnitude is divided by sqrt(3). For example, ax=ay=az=1 gives sqrt(3)/sqrt(3)=1, which is
  // above 0.7, while ax=0.5 with the others at 0 gives about 0.29, which is below it.
  float acc_ = sqrt(pow(movuino.ax, 2)+pow(movuino.ay, 2)+pow(movuino.az, 2));
  acc_ /= sqrt(3);

  // Only the first crossing starts the pulse and the timer; later crossings are ignored until
  // isFalling is cleared.
  if (acc_ > 0.7 && !isFalling) {
    println("Start Vibrating XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    movuino.vibroPulse(1000, 100, 55);
    isFalling = true;
    timerTweet = millis();
  }

  // The tweet fires once per detection, after more than 60 s pass without pressButton clearing the
  // flag. Clearing isFalling here re-arms detection.
  if (isFalling == true && millis() - timerTweet > 60000) {
    println("WARNING A FALL IS DETECTED");
    sendTweet("Warning, a fall is detected. Test " + str(nbtweet) + " #Sim_Ill_Itude");
    isFalling = false;
    nbtweet++;
  }


}

/**
 * Called from Movuino.oscEvent; it cancels the pending tweet by clearing isFalling and sends
 * vibroNow 0 to the device.
 */
public void pressButton() {
  println("button");
  movuino.vibroNow(false);
  isFalling = false;
}

/*--------------CALL MOVUINO CLASS----------------------*/

public void callMovuino(String ip_, int portin_, int portout_) {
  // Construction already opens the OSC listener. The thread then runs Movuino.run, which loops
  // forever.
  movuino = new Movuino(ip_, portin_, portout_);
  movuinoThread = new Thread(movuino);
  movuinoThread.start();
  // Prints whatever samples are buffered at that moment, one row of nine values per line.
  movuino.printRawDataCollect();
}

/*--------------MOVUINO CLASS ----------------------*/
public class Movuino implements Runnable {
  /**
   * Window size, meaning how many recent samples addRawData keeps and getSmoothData averages.
   */
  int N= 3;
  int nDat = 9;

  Thread thread;

  OscP5 oscP5Movuino;
  NetAddress myMovuinoLocation;
  int portIn = 3010;
  int portOut = 3011;
  String ip = "192.168.43.76";

  ArrayList<float[]> rawData;

  float ax, ay, az, gx, gy, gz, mx, my, mz;

  public Movuino(String ip_, int portin_, int portout_) {
    ip=ip_;
    portIn=portin_;
    portOut=portout_;
    // Passing this makes oscP5 deliver incoming messages to this object's oscEvent.
    oscP5Movuino = new OscP5(this, portIn);
    NetInfo.print();
    rawData = new ArrayList<float[]>();
    myMovuinoLocation = new NetAddress(ip, portOut);
  }

  public void start() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * Polls about every 5 ms. The nine fields are written on this thread and read by draw on the
   * sketch thread without a lock.
   */
  public void run() {
    while (true) {
      float[] mdat_ = getSmoothData();
      ax = mdat_[0];
      ay = mdat_[1];
      az = mdat_[2];

      gx = mdat_[3];
      gy = mdat_[4];
      gz = mdat_[5];

      mx = mdat_[6];
      my = mdat_[7];
      mz = mdat_[8];
      delay(5);
    }
  }

  public void stop() {
    thread = null;
  }

  /**
   * Sends one string argument under "/" + addr_. With no address it prints a hint and waits 100 ms
   * instead.
   */
  public void sendToMovuino(String addr_, String mess_) {
    OscMessage myOscMessage = new OscMessage("/"+addr_);
    myOscMessage.add(mess_);

    if (myMovuinoLocation != null) {
      oscP5Movuino.send(myOscMessage, myMovuinoLocation);
    } else {
      println("No Movuino address! Press Movuino button to send its location");
      delay(100);
    }
  }

  public void vibroNow(boolean isVibro_) {
    OscMessage myOscMessage = new OscMessage("/vibroNow");
    if (isVibro_) {
      myOscMessage.add(1);
    } else {
      myOscMessage.add(0);
    }

    if (myMovuinoLocation != null) {
      oscP5Movuino.send(myOscMessage, myMovuinoLocation);
    } else {
      println("No Movuino address! Press Movuino button to send its location");
      delay(100);
    }
  }

  public void vibroPulse(int on_, int off_, int n_) {
    OscMessage myOscMessage = new OscMessage("/vibroPulse");
    myOscMessage.add(on_);
    myOscMessage.add(off_);
    myOscMessage.add(n_);

    if (myMovuinoLocation != null) {
      oscP5Movuino.send(myOscMessage, myMovuinoLocation);
    } else {
      println("No Movuino address! Press Movuino button to send its location");
      delay(100);
    }
  }


  public void oscEvent(OscMessage theOscMessage) {

    // Sample messages must carry exactly nine floats; any other typetag falls through to the log
    // line.
    if (theOscMessage.checkAddrPattern("/movuinOSC")==true && theOscMessage.checkTypetag("fffffffff")==true) {
      float[] rawdat_ = {theOscMessage.get(0).floatValue(), theOscMessage.get(1).floatValue(), theOscMessage.get(2).floatValue(), theOscMessage.get(3).floatValue(), theOscMessage.get(4).floatValue(), theOscMessage.get(5).floatValue(), theOscMessage.get(6).floatValue(), theOscMessage.get(7).floatValue(), theOscMessage.get(8).floatValue()};
      movuino.addRawData(rawdat_);
      return;
    } else if (theOscMessage.checkAddrPattern("/movuinoAddr")==true) {
      if (theOscMessage.checkTypetag("si")) {
        ip = theOscMessage.get(0).stringValue();
        portOut = theOscMessage.get(1).intValue();
        myMovuinoLocation = new NetAddress(ip, portOut);
        return;
      } else {
        pressButton();
      }
    }
    println("### received an osc message. with address pattern "+theOscMessage.addrPattern()+" and typetag "+theOscMessage.typetag());
  }

  public void noSmoothData() {
    smoothData(1);
  }

  public void smoothData(int n_) {
    N=n_;
  }


  /**
   * Computes the per-channel mean by dividing each sample by the buffer size, and returns nine
   * zeros for an empty buffer. Null or wrong-length rows add nothing but still count in the
   * divisor.
   */
  public synchronized float[] getSmoothData() {
    float[] meanData = new float[nDat];
    for (int i=0; i<nDat; i++) {
      meanData[i] = 0.0F;
    }

    if (rawData.size()>0) {
      for (int i=0; i<rawData.size(); i++) {
        for (int j=0; j<nDat; j++) {
          if (rawData.get(i)!=null) {
            if (rawData.get(i).length == nDat) {
              meanData[j] += rawData.get(i)[j]/rawData.size();
            }
          }
        }
      }
      return meanData;
    } else {
      return meanData;
    }
  }

  /**
   * Appends the sample, then drops older entries once the buffer holds more than N.
   */
  public synchronized void addRawData(float[] newDat_) {

    rawData.add(newDat_);
    if (rawData.size()-N>0) {
      for (int i=0; i<rawData.size()-N+1; i++) {
        rawData.remove(i);
      }
    }
  }

  public synchronized void printRawDataCollect() {
    for (int i=0; i<rawData.size(); i++) {
      for (int j=0; j<rawData.get(i).length; j++) {

        if (rawData != null) {
          print(rawData.get(i)[j]+" ");
        }
        if (j==nDat-1) {
          println();
        }
      }
    }
  }
}

/**
 * Processing calls settings before setup, and the window size must be set here.
 */
public void settings() {
  size(604, 406);
}

/**
 * Extra command-line arguments are appended after the sketch name before PApplet.main launches it.
 */
public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "Code_Fall_Detector_Final" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
