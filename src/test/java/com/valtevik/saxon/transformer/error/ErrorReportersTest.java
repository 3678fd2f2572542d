/*
 * Checks how three collectors turn errors into entries: the ErrorListener for stylesheet
 * compiling, the Saxon reporter for it, and the XQuery reporter, which also forwards each error to
 * a host ErrorListener. Each test covers the severity mapping (1 warning, 2 error, 3 fatal), the
 * skipping of errors already reported, the dropping of warnings in silent mode, and which system
 * ID and position an entry gets. describe flattens entries to "severity message
 * systemID:line:column" so that a whole list is checked in one assertion.
 */
package com.valtevik.saxon.transformer.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.saxon.transformer.sef.error.CompileXslAccumulatingErrorReporterListener;
import com.valtevik.saxon.transformer.sef.error.CompileXslErrorListener;
import com.valtevik.saxon.transformer.xquery.error.XQAccumulatingErrorReporterListener;
import com.valtevik.saxon.transformer.xquery.error.XQLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingIncident;

import org.junit.jupiter.api.Test;

import ro.sync.document.DocumentPositionedInfo;

class ErrorReportersTest {
  private static final XQLocation HERE = new XQLocation("file:/s.xsl", 2, 3);

  private static String describe(List<DocumentPositionedInfo> entries) {
    return entries.stream()
        .map(d -> d.getSeverity() + " " + d.getMessage() + " " + d.getSystemID() + ":" + d.getLine() + ":" + d.getColumn())
        .collect(Collectors.joining(", "));
  }

  @Test
  void compileListenerCollectsErrorsOnceAndDropsSilentWarnings() {
    CompileXslErrorListener listener = new CompileXslErrorListener(false);
    listener.error(new TransformerException("e", HERE));
    // This exception has no locator of its own, so its entry takes the position of the wrapped
    // XPathException.
    listener.fatalError(new TransformerException("f", new XPathException("inner", null, HERE)));
    XPathException reported = new XPathException("r");
    reported.setHasBeenReported(true);
    // It is marked as already reported, so it adds no entry.
    listener.error(reported);
    // A warning without a location gives a null system ID and -1 for both line and column.
    listener.warning(new TransformerException("w"));
    assertEquals("2 e file:/s.xsl:2:3, 3 f file:/s.xsl:2:3, 1 w null:-1:-1",
        describe(listener.getDPIErrorList()));

    CompileXslErrorListener silent = new CompileXslErrorListener(true);
    silent.warning(new TransformerException("w", HERE));
    assertTrue(silent.getDPIErrorList().isEmpty());
  }

  @Test
  void reporterMapsSeverityAndSkipsReportedAndSilentWarnings() {
    XmlProcessingIncident fatal = new XmlProcessingIncident("f", "XTSE0010", HERE);
    // setFatal is what makes this entry severity 3.
    fatal.setFatal("stop");
    XmlProcessingIncident reported = new XmlProcessingIncident("r", "XTSE0010", HERE);
    reported.setAlreadyReported(true);
    XmlProcessingIncident warning = new XmlProcessingIncident("w", "XTSE0010", HERE).asWarning();

    CompileXslAccumulatingErrorReporterListener reporter = new CompileXslAccumulatingErrorReporterListener(false);
    for (XmlProcessingIncident incident : List.of(fatal, reported, warning)) {
      reporter.report(incident);
    }
    // The already reported incident is skipped, which leaves two entries in report order.
    assertEquals("3 f file:/s.xsl:2:3, 1 w file:/s.xsl:2:3", describe(reporter.getDPIErrorList()));

    CompileXslAccumulatingErrorReporterListener silent = new CompileXslAccumulatingErrorReporterListener(true);
    silent.report(warning);
    assertTrue(silent.getDPIErrorList().isEmpty());
  }

  @Test
  void xqueryReporterUsesQuerySystemIdAndNotifiesHostListener() {
    List<String> notified = new ArrayList<>();
    // The system ID given here fills in for incidents that have no location of their own, like the
    // two reported below.
    XQAccumulatingErrorReporterListener reporter = new XQAccumulatingErrorReporterListener("file:/q.xq", null, false);
    reporter.setWrappedErrorListener(new ErrorListener() {
      public void warning(TransformerException e) {
        notified.add("warning " + e.getMessage());
      }

      public void error(TransformerException e) {
        notified.add("error " + e.getMessage());
      }

      public void fatalError(TransformerException e) {
        notified.add("fatal " + e.getMessage());
      }
    });
    reporter.report(new XmlProcessingIncident("e", "XPST0003"));
    reporter.report(new XmlProcessingIncident("w", "XPST0003").asWarning());
    // Each incident is also passed on to the host listener by its severity, in report order.
    assertEquals(List.of("error e", "warning w"), notified);
    assertEquals("2 e file:/q.xq:-1:-1, 1 w file:/q.xq:-1:-1", describe(reporter.getDPIErrorList()));
  }
}
