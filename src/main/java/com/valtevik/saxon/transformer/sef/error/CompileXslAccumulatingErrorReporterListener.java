package com.valtevik.saxon.transformer.sef.error;

import com.valtevik.saxon.transformer.error.DefaultErrorReporter;
import com.valtevik.saxon.transformer.error.util.ResultsManagerUtil;

import java.util.Optional;

import net.sf.saxon.s9api.XmlProcessingError;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.results.ResultsManager;

/**
 * An error listener.
 *
 */

public class CompileXslAccumulatingErrorReporterListener extends CompileXslErrorListener
                                      implements DefaultErrorReporter {

  /**
   * Constructor.
   * 
   * @param recoverSilent To recover silently form an error or not.
   */
  public CompileXslAccumulatingErrorReporterListener(boolean recoverSilent) {
    super(recoverSilent);
  }  

  
  /**
   * A message to report. If the messages (exception) relates to a DPI then it is reported to the 
   * Oxygen Results view.
   * 
   * @param exception A message to report.
   */
  @Override
  public void report(XmlProcessingError exception) {
    // When there is no plugin workspace, for example when running outside the editor, the default
    // reporting path is used.
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if(pluginWorkspace != null) {
      Optional<DocumentPositionedInfo> dpiFrom = getDPIFrom(exception);
      // Errors that give no positioned info are dropped when a workspace exists.
      dpiFrom.ifPresent( dpi ->
          pluginWorkspace.getResultsManager().addResult(
            ResultsManagerUtil.createTabTitle(pluginWorkspace), 
            dpi, 
            ResultsManager.ResultType.PROBLEM, 
            true, 
            false
      ));
    } else {
      DefaultErrorReporter.super.report(exception);
    }
  } 
}
