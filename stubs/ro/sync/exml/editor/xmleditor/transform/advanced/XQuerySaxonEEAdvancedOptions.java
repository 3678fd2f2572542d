/*
 * Stand-in for the host editor's API: the Saxon-EE options of an XQuery scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

/**
 * Adds Saxon-EE XQuery options with no setters, so each stays false or null.
 */
public class XQuerySaxonEEAdvancedOptions extends XQuerySaxonPEAdvancedOptions {
  private boolean enableXQueryUpdate;
  private boolean enableBackup;
  private String sourceValidation;
  private boolean treatResultValidationErrorsAsWarnings;
  private boolean addCommentsForValidationErrors;

  public boolean isEnableXQueryUpdate() {
    return enableXQueryUpdate;
  }

  public boolean isEnableBackup() {
    return enableBackup;
  }

  public String getSourceValidation() {
    return sourceValidation;
  }

  public boolean isTreatResultValidationErrorsAsWarnings() {
    return treatResultValidationErrorsAsWarnings;
  }

  public boolean isAddCommentsForValidationErrors() {
    return addCommentsForValidationErrors;
  }
}
