/*
 * Stand-in for the host editor's API: holds the plug-in workspace, which the editor sets. It is
 * null outside the editor.
 */
package ro.sync.exml.workspace.api;

public class PluginWorkspaceProvider {
  private static PluginWorkspace pluginWorkspace;

  public static PluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  public static void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
