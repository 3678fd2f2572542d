/*
 * Stand-in for the host editor's API: the global preferences, read from Java system properties
 * (-Dkey=value).
 */
package ro.sync.exml.options;

public class Options {
  private static final Options INSTANCE = new Options();

  public static Options getInstance() {
    return INSTANCE;
  }

  public boolean getBooleanProperty(String key) {
    return Boolean.parseBoolean(getStringProperty(key));
  }

  public String getStringProperty(String key) {
    // Saxon rejects a null XSD version, so that preference has the editor's default.
    return System.getProperty(key, "default.xml.schema.version".equals(key) ? "1.0" : null);
  }
}
