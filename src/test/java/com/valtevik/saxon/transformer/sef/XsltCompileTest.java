/*
 * Checks compiling a stylesheet to an export file through XsltCompilerBuilder and
 * XsltCompilerUtil. It covers where the problems go and with which positions, the refusal of an EE
 * target under Saxon-HE, and how the namespace policy changes which unprefixed names in a path
 * match. Stylesheets are read from strings under the system ID file:/s.xsl so that entries can be
 * checked against it, and each test writes out.sef in its own temporary folder.
 */
package com.valtevik.saxon.transformer.sef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.saxon.transformer.sef.XsltCompilerBuilder.XsltCompilerWrapper;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.XsltCompiler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.results.ResultsManager.ResultType;

class XsltCompileTest {
  private static final String BROKEN = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n"
      + "<xsl:template match='/'>\n<xsl:value-of select='1 +'/>\n</xsl:template>\n</xsl:stylesheet>";

  @TempDir
  Path dir;

  private static StreamSource xsl(String stylesheet) {
    return new StreamSource(new StringReader(stylesheet), "file:/s.xsl");
  }

  private static String stylesheet(String body) {
    return "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>" + body + "</xsl:template></xsl:stylesheet>";
  }

  private File output() {
    return dir.resolve("out.sef").toFile();
  }

  @Test
  void reportsStylesheetErrorsWithTheirPosition() throws Exception {
    XsltCompilerWrapper wrapper = XsltCompilerBuilder.newInstance(null, "HE");
    assertFalse(XsltCompilerUtil.compile(wrapper, xsl(BROKEN), output()));
    List<DocumentPositionedInfo> errors = wrapper.getErrorReporter().getDPIErrorList();
    assertEquals(1, errors.size(), errors.toString());
    assertEquals("file:/s.xsl", errors.get(0).getSystemID());
    assertEquals(3, errors.get(0).getLine());
    assertEquals(2, errors.get(0).getSeverity());
  }

  @Test
  void reportsSaxonHeExportRefusal() throws Exception {
    XsltCompilerWrapper wrapper = XsltCompilerBuilder.newInstance(null, "EE");
    assertFalse(XsltCompilerUtil.compile(wrapper, xsl(stylesheet("ok")), output()));
    List<DocumentPositionedInfo> errors = wrapper.getErrorReporter().getDPIErrorList();
    assertEquals(1, errors.size(), errors.toString());
    assertTrue(errors.get(0).getMessage().contains("Exporting a stylesheet requires Saxon-EE"));
  }

  @Test
  void sendsProblemsToTheWorkspaceResultsWhenInTheEditor() throws Exception {
    List<String> results = new ArrayList<>();
    // This plugin workspace records the tab, type and line of each result it is given, so the test
    // sees what is sent to the Results view.
    PluginWorkspaceProvider.setPluginWorkspace(() -> (tab, dpi, type, append, focus) ->
        results.add(tab + "|" + type + "|" + dpi.getLine()));
    try {
      XsltCompilerWrapper wrapper = XsltCompilerBuilder.newInstance(null, "HE");
      assertFalse(XsltCompilerUtil.compile(wrapper, xsl(BROKEN), output()));
      assertEquals(List.of("Compile XSL|" + ResultType.PROBLEM + "|3"), results);
      // With a workspace present, the problem goes to the Results tab "Compile XSL" and not to the
      // reporter's list.
      assertTrue(wrapper.getErrorReporter().getDPIErrorList().isEmpty());
    } finally {
      // The workspace is reset in finally so that no other test runs with it.
      PluginWorkspaceProvider.setPluginWorkspace(null);
    }
  }

  @Test
  void appliesNamespacePolicyToUnprefixedNames() throws Exception {
    String input = "<list xmlns:a='urn:a' xmlns:h='http://www.w3.org/1999/xhtml'><a:item/><a:item/><a:item/><h:item/><item/></list>";
    // The input holds three urn:a items, one XHTML item and one item in no namespace. No policy
    // matches only the last one (1), ##any matches all five (5), ##html5 matches the no-namespace
    // and XHTML items (2), and urn:a matches its own three (3).
    String[][] expected = {{null, "1"}, {"##any", "5"}, {"##html5", "2"}, {"urn:a", "3"}};
    for (String[] policy : expected) {
      XsltCompiler compiler = XsltCompilerBuilder.newInstance(null, null, "HE", null, false, policy[0])
          .getCompiler();
      StringWriter out = new StringWriter();
      compiler.compile(xsl(stylesheet("<xsl:value-of select='count(//item)'/>"))).load30()
          .transform(new StreamSource(new StringReader(input)), compiler.getProcessor().newSerializer(out));
      assertEquals(policy[1], out.toString(), String.valueOf(policy[0]));
    }
  }
}
