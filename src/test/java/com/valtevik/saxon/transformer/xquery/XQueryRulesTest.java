/*
 * Checks correctLocation, which gives an exception a locator taken from its own location or from
 * "line N" in its message, and detectXQueryModule, which tells a library module from a main query.
 */
package com.valtevik.saxon.transformer.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.saxon.transformer.xquery.error.XQLocation;
import com.valtevik.saxon.transformer.xquery.error.XQLocatorUtil;
import com.valtevik.saxon.transformer.xquery.module.XQueryModuleUtil;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.XPathException;

import org.junit.jupiter.api.Test;

class XQueryRulesTest {

  @Test
  void correctsLocationFromLocatorOrMessage() {
    XPathException located = new XPathException("bad", "XPST0003", new XQLocation("file:/m.xq", 3, 4));
    TransformerException corrected = XQLocatorUtil.correctLocation(located, "file:/q.xq");
    SourceLocator locator = corrected.getLocator();
    assertEquals("file:/m.xq", locator.getSystemId());
    assertEquals(3, locator.getLineNumber());
    assertEquals(4, locator.getColumnNumber());
    assertEquals("XPST0003", ((XPathException) corrected).getErrorCodeLocalPart());
    // The source exception ends up marked as reported, so a collector that is given it again skips
    // it.
    assertTrue(located.hasBeenReported());

    // With no locator, the line is read from the message and the system ID is the one passed in.
    locator = XQLocatorUtil.correctLocation(new TransformerException("Failed on line 7 here"), "file:/q.xq")
        .getLocator();
    assertEquals("file:/q.xq", locator.getSystemId());
    assertEquals(7, locator.getLineNumber());

    // "line" with no number after it gives -1.
    locator = XQLocatorUtil.correctLocation(new TransformerException("Failed on line "), "file:/q.xq")
        .getLocator();
    assertEquals(-1, locator.getLineNumber());
  }

  @Test
  void detectsLibraryModulesButNotImports() {
    assertTrue(XQueryModuleUtil.detectXQueryModule("xquery version '3.1';\nmodule namespace m = 'urn:m';"));
    // A query that imports a module is not itself a module.
    assertFalse(XQueryModuleUtil.detectXQueryModule("import module namespace m = 'urn:m'; m:f()"));
    assertFalse(XQueryModuleUtil.detectXQueryModule(null));
  }
}
