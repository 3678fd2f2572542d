package com.valtevik.saxon.transformer.error.util;

import java.util.Optional;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.XPathException;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Builds document positioned entries from errors.
 */
public class DPIUtil {

  /**
   * Hidden constructor.
   */
  private DPIUtil() {
    // Throwing here also stops creation by reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * @param exception     The exception.
   * @param xe            The exception as XPathException, whose location is used when the
   *                      exception has none.
   * @param severity      1 for a warning, 2 for an error, 3 for a fatal error.
   * @param recoverSilent <code>true</code> to drop warnings.
   * @return The entry, empty for a dropped warning.
   */
  public static Optional<DocumentPositionedInfo> createFromTransformerException(
      TransformerException exception, XPathException xe, int severity, boolean recoverSilent) {
    // The exception's own locator wins; xe is read only when that is null, and must then be
    // non-null.
    SourceLocator locator = exception.getLocator() != null ? exception.getLocator() : xe.getLocator();
    return create(severity, exception.getMessage(), locator, null, recoverSilent);
  }

  /**
   * @param severity      1 for a warning, 2 for an error, 3 for a fatal error.
   * @param message       The message.
   * @param locator       The location, may be null.
   * @param systemID      The system ID used when the location has none.
   * @param recoverSilent <code>true</code> to drop warnings.
   * @return The entry, empty for a dropped warning.
   */
  public static Optional<DocumentPositionedInfo> create(int severity, String message,
      SourceLocator locator, String systemID, boolean recoverSilent) {
    // Only warnings are dropped; errors and fatal errors are kept even when recovering silently.
    if (severity == 1 && recoverSilent) {
      return Optional.empty();
    }
    if (locator == null) {
      // -1 marks an unknown line and column, and the given system ID stands in.
      return Optional.of(new DocumentPositionedInfo(severity, message, systemID, -1, -1));
    }
    String locatorSystemID = locator.getSystemId();
    // The locator's system ID wins over the given one, which is used only when the locator has
    // none.
    return Optional.of(new DocumentPositionedInfo(severity, message,
        locatorSystemID != null ? locatorSystemID : systemID,
        locator.getLineNumber(), locator.getColumnNumber()));
  }
}
