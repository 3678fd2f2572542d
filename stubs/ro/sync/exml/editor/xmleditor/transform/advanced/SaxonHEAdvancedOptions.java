/*
 * Stand-in for the host editor's API: the Saxon-HE options of a transformation scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

public class SaxonHEAdvancedOptions {
  private String errorRecoverPolicy;
  private boolean useConfigFile;
  private String configSystemID;
  private String stripWS;
  private boolean optimizationEnabled = true;
  private String initializer;

  public String getErrorRecoverPolicy() {
    return errorRecoverPolicy;
  }

  public void setErrorRecoverPolicy(String errorRecoverPolicy) {
    this.errorRecoverPolicy = errorRecoverPolicy;
  }

  public boolean isUseConfigFile() {
    return useConfigFile;
  }

  public void setUseConfigFile(boolean useConfigFile) {
    this.useConfigFile = useConfigFile;
  }

  public String getConfigSystemID() {
    return configSystemID;
  }

  public void setConfigSystemID(String configSystemID) {
    this.configSystemID = configSystemID;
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

  public void setOptimizationEnabled(boolean optimizationEnabled) {
    this.optimizationEnabled = optimizationEnabled;
  }

  public String getInitializer() {
    return initializer;
  }

  public void setInitializer(String initializer) {
    this.initializer = initializer;
  }
}
