/*
 * Stand-in for the host editor's API: the Saxon-HE options of an XQuery scenario.
 */
package ro.sync.exml.editor.xmleditor.transform.advanced;

public class XQuerySaxonHEAdvancedOptions extends SaxonHEAdvancedOptions {
  private boolean enabledLinkedTreeModel;

  public boolean isEnabledLinkedTreeModel() {
    return enabledLinkedTreeModel;
  }
}
