package com.valtevik.saxon.transformer.sef.error;

import com.valtevik.saxon.transformer.error.DPICollector;
import com.valtevik.saxon.transformer.error.RecoveryMode;
import com.valtevik.saxon.transformer.error.util.DPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.transform.TransformerException;

import net.sf.saxon.lib.StandardErrorListener;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.trans.XPathException;

import ro.sync.document.DocumentPositionedInfo;

/**
 * An error listener.
 *
 */

public class CompileXslErrorListener extends StandardErrorListener
                                      implements DPICollector, RecoveryMode {

  /**
   * When true, DPIUtil receives the silent flag for every entry it builds.
   */
  private boolean recoverSilent;

  /**
   * The list of errors.
   */
  private final List<DocumentPositionedInfo> dpiErrorList = new ArrayList<>();

  /**
   * Constructor.
   * 
   * @param recoverSilent To recover silently form an error or not.
   */
  public CompileXslErrorListener(boolean recoverSilent) {
	  this.recoverSilent = recoverSilent;
  }

  /**
   * A fatal error - constructed and put in the DPI list.
   *
   * @param exception The Transformer exception.
   */
  public void fatalError(TransformerException exception) {
  	// Severities are 1 for a warning, 2 for an error and 3 for fatal; they are the same values
  	// used by the XQuery listener and its DPIs.
  	constructException(exception, 3);
  }

  /**
   * An error - constructed and put in the DPI list.
   *
   * @param exception The Transformer exception.
   */
  public void error(TransformerException exception) {
  	constructException(exception, 2);
  }

  /**
   * A warning - constructed and put in the DPI list.
   *
   * @param exception The Transformer exception.
   */
  public void warning(TransformerException exception) {
  	constructException(exception, 1);
  }

  /**
   * Construct the DPI from the exception.
   *
   * @param exception The exception.
   * @param severity The severity of the exception.
   */
  private void constructException(TransformerException exception, int severity) {
  	// Exceptions already marked as reported are skipped, so the same problem is not listed twice.
  	XPathException xe = XPathException.makeXPathException(exception);
		if (xe.hasBeenReported()) {
		  return;
		}

		// The inherited logger is created on demand so that later StandardErrorListener code has a
		// logger to use.
		if (logger == null) {
		  logger = new StandardLogger();
		}

		// Entries that cannot be positioned produce an empty Optional and are not collected.
		Optional<DocumentPositionedInfo> dpi = DPIUtil.createFromTransformerException(exception, xe, severity, recoverSilent);
		if (dpi.isPresent()) {
			dpiErrorList.add(dpi.get());
		}
  }

  @Override
  public boolean isSilent() {
    return recoverSilent;
  }

  @Override
  public List<DocumentPositionedInfo> getDPIErrorList() {
    // This returns the live list, not a copy, so callers see later additions and can change it.
    return dpiErrorList;
  }
}
