/*
 * Stand-in for the host editor's API: expands the editor variable ${cfdu}, the URL of the current
 * file's folder.
 */
package ro.sync.util.editorvars;

public class EditorVariables {
  public static String expandEditorVariables(String text, String currentFileURL) {
    if (text == null || currentFileURL == null) {
      return text;
    }
    return text.replace("${cfdu}", currentFileURL.substring(0, currentFileURL.lastIndexOf('/')));
  }
}
