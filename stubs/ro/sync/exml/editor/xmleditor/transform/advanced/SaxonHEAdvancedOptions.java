/*
 * Stand-in for the host editor's API: the Saxon-HE options of a transformation scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

/**
 * Only stripWS has a setter, so every other option stays null or false.
 */
public class SaxonHEAdvancedOptions {
  private String errorRecoverPolicy;
  private boolean useConfigFile;
  private String configSystemID;
  private String stripWS;
  private boolean optimizationEnabled;
  private String initializer;

  public String getErrorRecoverPolicy() {
    return errorRecoverPolicy;
  }

  public boolean isUseConfigFile() {
    return useConfigFile;
  }

  public String getConfigSystemID() {
    return configSystemID;
  }

  public String getStripWS() {
    return stripWS;
  }

  public void setStripWS(String stripWS) {
    this.stripWS = stripWS;
  }

  public boolean isOptimizationEnabled() {
    return optimizationEnabled;
  }

  public String getInitializer() {
    return initializer;
  }
}
