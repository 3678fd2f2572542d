/*
 * Stand-in for the host editor's API: the Saxon-PE options of an XQuery scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

public class XQuerySaxonPEAdvancedOptions extends XQuerySaxonHEAdvancedOptions {
  private boolean allowCallsOnExtensionFunctions;

  public boolean isAllowCallsOnExtensionFunctions() {
    return allowCallsOnExtensionFunctions;
  }
}
