package com.valtevik.saxon.transformer.sef;

import com.valtevik.saxon.transformer.error.DefaultErrorReporter;
import com.valtevik.saxon.transformer.sef.error.CompileXslAccumulatingErrorReporterListener;

import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.UnprefixedElementMatchingPolicy;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.RecoveryPolicy;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;

/**
 * Builds a XSLT compiler.
 * 
 */
public class XsltCompilerBuilder {
  
  /**
   * Hidden constructor.
   */
  private XsltCompilerBuilder() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }
  
  /**
   * Create a new instance of the XSLT compiler with just-in-time compilation disabled.
   * The default error reporter reports back the errors. 
   * 
   * @param uriResolver        The URI Resolver.
   * @param saxonEditionTarget The Saxon edition target.
   * 
   * @return The compiler.
   * 
   * @throws XPathException If the processor cannot be created.
   */
  public static XsltCompilerWrapper newInstance(final URIResolver uriResolver,
      final String saxonEditionTarget) throws XPathException {
    // Both optional settings are null, so the built-in configuration and the mode's default
    // recovery policy are used, and no namespace policy is applied.
    return newInstance(uriResolver, null, saxonEditionTarget, null, false, null);
  }
  
  /**
   * Create a new instance of the XSLT compiler with just-in-time compilation disabled.
   * The default error reporter reports back the errors. 
   * 
   * @param uriResolver        The URI Resolver.
   * @param recoveryPolicy     The recovery policy, or null for the default one.
   * @param saxonEditionTarget The Saxon edition target.
   * @param streamSource       The configuration file.
   * @param isRelocatable      Whether the compiled stylesheet is relocatable.
   * @param nsPolicyOption     Default namespace policy. Can be ##any, ##html5 or a namespace or NULL
   * 
   * @return The compiler.
   * 
   * @throws XPathException If the configuration file cannot be read.
   */
  public static XsltCompilerWrapper newInstance(final URIResolver uriResolver,
      final RecoveryPolicy recoveryPolicy,
      final String saxonEditionTarget, 
      final StreamSource streamSource,
      final boolean isRelocatable,
      final String nsPolicyOption) throws XPathException {
    Processor processor = XsltCompilerUtil.createProcessor(uriResolver, 
        streamSource);
    Configuration config = processor.getUnderlyingConfiguration();

    // The mode is used to determine the effective recovery policy.
    SimpleMode mode = config.makeMode(Mode.DEFAULT_MODE_NAME, config.makeCompilerInfo());    
    if (recoveryPolicy != null) {
      mode.setRecoveryPolicy(recoveryPolicy);
    }    
    // Silent recovery is decided once, here, from the policy in effect at construction time;
    // changing the mode afterwards does not reach the reporter.
    DefaultErrorReporter errorReporter = new CompileXslAccumulatingErrorReporterListener(
        mode.getRecoveryPolicy() == RecoveryPolicy.RECOVER_SILENTLY);
    XsltCompiler compiler = 
        XsltCompilerUtil.createCompiler(processor, errorReporter, saxonEditionTarget);
    compiler.setRelocatable(isRelocatable);
    
    // Null leaves the compiler's namespace defaults untouched. "##any" and "##html5" are matched
    // exactly; any other string is taken as a namespace URI.
    if(nsPolicyOption != null) {
      if("##any".equals(nsPolicyOption)) {
        compiler.setUnprefixedElementMatchingPolicy(UnprefixedElementMatchingPolicy.ANY_NAMESPACE);
      } else if("##html5".equals(nsPolicyOption)) {
        // For "##html5", unprefixed names default to the XHTML namespace but may also match
        // elements in no namespace.
        compiler.setDefaultElementNamespace(NamespaceConstant.XHTML);
        compiler.setUnprefixedElementMatchingPolicy(UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE_OR_NONE);
      } else {
        compiler.setDefaultElementNamespace(nsPolicyOption);  
      }      
    }    
    // The same reporter is handed to the compiler and kept in the wrapper, so errors reported
    // during compilation can be read back from it.
    return new XsltCompilerWrapper(compiler, errorReporter);
  }
  
  /**
   * The created compiler.
   */
  public static class XsltCompilerWrapper {
    
    public XsltCompilerWrapper(XsltCompiler compiler, DefaultErrorReporter errorReporter) {
      this.compiler = compiler;
      this.errorReporter = errorReporter;
    }
    
    XsltCompiler compiler;
    DefaultErrorReporter errorReporter;
    
    public XsltCompiler getCompiler() {
      return compiler;
    }
    
    public DefaultErrorReporter getErrorReporter() {
      return errorReporter;
    }
  }
}
