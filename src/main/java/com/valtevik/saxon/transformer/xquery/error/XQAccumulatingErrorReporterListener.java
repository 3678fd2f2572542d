package com.valtevik.saxon.transformer.xquery.error;

import com.valtevik.saxon.transformer.error.DefaultErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.document.DocumentPositionedInfo;

/**
 * An error listener.
 *
 */
public class XQAccumulatingErrorReporterListener implements ErrorListener, DefaultErrorReporter {
  private static final Logger logger = LoggerFactory.getLogger(XQAccumulatingErrorReporterListener.class.getName());

  /**
   * The base URI (document being processed).
   */
  private final String systemID;
  
  /**
   * The exception being processed.
   */
  private TransformerException lastEx;
  
  /**
   * The wrapped error listener, to notify it about errors.
   */
  private ErrorListener wrappedErrorListener;
  
  /**
   * The list of errors.
   */
  private final List<DocumentPositionedInfo> errorsList = new ArrayList<>();

  /**
   * Constructor.
   * 
   * @param systemID The system ID of where the error appeared.
   * @param errorRecoverPolicy Error recover policy.
   * @param validationOnly Validation only flag.
   * 
   */
  public XQAccumulatingErrorReporterListener(String systemID,
      String errorRecoverPolicy, boolean validationOnly) {
    // errorRecoverPolicy and validationOnly are accepted but not stored.
    this.systemID = systemID;
    
  }

  /**
   * Register the error listener.
   * 
   * @param wrappedErrorListener  The wrapped error listener, to notify it about
   *                              errors.
   */
  public void setWrappedErrorListener(ErrorListener wrappedErrorListener) {
    this.wrappedErrorListener = wrappedErrorListener;
  }
  
  /**
   * Checks if the given exception was already handled/processed.
   * 
   * @param e Exception thrown by Saxon.
   * 
   * @return <code>true</code> if the given exception has already been processed.
   */
  public boolean wasLastProcessed(TransformerException e) {
    // This is a reference comparison. It matches only the exception most recently passed to
    // process() or getDPIFrom().
    return lastEx == e;
  }
  
  /**
	 * Correct the position information in a TransformerException.
	 * @param e the exception in which the locator information is to be corrected.
	 * 
   * @return A corrected transformer exception.
	 */
  private TransformerException process(TransformerException e) {
    // The original is recorded before correction, so wasLastProcessed matches what Saxon threw,
    // not the corrected copy.
    lastEx = e;
    if (logger.isDebugEnabled()) {
      logger.debug("Processing: " + e);
    }
    TransformerException newEx = XQLocatorUtil.correctLocation(e, systemID);
    if (logger.isDebugEnabled()) {
      logger.debug("Processed/corrected exception: " + newEx);
    }
    
    return newEx;
  }

  /**
   * A warning. Before recording the warning its location is corrected
   * and it is passed to the "wrappedErrorListener", if any.
   * 
   * @param warn
   *          The Transformer exception.
   * @throws TransformerException
   */
  @Override
  public void warning(TransformerException warn) throws TransformerException {
    // Warnings are recorded and never rethrown, so processing continues.
    TransformerException corrected = process(warn);
    if(wrappedErrorListener != null) {
      wrappedErrorListener.warning(corrected);
    }
    appendError(corrected, 1);
  }
  
  /**
   * Create a DPI message from the given exception taking the position information.
   * 
   * @param ex            The exception.
   * @param severity      The error severity.
   */
  private void appendError(TransformerException ex, final int severity) {
    SourceLocator locator = ex.getLocator();
    String systemId = null;
    // -1 marks an unknown line or column when the exception carries no locator.
    int lineNumber = -1;
    int columnNumber = -1;
    if (locator != null) {
      systemId = locator.getSystemId();
      lineNumber = locator.getLineNumber();
      columnNumber = locator.getColumnNumber();
    }
    DocumentPositionedInfo documentPositionedInfo = new DocumentPositionedInfo(
        severity, ex.getMessage(), systemId, lineNumber, columnNumber);
    getDPIErrorList().add(documentPositionedInfo);
  }

  /**
   * A recoverable error. Its location is corrected, it is passed to the
   * "wrappedErrorListener", if any, recorded and then the original error is rethrown.
   * 
   * @param error The error exception.
   * @throws TransformerException The original error.
   */
  @Override
  public void error(TransformerException error) throws TransformerException {
    TransformerException corrected = process(error);
    if(wrappedErrorListener != null) {
      wrappedErrorListener.error(corrected);
    }
    appendError(corrected, 2);
    // The original exception is rethrown, not the corrected one. Because the wrapped listener is
    // called first, its own throw would skip the recording below.
    throw error;
  }

  /**
   * A non-recoverable error. Its location is corrected, it is passed to the
   * "wrappedErrorListener", if any, recorded and then the original error is rethrown.
   *
   * @param fatal The fatal exception.
   * @throws TransformerException The original fatal error.
   */
  @Override
  public void fatalError(TransformerException fatal) throws TransformerException {
    TransformerException corrected = process(fatal);
    if(wrappedErrorListener != null) {
      wrappedErrorListener.fatalError(corrected);
    }
    appendError(corrected, 3);      
    // As with error(), a throw from the wrapped listener means the entry is never recorded.
    throw fatal;
  }
  
  @Override
  public List<DocumentPositionedInfo> getDPIErrorList() {
    return errorsList;
  }

  @Override
  public boolean isSilent() {    
    return false;
  }  
  
  @Override
  public Optional<DocumentPositionedInfo> getDPIFrom(XmlProcessingError error) {
    // Only errors that turn into a positioned entry are forwarded to the wrapped listener.
    Optional<DocumentPositionedInfo> dpiFrom = DefaultErrorReporter.super.getDPIFrom(error, systemID);
    if(dpiFrom.isPresent()) {
      XPathException fromXmlProcessingError = XPathException.fromXmlProcessingError(error);
      lastEx = fromXmlProcessingError;
      if(wrappedErrorListener != null) {
        try {
          int severity = dpiFrom.get().getSeverity();
          // Severity is mapped back to a listener method: 3 is fatal, 2 is error and 1 is warning;
          // other values are not forwarded.
          if(severity == 3) {            
            wrappedErrorListener.fatalError(fromXmlProcessingError);
          } else if(severity == 2) {
            wrappedErrorListener.error(fromXmlProcessingError);
          } else if(severity == 1) {
            wrappedErrorListener.warning(fromXmlProcessingError);
          }
        } catch (TransformerException e) {
          // A wrapped listener's throw is only logged, so the entry is still returned.
          if(logger.isDebugEnabled()) {
            logger.debug(String.valueOf(e), e);
          }
        }
      }
    }
    return dpiFrom;  
  }
}
