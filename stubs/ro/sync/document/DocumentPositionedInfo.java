/*
 * Stand-in for the host editor's API: a message with its severity and its position in a document.
 */
package ro.sync.document;

public class DocumentPositionedInfo {
  private final int severity;
  private final String message;
  private final String systemID;
  private final int line;
  private final int column;

  public DocumentPositionedInfo(int severity, String message, String systemID) {
    this(severity, message, systemID, -1, -1);
  }

  public DocumentPositionedInfo(int severity, String message, String systemID, int line, int column) {
    this.severity = severity;
    this.message = message;
    this.systemID = systemID;
    this.line = line;
    this.column = column;
  }

  public int getSeverity() {
    return severity;
  }

  public String getMessage() {
    return message;
  }

  public String getSystemID() {
    return systemID;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public String toString() {
    return "[" + severity + "] " + systemID + ":" + line + ":" + column + " " + message;
  }
}
