package com.valtevik.saxon.transformer.error;

import com.valtevik.saxon.transformer.error.util.DPIUtil;

import java.util.Optional;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.XmlProcessingError;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Saxon error reporter that collects the reported errors as document positioned entries.
 */
public interface DefaultErrorReporter extends ErrorReporter, DPICollector, RecoveryMode {

  /**
   * Adds the entry of the error, if it has one, to the collected entries.
   *
   * @param error The error reported by Saxon.
   */
  @Override
  default void report(XmlProcessingError error) {
    // Skipped errors add nothing, and the list returned by getDPIErrorList must accept additions.
    getDPIFrom(error).ifPresent(getDPIErrorList()::add);
  }

  /**
   * @param error The error reported by Saxon.
   * @return The entry of the error, empty if it must not be collected.
   */
  default Optional<DocumentPositionedInfo> getDPIFrom(XmlProcessingError error) {
    // Without a system ID, an error with no location of its own gets a null system ID.
    return getDPIFrom(error, null);
  }

  /**
   * @param error    The error reported by Saxon.
   * @param systemID The system ID used when the error has no location of its own.
   * @return The entry of the error, empty if it was already reported or it is a warning
   *         while recovering silently.
   */
  default Optional<DocumentPositionedInfo> getDPIFrom(XmlProcessingError error, String systemID) {
    if (error.isAlreadyReported()) {
      return Optional.empty();
    }
    // The warning check comes first, so a warning stays at severity 1 even with a fatal message;
    // an error becomes 3 only when it carries one.
    int severity = error.isWarning() ? 1 : error.getFatalErrorMessage() != null ? 3 : 2;
    return DPIUtil.create(severity, error.getMessage(), error.getLocation(), systemID, isSilent());
  }
}
