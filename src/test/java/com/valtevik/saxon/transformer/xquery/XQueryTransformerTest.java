/*
 * Runs XQueryTransformer end to end on Saxon-HE. It covers parameters on stream and editor
 * sources, wrapped results, whitespace stripping from the advanced options, validation errors, the
 * refusal of library modules, module imports and argument checks. Queries come from strings under
 * the system ID file:/q.xq, which the error entries report, and queries that print markup start
 * with OMIT so that outputs compare without an XML declaration.
 */
package com.valtevik.saxon.transformer.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.saxon.transformer.xquery.transformer.XQueryTransformer;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.dom.wrappers.mutable.AuthorSource;
import ro.sync.exml.editor.xmleditor.ErrorListException;
import ro.sync.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonHEAdvancedOptions;
import ro.sync.exml.plugin.transform.SaxonEdition;

class XQueryTransformerTest {
  private static final String OMIT = "declare option Q{http://www.w3.org/2010/xslt-xquery-serialization}omit-xml-declaration 'yes';\n";
  /**
   * Returns null for every href, which leaves Saxon's own resolution in place.
   */
  private static final URIResolver NO_RESOLVER = (href, base) -> null;

  /**
   * With validationOnly true, an invalid query already fails in the constructor with
   * ErrorListException, as the tests below show.
   */
  private static XQueryTransformer transformer(String query, URIResolver resolver,
      XQuerySaxonHEAdvancedOptions options, boolean validationOnly) throws Exception {
    return new XQueryTransformer(new StreamSource(new StringReader(query), "file:/q.xq"),
        resolver, SaxonEdition.HE, options, validationOnly);
  }

  private static String run(XQueryTransformer transformer, Source input) throws Exception {
    StringWriter out = new StringWriter();
    transformer.transform(input, new StreamResult(out));
    return out.toString();
  }

  private static StreamSource xml(String content) {
    return new StreamSource(new StringReader(content));
  }

  @Test
  void runsQueryWithParametersOnInput() throws Exception {
    XQueryTransformer transformer = transformer(OMIT
        + "declare variable $a external; declare variable $Q{urn:p}b as xs:integer external;\n"
        + "<r n='{count(//i)}'>{$a}-{$Q{urn:p}b + 1}</r>", NO_RESOLVER, null, false);
    // "a" is a plain name, and the Clark name {urn:p}b reaches $Q{urn:p}b; the string "41" is used
    // as the declared xs:integer, so $b + 1 gives 42.
    transformer.setParameter("a", "x");
    transformer.setParameter(new ParamDescriptor("{urn:p}b"), "41");
    assertEquals("<r n=\"2\">x-42</r>", run(transformer, xml("<l><i/><i/></l>")));
    // The same transformer runs again, now on an editor AuthorSource with one i element, so
    // count(//i) is 1.
    assertEquals("<r n=\"1\">x-42</r>",
        run(transformer, new AuthorSource(new InputSource(new StringReader("<l><i/></l>")))));
  }

  @Test
  void wrapsResultWhenOptionIsSet() throws Exception {
    // The property is set before the transformer is built and cleared in finally so that later
    // tests do not get wrapped results.
    System.setProperty("xquery.wrap.result", "true");
    try {
      String result = run(transformer("1, <a/>", NO_RESOLVER, null, false), null);
      // The wrapped output marks the atomic 1 as result:atomic-value and keeps the element <a/>.
      assertTrue(result.contains("<result:atomic-value"), result);
      assertTrue(result.contains("<a/>"), result);
    } finally {
      System.clearProperty("xquery.wrap.result");
    }
  }

  @Test
  void stripsWhitespaceAsTheScenarioSays() throws Exception {
    XQuerySaxonHEAdvancedOptions options = new XQuerySaxonHEAdvancedOptions();
    options.setStripWS("saxon.strip.ws.none");
    String query = OMIT + "count(//text())";
    // The input <a> <b/> </a> has two whitespace-only text nodes, so none keeps both and all
    // strips them down to 0; a new transformer is built after each change of option.
    assertEquals("2", run(transformer(query, NO_RESOLVER, options, false), xml("<a> <b/> </a>")));
    options.setStripWS("saxon.strip.ws.all");
    assertEquals("0", run(transformer(query, NO_RESOLVER, options, false), xml("<a> <b/> </a>")));
  }

  @Test
  void validationReportsEachErrorOnceWithItsPosition() throws Exception {
    // A valid query passes validation without throwing.
    transformer("1 + 2", NO_RESOLVER, null, true);
    ErrorListException e = assertThrows(ErrorListException.class,
        () -> transformer("let $x := 1\nreturn $x +", NO_RESOLVER, null, true));
    List<DocumentPositionedInfo> errors = e.getErrors();
    assertEquals(1, errors.size(), errors.toString());
    DocumentPositionedInfo error = errors.get(0);
    assertEquals(2, error.getSeverity());
    assertEquals("file:/q.xq", error.getSystemID());
    assertEquals(2, error.getLine());
    assertTrue(error.getColumn() > 0, error.toString());
  }

  @Test
  void refusesLibraryModuleAsMainQuery() {
    ErrorListException e = assertThrows(ErrorListException.class,
        () -> transformer("module namespace m = 'urn:m';", NO_RESOLVER, null, true));
    assertTrue(e.getErrors().get(0).getMessage().contains("module validation/execution is not supported"));
  }

  @Test
  void importsModulesThroughResolverThenStandardLookup(@TempDir Path dir) throws Exception {
    Path fileModule = Files.writeString(dir.resolve("b.xq"),
        "module namespace b = 'urn:b'; declare function b:f() { 2 };");
    // This resolver serves module a for urn:a-module and returns null for b, so b is loaded from
    // its file URI, and 40 + 2 prints 42.
    URIResolver resolver = (href, base) -> "urn:a-module".equals(href)
        ? new StreamSource(new StringReader("module namespace a = 'urn:a'; declare function a:f() { 40 };"), href)
        : null;
    XQueryTransformer transformer = transformer(
        "import module namespace a = 'urn:a' at 'urn:a-module';\n"
        + "import module namespace b = 'urn:b' at '" + fileModule.toUri() + "';\n"
        + OMIT + "a:f() + b:f()", resolver, null, false);
    assertEquals("42", run(transformer, null));
  }

  @Test
  void refusesEditionsThatAreNotPresent() {
    // Asking for the EE edition fails here with a message saying that it is not present.
    TransformerConfigurationException e = assertThrows(TransformerConfigurationException.class,
        () -> new XQueryTransformer(xml("1"), NO_RESOLVER, SaxonEdition.EE, null, false));
    assertTrue(e.getMessage().contains("not present"));
  }

  @Test
  void rejectsMissingResultAndUnreadableQuerySources() throws Exception {
    XQueryTransformer transformer = transformer("1", NO_RESOLVER, null, false);
    // A null result, a null query source and a StreamSource with nothing to read are each refused
    // with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> transformer.transform(null, null));
    assertThrows(IllegalArgumentException.class,
        () -> new XQueryTransformer(null, NO_RESOLVER, SaxonEdition.HE, null, false));
    assertThrows(IllegalArgumentException.class,
        () -> new XQueryTransformer(new StreamSource(), NO_RESOLVER, SaxonEdition.HE, null, false));
  }
}
