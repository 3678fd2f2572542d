/*
 * Example that plays the host editor's part: it starts each job of the library the way the host
 * does and prints what comes back.
 */
package com.valtevik.saxon.example;

import com.valtevik.saxon.transformer.sef.XsltCompilerBuilder;
import com.valtevik.saxon.transformer.sef.XsltCompilerUtil;
import com.valtevik.saxon.transformer.xquery.transformer.XQueryTransformer;
import com.valtevik.saxon.transformer.xslt.SaxonMessageEmitter;
import com.valtevik.saxon.transformer.xslt.SaxonMessageWriter;

import java.io.File;
import java.util.List;

import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.editor.xmleditor.ErrorListException;
import ro.sync.exml.plugin.transform.SaxonEdition;

/**
 * With fewer than two arguments the command is empty, so a bare "validate" prints the usage.
 */
public class HostExample {
  private static final String USAGE = "usage: xquery QUERY [INPUT] [name=value ...] | validate QUERY"
      + " | compile-xsl STYLESHEET OUTPUT [TARGET [NS-POLICY]] | xslt STYLESHEET INPUT";

  public static void main(String[] args) throws Exception {
    String command = args.length > 1 ? args[0] : "";
    try {
      run(command, args);
    } catch (ErrorListException e) {
      print(e.getErrors());
    }
  }

  private static void run(String command, String[] args) throws Exception {
    switch (command) {
      case "xquery":
        XQueryTransformer transformer = newTransformer(args[1], false);
        int next = 2;
        StreamSource input = null;
        // The third argument is the input document unless it holds '=', so parameters may follow
        // the query directly: "xquery q.xq a=1" runs without input and reads parameters from index
        // 2.
        if (args.length > 2 && !args[2].contains("=")) {
          input = new StreamSource(new File(args[2]));
          next = 3;
        }
        for (int i = next; i < args.length; i++) {
          // Splitting with limit 2 keeps any further '=' in the value, so "a=b=c" sets a to "b=c".
          String[] param = args[i].split("=", 2);
          transformer.setParameter(param[0], param[1]);
        }
        transformer.transform(input, new StreamResult(System.out));
        System.out.println();
        break;
      case "validate":
        // An invalid query already throws ErrorListException here, which main catches, so the next
        // line prints only for a valid query.
        newTransformer(args[1], true);
        System.out.println("The query is valid.");
        break;
      case "compile-xsl":
        if (args.length < 3) {
          System.out.println(USAGE);
          return;
        }
        // The target defaults to HE; the tests show that an EE target fails under Saxon-HE with a
        // message saying that export needs Saxon-EE.
        String target = args.length > 3 ? args[3] : "HE";
        // The last argument is the namespace policy for unprefixed names: null, "##any", "##html5"
        // or a namespace URI in the tests.
        XsltCompilerBuilder.XsltCompilerWrapper wrapper = XsltCompilerBuilder.newInstance(
            resolver(), null, target, null, false, args.length > 4 ? args[4] : null);
        System.out.println(XsltCompilerUtil.compile(wrapper, new StreamSource(new File(args[1])),
            new File(args[2])));
        print(wrapper.getErrorReporter().getDPIErrorList());
        break;
      case "xslt":
        if (args.length < 3) {
          System.out.println(USAGE);
          return;
        }
        TransformerFactoryImpl factory = new TransformerFactoryImpl();
        // Saxon creates the emitter from this class name, and the emitter passes xsl:message text
        // to the SaxonMessageWriter singleton configured below.
        factory.getConfiguration().setMessageEmitterClass(SaxonMessageEmitter.class.getName());
        factory.setURIResolver(resolver());
        // These must be set before the transform because messages are emitted during it; each
        // message line is then printed prefixed with "[Saxon-HE]".
        SaxonMessageWriter.getInstance().setEngineName("Saxon-HE");
        SaxonMessageWriter.getInstance().setMessageListener(HostExample::print);
        factory.newTransformer(new StreamSource(new File(args[1])))
            .transform(new StreamSource(new File(args[2])), new StreamResult(System.out));
        System.out.println();
        break;
      default:
        System.out.println(USAGE);
    }
  }

  private static XQueryTransformer newTransformer(String query, boolean validationOnly)
      throws Exception {
    return new XQueryTransformer(new StreamSource(new File(query)), resolver(), SaxonEdition.HE,
        null, validationOnly);
  }

  /**
   * @return The JDK catalog resolver when javax.xml.catalog.files is set, else one that resolves
   *         nothing.
   */
  private static URIResolver resolver() {
    String files = System.getProperty("javax.xml.catalog.files");
    if (files == null) {
      // Returning null from a URIResolver lets Saxon resolve the href itself.
      return (href, base) -> null;
    }
    // With RESOLVE set to "continue", an href the catalog does not map resolves to null instead of
    // failing, so normal lookup still applies.
    return CatalogManager.catalogResolver(CatalogFeatures.builder()
        .with(CatalogFeatures.Feature.FILES, files)
        .with(CatalogFeatures.Feature.RESOLVE, "continue").build());
  }

  private static void print(List<DocumentPositionedInfo> entries) {
    entries.forEach(HostExample::print);
  }

  /**
   * Prints, for example, "2 file:/q.xq 2:5 message": severity is 1 for a warning, 2 for an error
   * and 3 for a fatal error, and -1 marks an unknown line or column.
   */
  private static void print(DocumentPositionedInfo entry) {
    System.out.println(entry.getSeverity() + " " + entry.getSystemID() + " " + entry.getLine()
        + ":" + entry.getColumn() + " " + entry.getMessage());
  }
}
