/* Stands in for the oscP5 library's OscArgument: one argument of a received OSC message. */
package oscP5;

public class OscArgument {
  final Object value;

  OscArgument(Object value) {
    this.value = value;
  }

  public float floatValue() {
    return ((Number) value).floatValue();
  }

  public int intValue() {
    return ((Number) value).intValue();
  }

  public String stringValue() {
    return (String) value;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
