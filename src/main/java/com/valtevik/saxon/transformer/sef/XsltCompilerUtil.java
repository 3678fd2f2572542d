package com.valtevik.saxon.transformer.sef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;

/**
 * Utility class for creating the Processor object.
 */
public class XsltCompilerUtil {

  /**
   * Hidden constructor.
   */
  private XsltCompilerUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Creates a Saxon processor.
   * 
   * @param uriResolver                   The uri resolver.
   * @param streamSource            The stream source to the configuration file.
   * 
   * @return The processor.
   * 
   * @throws XPathException
   */
  public static Processor createProcessor(final URIResolver uriResolver, 
      final StreamSource streamSource) throws XPathException {
    Processor processor = null;
    // A configuration file, when given, replaces the default licensed configuration created by new
    // Processor(true).
    if(streamSource != null) {
      processor = new Processor(Configuration.readConfiguration(streamSource));
    } else {
      processor = new Processor(true);
    }
    // The resolver is set after the processor is built, so it overrides any resolver named in the
    // configuration file.
    if (uriResolver != null) {
      processor.getUnderlyingConfiguration().setURIResolver(uriResolver);
    }
    return processor;
  }

  /**
   * Creates a compiler from the given processor.
   * 
   * @param processor           The processor
   * @param compileXslErrorListener   The error reporter.
   * @param saxonEditionTarget  The Saxon edition target.
   * 
   * @return The compiler.
   */
  public static XsltCompiler createCompiler(Processor processor,
      ErrorReporter compileXslErrorListener, String saxonEditionTarget) {

    XsltCompiler compiler = processor.newXsltCompiler();
    compiler.setErrorReporter(compileXslErrorListener);
    compiler.setTargetEdition(saxonEditionTarget);
    // Just-in-time compilation stays off because the whole stylesheet must be compiled for export.
    compiler.setJustInTimeCompilation(false); 
    return compiler;
  }

  /**
   * Compile the stylesheet and return the success state. If an IO exception occurs it is re-thrown.
   * 
   * @param compilerWrapper The compiler wrapper.
   * @param styleSource     The stylesheet source.
   * @param exportOutputFile       The output file for the exported version of the compiled XSLT.
   * 
   * @return the success state (boolean).
   *           
   * @throws IOException
   */
  public static boolean compile(XsltCompilerBuilder.XsltCompilerWrapper compilerWrapper,
         Source styleSource,
         File exportOutputFile)
      throws IOException {
    // The result is false only when compilation or export throws SaxonApiException; an I/O cause
    // is rethrown instead.
    boolean success = true;
    try {
      XsltExecutable sheet = compilerWrapper.getCompiler().compile(styleSource);
      // The output file is created only if it is missing; an existing file is truncated and
      // overwritten by the stream below.
      if(!exportOutputFile.exists()) {
        boolean created = exportOutputFile.createNewFile();
        if(!created) {
          throw new IOException("Unable to create output file: " + exportOutputFile.getAbsolutePath());
        }        
      }
      try (FileOutputStream fileOutputStream = new FileOutputStream(exportOutputFile)) {
        sheet.export(fileOutputStream);
      }
    } catch (SaxonApiException sae) {
      success = false;
      // Compile failures are passed to the wrapper's reporter so they show up next to the errors
      // already collected. Causes of any other type only set the result to false.
      Throwable cause = sae.getCause();
      if(cause instanceof XPathException) {
        compilerWrapper.getErrorReporter().report(new XmlProcessingException((XPathException)cause));
      } else if(cause instanceof UncheckedXPathException) {
        XPathException xPathException = ((UncheckedXPathException) cause).getXPathException();
        compilerWrapper.getErrorReporter().report(new XmlProcessingException(xPathException));
      } else if(cause instanceof IOException) {
        // Unwrapping the I/O cause lets callers tell file problems apart from stylesheet errors.
        throw (IOException)cause;
      }
    }
    return success;
  }
}
