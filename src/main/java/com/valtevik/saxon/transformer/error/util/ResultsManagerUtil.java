package com.valtevik.saxon.transformer.error.util;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * Helpers for the workspace's Results view.
 */
public class ResultsManagerUtil {

  /**
   * Hidden constructor.
   */
  private ResultsManagerUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param pluginWorkspace The plugin workspace whose Results view holds the tab.
   * @return The title of the Results tab holding the stylesheet compile problems.
   */
  public static String createTabTitle(PluginWorkspace pluginWorkspace) {
    // The title does not depend on the workspace; XsltCompileTest expects this exact text as the
    // tab name.
    return "Compile XSL";
  }
}
