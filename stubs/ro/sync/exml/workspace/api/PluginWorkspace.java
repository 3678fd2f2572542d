/*
 * Stand-in for the host editor's API: the workspace the editor hands to plug-ins.
 */
package ro.sync.exml.workspace.api;

import ro.sync.exml.workspace.api.results.ResultsManager;

public interface PluginWorkspace {
  ResultsManager getResultsManager();
}
