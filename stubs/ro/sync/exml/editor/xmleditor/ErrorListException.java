/*
 * Stand-in for the host editor's API: an exception carrying a list of positioned errors.
 */
package ro.sync.exml.editor.xmleditor;

import java.util.List;

import ro.sync.document.DocumentPositionedInfo;

public class ErrorListException extends Exception {
  private final List<DocumentPositionedInfo> errors;

  public ErrorListException(List<DocumentPositionedInfo> errors) {
    super(String.valueOf(errors));
    this.errors = errors;
  }

  public List<DocumentPositionedInfo> getErrors() {
    return errors;
  }
}
