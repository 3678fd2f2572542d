package com.valtevik.saxon.transformer.xquery.error;

import java.util.StringTokenizer;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for correcting location of XQ exceptions
 *
 */
public class XQLocatorUtil {

  /**
   * Hidden constructor.
   */
  private XQLocatorUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(XQLocatorUtil.class.getName());

    /**
     * Correct the position information in a TransformerException.
     *
     * @param e     the exception in which the locator information is to be corrected.
     * @param systemID The system Id of the document being processed.
     *
     * @return A new TransformerException with corrected location data.
     *
     */
    public static TransformerException correctLocation(TransformerException e, String systemID) {
      // Returns a new exception and also marks an XPathException original as reported.
      String msg = e.getMessage();
      String sysID = null;
      int line = -1;
      // The column defaults to 0, not -1, when it cannot be found.
      int column = 0;
      SourceLocator eLocator = e.getLocator();
      if (eLocator != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("eLocator: " + eLocator);
          logger.debug("line: " + eLocator.getLineNumber());
          logger.debug("col: " + eLocator.getColumnNumber());
          logger.debug("sysId: " + eLocator.getSystemId());
        }
        sysID = eLocator.getSystemId();
        line = eLocator.getLineNumber();
        column = eLocator.getColumnNumber();
      } else {
        //check for the message as it stands
        int pos = msg.indexOf(" on line ");
        if (pos != -1) {
          StringTokenizer tok = new StringTokenizer(msg.substring(pos));
          if (tok.countTokens() >= 3) {
            tok.nextToken(); //skip "on"
            tok.nextToken(); //skip "line"
            String lstr = tok.nextToken();
            try {
              line = Integer.parseInt(lstr);
            } catch (NumberFormatException e1) {
              //ignore the error
            }
          }
        }
      }

      // The document's system ID is the fallback when the exception's locator gives none.
      if (sysID == null) {
        sysID = systemID;
      }

      Location locator = new XQLocation(sysID, line, column);

      TransformerException corrected;
      // ValidationException is checked before XPathException because it is a subclass; keeping the
      // subtype and error code lets callers still classify the error.
      if (e instanceof ValidationException) {
        corrected = new ValidationException(msg, locator);
        ((XPathException)corrected).setErrorCodeQName(((XPathException)e).getErrorCodeQName());
      } else if (e instanceof XPathException) {
        corrected = new XPathException(msg, locator, null);
        ((XPathException)corrected).setErrorCodeQName(((XPathException)e).getErrorCodeQName());
      } else {
        corrected = new TransformerException(msg, locator);
      }

      // Marking the original as reported makes listeners that check hasBeenReported, such as
      // CompileXslErrorListener, skip it.
      if (e instanceof XPathException) {
        //mark the original exception as reported
        ((XPathException)e).setHasBeenReported(true);
      }    

      return corrected;
    }
}
