/* Stands in for the oscP5 library's OscMessage: an OSC address pattern, its typetag and its arguments. */
package oscP5;

import java.util.ArrayList;
import java.util.List;

/**
 * Only int, float and String can be added, each appending its typetag letter; oscP5 accepts more
 * types.
 */
public class OscMessage {
  final String addrPattern;
  final List<Object> arguments = new ArrayList<Object>();
  String typetag = "";

  public OscMessage(String addrPattern) {
    this.addrPattern = addrPattern;
  }

  public void add(int value) {
    arguments.add(value);
    typetag += "i";
  }

  public void add(float value) {
    arguments.add(value);
    typetag += "f";
  }

  public void add(String value) {
    arguments.add(value);
    typetag += "s";
  }

  public boolean checkAddrPattern(String addrPattern) {
    return this.addrPattern.equals(addrPattern);
  }

  public boolean checkTypetag(String typetag) {
    return this.typetag.equals(typetag);
  }

  public String addrPattern() {
    return addrPattern;
  }

  public String typetag() {
    return typetag;
  }

  public OscArgument get(int index) {
    return new OscArgument(arguments.get(index));
  }
}
