package com.valtevik.saxon.transformer.xquery.transformer;

import com.valtevik.saxon.transformer.xquery.error.XQAccumulatingErrorReporterListener;
import com.valtevik.saxon.transformer.xquery.module.XQueryModuleURIResolver;
import com.valtevik.saxon.transformer.xquery.module.XQueryModuleUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.lib.Initializer;
import net.sf.saxon.om.DocumentPool;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.UpdateAgent;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.UntypedAtomicValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.dom.wrappers.mutable.AuthorSource;
import ro.sync.ecss.dom.wrappers.mutable.DocumentWrapper;
import ro.sync.ecss.dom.wrappers.mutable.MutableNodeModelBuilder;
import ro.sync.exml.editor.xmleditor.ErrorListException;
import ro.sync.exml.editor.xmleditor.transform.ParamDescriptor;
import ro.sync.exml.editor.xmleditor.transform.advanced.SaxonHEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonEEAdvancedOptions;
import ro.sync.exml.options.Options;
import ro.sync.exml.plugin.transform.SaxonEdition;
import ro.sync.xml.parser.CatalogEnabledXMLReader;
import ro.sync.xml.parser.ParserCreator;

/*
 * XQuery transformer for Saxon.
 * Extends the API invocation to support ValteVik features.
 */
public class XQueryTransformer extends XQueryTransformerBase {

  /**
   * Flag marking that the transformer is used for debugging.
   */
  public boolean isUsedForDebug = false;
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(XQueryTransformer.class.getName());

  /**
   * The parameters set for transformation.
   */
  private final Map<ParamDescriptor, Object> parameters = new HashMap<>();	
  
  /**
   * The XQuery content.
   */
  private final String expression;
  
  /**
   * The compiled expression.
   */
  private XQueryExpression queryExpression;
  
  /**
   * The error reporter listener accumulating the errors.
   */
  private final XQAccumulatingErrorReporterListener errorReporterListener;

  /**
   * The static context.
   */
  private final StaticQueryContext staticQueryContext;
  
  /**
   * Output properties.
   */
  private final Properties outputPropeties = new Properties();
  
  /**
   * true if the result must be wrapped.
   */
  private boolean wrap = false;
  
  /**
   * true to enable backup on updated files.
   */
  private boolean enableBackup = true;

  /**
   * STORE WARNINGS and ERRORS here.
   */
  private final List<DocumentPositionedInfo> errors = new ArrayList<>();

  /**
   * The associated URI resolver provided by Oxygen XML. Used for nested operations within a transformation.
   */
  private final URIResolver uriResolver;
  
  /**
   * Constructor.
   * 
   * @param xQuerySource The XQuery source. Can have an associated catalog to configure 
   *        module location.
   * @param uriResolver The URI resolver provided by oXygen tool.
   * @param saxonEdition The Saxon edition.
   * @param advancedOptions Advanced Saxon options.
   * @param validationOnly <code>true</code> if the XQuery is only validated.
   * 
   * @throws IllegalArgumentException if master source is null.
   * @throws TransformerConfigurationException On master source parsing exception.
   * @throws ErrorListException XQuery compiling exception with error list
   */
  public XQueryTransformer(
      Source xQuerySource, 
      URIResolver uriResolver, 
      SaxonEdition saxonEdition, 
      SaxonHEAdvancedOptions advancedOptions,
      boolean validationOnly) throws IllegalArgumentException, TransformerConfigurationException, ErrorListException {
    // The base constructor is expected to create config, which every step below configures.
    super(saxonEdition);
    
    this.uriResolver = uriResolver;
    // Get XQuery Source
    this.expression = XQueryTransformerUtil.getXQueryContent(xQuerySource);
    this.outputPropeties.setProperty(OutputKeys.ENCODING, "UTF-8");

    String xquerySystemID = xQuerySource.getSystemId();
    
    // Avoid XQuery module parsing without showing any error to users.
    if (XQueryModuleUtil.detectXQueryModule(expression)) {
      // Modules cannot be compiled as main queries, so one error at position 0 is raised instead
      // of letting Saxon report a less clear compile error.
      ArrayList<DocumentPositionedInfo> l = new ArrayList<>();
      l.add (new DocumentPositionedInfo(0,
          "XQuery module validation/execution is not supported. Please validate/execute the main XQuery file.",
          xquerySystemID));
      throw new ErrorListException(l);
    }
    
    // Use an accumulating error reporter listener so we can get and intercept errors.
    errorReporterListener = 
        new XQAccumulatingErrorReporterListener(
            xquerySystemID, advancedOptions != null ? advancedOptions.getErrorRecoverPolicy() : null, validationOnly);
    // Installed before any option processing so errors raised while configuring are collected too.
    config.setErrorReporterFactory(c -> errorReporterListener);
    
    boolean configuredFromConfigurationFile = false;
    if (advancedOptions != null) {	
      // The API is used within a transformation scenario.
      if (advancedOptions.isUseConfigFile()) {  
        try {
          // A failing configuration file is only logged; the flag stays false and the defaults
          // below are applied instead.
          configureFromConfigurationFile(advancedOptions, xquerySystemID, validationOnly);
          configuredFromConfigurationFile = true;
        } catch (Exception e) {
          logger.error(String.valueOf(e), e);
        }
      } else {
        // Configure tree model.
        configureTreeModel(advancedOptions);

        // Configure validation
        if (!validationOnly) {

          //Configure external functions calls
          configureExternalFunctionCalls(advancedOptions);
          
          // Configure strip white spaces 
          configureStripWhitespaces(advancedOptions.getStripWS());

          //Configure error recover policy
          configureErrorRecoverPolicy(advancedOptions.getErrorRecoverPolicy());

          //Configure schema-based validation.
          configureSchemaValidation(advancedOptions);
        }
                
        // Options specific to Saxon EE.
        if (advancedOptions instanceof XQuerySaxonEEAdvancedOptions) {
          // Update and backup options exist only on the EE options type; for other editions
          // updates stay as configured by the base and backup stays enabled.
          boolean enableXQueryUpdate = ((XQuerySaxonEEAdvancedOptions) advancedOptions).isEnableXQueryUpdate();
          this.configureXQueryUpdate(enableXQueryUpdate);
          this.enableBackup = ((XQuerySaxonEEAdvancedOptions) advancedOptions).isEnableBackup();
          
          // Configure the generation of bytecode.
          configureByteCode();
        }
        configureOptimizationLevel(advancedOptions.isOptimizationEnabled());
      }
    } else {
      // The transformation is in plugin context.
      
      if (Options.getInstance().getBooleanProperty("xquery.saxon.use.config.file")) {
        // Parse saxon config file from the Preferences.
        try {
          configureFromConfigurationFileFromOxygenOptions(xquerySystemID, validationOnly);
          configuredFromConfigurationFile = true;
        } catch (Exception e) {
          logger.error(String.valueOf(e), e);
        }
      } else {
        // Configure optimization level
        boolean isOptimizationsEnabled = Options.getInstance().getBooleanProperty("xquery.enable.optimizations");
        configureOptimizationLevel(isOptimizationsEnabled);
        
        if (!validationOnly) {
          // Configure extension functions calls
          boolean allowCallsToExtensionFunctions = 
              Options.getInstance().getBooleanProperty("xquery.allow.calls.on.extension.functions");
          // In plugin context every option comes from the global Options instead of a scenario.
          config.setBooleanProperty(FeatureKeys.ALLOW_EXTERNAL_FUNCTIONS, allowCallsToExtensionFunctions);

          // Configure strip white spaces 
          String stripeWhiteSpace = Options.getInstance().getStringProperty("xquery.strip.ws");
          configureStripWhitespaces(stripeWhiteSpace);
          
          // Source documents schema-based validation
          configureSchemaValidationFromOxygenOptions();
          
          // Configure the generation of bytecode.
          configureByteCode();
        }
        
        boolean enableXQUpdates = Options.getInstance().getBooleanProperty("saxon.enable.xquery.update");
        configureXQueryUpdate(enableXQUpdates);
        enableBackup = Options.getInstance().getBooleanProperty("enable.xquery.backup");

      }
    }

    // A configuration file is taken to define the schema version and license itself, so these are
    // applied only when none was loaded.
    if (!configuredFromConfigurationFile) {
      // Set the XSD version
      config.setConfigurationProperty(FeatureKeys.XSD_VERSION, Options.getInstance().getStringProperty("default.xml.schema.version"));      

      // Set the used license.
      configureSaxonEELicensedFeaturesFromOxygen();
    }
    
    // Saxon specific - allows Oxygen catalog to handle the XQuery module URIs.
    config.setModuleURIResolver(new XQueryModuleURIResolver(uriResolver));
    
    // Line numbering
    config.setLineNumbering(true);
    
    // Wrap serialization output
    boolean doWrap = Options.getInstance().getBooleanProperty("xquery.wrap.result");
    if (doWrap){
      this.wrap = true;
    }

    config.setURIResolver(uriResolver);
    
    // Loading a configuration file replaces the configuration's error reporter, so the
    // accumulating listener is installed again on both the configuration and its default static
    // context.
    if (configuredFromConfigurationFile) {
      // Overwritten by Config file, must set the error reporter.
      config.setErrorReporterFactory(c -> errorReporterListener);

      // Set the error reporter on the default static query context.
      config.getDefaultStaticQueryContext().setErrorReporter(errorReporterListener);
    }

    String initializerClass = null;
    if (advancedOptions != null) {
      initializerClass = advancedOptions.getInitializer();
    }

    // An empty initializer name counts as none; instantiation or initialization failures become
    // warnings, not constructor failures.
    if (initializerClass != null && initializerClass.length() > 0) {
      try {
        Initializer initializer = (Initializer) config.getInstance(initializerClass, null);
        initializer.initialize(config);
      } catch (XPathException e) {
        try {
          this.errorReporterListener.warning(
              new TransformerException(
                  "Unable to instantiate the specified initializer. " +
                      "Please add the required jars in the associated scenario extensions. " + e.getMessage(), e));
        } catch (TransformerException e1) {
          // Never
        }
      } catch (TransformerException e) {
        try {
          errorReporterListener
          .warning(new TransformerException("Transformation initialization ecountered problems: "
              + e.getMessage(), e));
        } catch (TransformerException e1) {
          // Never
        }
      }
    }
    
    // Inject Oxygen parser stuff: catalog resolver.
    // Used to resolve the module locations.
    config.setSourceParserClass(CatalogEnabledXMLReader.class.getName());
    config.setStyleParserClass(CatalogEnabledXMLReader.class.getName());
    
    staticQueryContext = config.newStaticQueryContext();
    // Provide base URI to the query
    staticQueryContext.setBaseURI(xquerySystemID);
    
    // Error reported from Saxon that could not be treated by custom listener.
    DocumentPositionedInfo dpi = null;
    // Compile main XQuery expression
    try {
      
      // Schema awareness follows the license so the same code compiles under HE and EE.
      staticQueryContext.setSchemaAware(config.isLicensedFeature(Configuration.LicenseFeature.ENTERPRISE_XQUERY));
      // Provide the error listener
      staticQueryContext.setErrorReporter(errorReporterListener);
      queryExpression = staticQueryContext.compileQuery(expression);
      
      SerializationProperties primarySerializationProperties = 
          queryExpression.getExecutable().getPrimarySerializationProperties();
      
      Properties saxonOutputProps = primarySerializationProperties.getProperties();
      
      Iterator iter = saxonOutputProps.keySet().iterator();
      // Copies the query's declared serialization options over the UTF-8 default set earlier, so a
      // declared encoding wins.
      while (iter.hasNext()) {
        String key = String.valueOf(iter.next());
        outputPropeties.setProperty(key, saxonOutputProps.getProperty(key));
      }
      
      // Configure output indent
      // Make sure the latest indent option from the saxon:output is used.
      if (saxonOutputProps.get(OutputKeys.INDENT) == null) {
        // No setting about indenting, use the one from options.
        // Configure format transformer output.
        boolean indent = Options.getInstance().getBooleanProperty("xquery.format.transformer.output");
        outputPropeties.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(String.valueOf(e), e);
      }
      
      String classStrictName = e.getClass().getName();
      // Look for the last dot.
      int idx = classStrictName.lastIndexOf('.') + 1;
      // idx is 0 when there is no dot and equals the length when the name ends with a dot; both
      // keep the full name, e.g. "java.io.IOException" becomes "IOException".
      if((idx > 0) && (idx < classStrictName.length())) {
        // If we find it and it is not the last character then change
        // com.example.Class to just Class
        classStrictName = classStrictName.substring(idx);
      }

      if(e instanceof XPathException){
        // The exception raised by the runtime was already processed. Do not process twice.
        XPathException ex = (XPathException) e;
        if(!this.errorReporterListener.wasLastProcessed(ex)) {
          try {
            // A null compiled expression means compilation failed, so the error is reported as
            // fatal; otherwise it happened after compiling and is a plain error.
            if (this.queryExpression == null) {
              this.errorReporterListener.fatalError(ex);
            } else {
              this.errorReporterListener.error(ex);
            }
          } catch (TransformerException exu) {
            //already added
          }
        }
      }else{
        // Weird - add it as Saxon error
        dpi = new DocumentPositionedInfo(
            3, classStrictName + "-" + e.getMessage(), xquerySystemID);
      }
    }
    // Any error collected during configuration or compiling, including recovered ones, makes the
    // constructor fail.
    errors.clear();
    errors.addAll(errorReporterListener.getDPIErrorList());
    if (dpi != null) {
      errors.add(dpi);
    }
    if (!errors.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Errors: " + errors);
      }
      throw new ErrorListException(errors);
    }
  }

  /**
   * Returns the current configuration of the Saxon processor.
   *
   * @return the current configuration
   */
  public Configuration getConfiguration() {
    return config;
  }
  
  /**
   * Transforms the XML <code>Source</code> to a <code>Result</code> by running the compiled XQuery.
   *
   * @param source The input for the XQuery.
   * @param result The output of the XQuery.
   * @throws TransformerException Exception on any error apperaed in the process of the transform.
   */
  @Override
  public void transform(Source source, Result result) throws TransformerException {
    if (result == null) {
    	// Source may be null, in which case the query runs with no context item, but a result is
    	// always required.
    	throw new IllegalArgumentException("Result must be a non null.");
    }
    runXQuery(source, result, parameters);
  }

  /**
   * Add a parameter for the transformation. The parameter name is <code>String</code>.
   *
   * @param name The name of the parameter.
   * @param value The value of the parameter.
   */
  @Override
  public void setParameter(String name, Object value) {
    this.parameters.put(new ParamDescriptor(name), value);
  }

  /**
   * Add a parameter for the transformation
   *
   * @param pd the description of the parameter, including the namespace-qualified name
   * @param value The value of the parameter
   */
  public void setParameter(ParamDescriptor pd, Object value) {
    this.parameters.put(pd, value);
  }
  

  /**
   * Returns the value of a parameter.
   *
   * @param name The name of the parameter.
   * @return The parameter associated with the name or <code>null</code> if there is none.
   */
  @Override
  public Object getParameter(String name) {
    return this.parameters.get(new ParamDescriptor(name));
  }

  /**
   * Clear all the parameters.
   */
  @Override
  public void clearParameters() {
    this.parameters.clear();
  }


  /**
   * Sets on the configuration the <code>URIResolver</code> given in the constructor.
   * The given resolver is ignored.
   *
   * @param resolver The URIResolver, ignored.
   */
  @Override
  public void setURIResolver(URIResolver resolver) {
    if (config != null) {
      // Always puts back the resolver from the constructor so catalog resolution of nested
      // resources stays in effect.
      config.setURIResolver(uriResolver);
    }
  }

  /**
   * Get the <code>URIResolver</code> used by the configuration.
   *
   * @return The URIResolver used.
   */
  @Override
  public URIResolver getURIResolver() {
    return config == null ? null : config.getURIResolver();
  }

  /**
   * Ignored.
   *
   * @param oformat A set of output properties.
   */
  @Override
  public void setOutputProperties(Properties oformat) {
    // discarded
  }

  @Override
  public Properties getOutputProperties() {
    return this.outputPropeties;
  }


  /**
   * Ignored.
   *
   * @param name Output format to set, see the OutputkeyS constants.
   * @param value The value for the property.
   * 
   * @see #getOutputProperty(String)
   */
  @Override
  public void setOutputProperty(String name, String value) {
    // discarded
  }

  /**
   * Get the value of the given property.
   *
   * @param prop Property key, see OutputKeys.
   * @return Output property value.
   */
  @Override
  public String getOutputProperty(String prop) {
    return this.outputPropeties.getProperty(prop);
  }

  /**
   * Set an error listener for the transformation
   *
   * @param errorListener The error listener to use with the transformation.
   */
  @Override
  public void setErrorListener(ErrorListener errorListener) {
    errorReporterListener.setWrappedErrorListener(errorListener);
  }

  /**
   * Get the error listener in effect for the transformation.
   *
   * @return The error listener used with the transformation process.
   */
  @Override
  public ErrorListener getErrorListener() {
    return this.errorReporterListener;
  }
  
  /**
   * Runs the compiled XQuery expression on the given source.
   *
   * @param source A <code>Source</code> must be a StreamSource, a SAXSource
   *          or a DOMSource.
   * @param jaxpResult The result of the query.
   * @param parameters The parameters which are set for transformation.
   * @throws TransformerException
   */
  void runXQuery(Source source, Result jaxpResult, Map<ParamDescriptor, Object> parameters) throws TransformerException {
    // Create the dynamic context.
    DynamicQueryContext dynamicQueryContext = new DynamicQueryContext(config);
    // Add error listener.
    dynamicQueryContext.setErrorReporter(errorReporterListener);

    // handle the parameters
    if (parameters != null) {
      // get the declared parameters
      Set<ParamDescriptor> pds = parameters.keySet();
      Iterator<ParamDescriptor> iter = pds.iterator();
      while (iter.hasNext()) {
        ParamDescriptor pd = iter.next();
        Object value = parameters.get(pd);
        // Accept Strings for convenience.
        if (value instanceof String) {
          // Plain strings are passed as untyped atomic values so the query can cast them to its
          // declared type; values of other types are skipped with a warning.
          value = new UntypedAtomicValue((String) value);
        }
        if (value instanceof GroundedValue) {
          GroundedValue seq = (GroundedValue) value;
          dynamicQueryContext.setParameter(new StructuredQName(pd.getPrefix(), pd.getNamespace(), pd.getLocalName()), seq);
        } else {
          logger.warn("Skip setting parameter: " + pd + ". Parameter value should be a Sequence but it is: " + value);
        }
      }
    }

    // XQuery update requires data in mutable format, so the model is set before the
    // context document is built.
    boolean isXQueryUpdateExpression = queryExpression.isUpdateQuery();
    // Switching the tree model changes the shared configuration for every later build on it, not
    // only this run.
    if (isXQueryUpdateExpression) {
      // Use the linked (mutable) tree model.
        config.setTreeModel(Builder.LINKED_TREE);
    }

    if (source != null) {
      // Ensure the source is SAXSource or StreamSource
      Source initial = source;
      // Wraps the input for catalog resolution; null means the source type is unsupported.
      source = ParserCreator.createCatalogSource(source);
      if (source == null) {
        throw new XPathException("Source " + initial + " is not SAXSource or StreamSource or DOMSource.");
      }
      // Build the document to query on
      
      TreeInfo documentTree = null;
      if (source instanceof AuthorSource) {
        // Handle mutable DOM tree
        MutableNodeModelBuilder.initializeQueryContext((AuthorSource) source, config, dynamicQueryContext);
      } else {
        documentTree = staticQueryContext.getConfiguration().buildDocumentTree(source);
        dynamicQueryContext.setContextItem(documentTree.getRootNode());
      }
    }
    
    if (isXQueryUpdateExpression) {
      executeXUpdate(queryExpression, outputPropeties, dynamicQueryContext);
    } else if (wrap){
      SequenceIterator resultAsSequence = queryExpression.iterator(dynamicQueryContext);
      // Line numbering is turned off on the shared configuration before wrapping and is never
      // restored within this method.
      config.setLineNumbering(false);
      NodeInfo resultDoc = QueryResult.wrap(resultAsSequence, config);
      QueryResult.serialize(resultDoc, jaxpResult, outputPropeties);
    } else { 
      queryExpression.run(dynamicQueryContext, jaxpResult, outputPropeties);
    }
  }
/**
 * Applies an update agent to backup and overwrite the content. The content replace can be done
 * because the XQuery expression was previously executed in memory with mutable DOM tree without printing the result.
 * 
 * @param expr The XQuery Expression..
 * @param outputProps The output properties from the scenario.
 * @param dynamicEnv The dynamic query context.
 * @throws XPathException
 */
  private void executeXUpdate(XQueryExpression expr, final Properties outputProps, DynamicQueryContext dynamicEnv)
      throws XPathException {
    UpdateAgent agent = new UpdateAgent() {
      public void update(NodeInfo node, Controller controller) throws XPathException {
        try {
          // Open editor documents are changed in memory, so only pooled documents are written to
          // disk.
          if (!(node instanceof DocumentWrapper)) {
            DocumentPool pool = controller.getDocumentPool();
            String documentURI = pool.getDocumentURI(node);
            if (documentURI != null) {
              // Delete backup and create a new one. rewriteToDisk makes only one backup.
              if (enableBackup) {
                // Remove old backup
                try {
                  // The old backup is removed first because rewriteToDisk keeps only one backup; a
                  // URI that is not a file URL leaves nothing to delete.
                  File backupFile = URLUtil.getCanonicalFileFromFileUrl(new URL(documentURI + ".bak"));
                  if (backupFile != null) {
                    backupFile.delete();
                  }
                } catch (MalformedURLException e) {
                  // Ignore, no backup to remove.
                }
              }
              // Writes the updated tree over the file at its document URI, making a backup when
              // enabled.
              QueryResult.rewriteToDisk(node, outputProps, enableBackup, null);
              // Replace the opened file.
              errorReporterListener.warning(
                  new TransformerException("File " + documentURI + " was modified by the XQuery Update statement"));
            } else {
              // The document is not in the pool.
              try {
                errorReporterListener.warning(new TransformerException(
                    node + " Updated document discarded because it was not read using doc()"));
              } catch (TransformerException e) {
                //Never;
              }
            }
          }
        } catch (TransformerException err) {
          try {
            errorReporterListener.error(err);
          } catch (TransformerException e) {
            //Never
          }
        }
      }
    };

    // Updates are applied through the agent only; no result is serialized to the JAXP result in
    // this mode.
    expr.runUpdate(dynamicEnv, agent);
  }
  
  /**
   * @return Errors that occurred during the transformation.
   */
  public List<DocumentPositionedInfo> getErrorList() {
    return errors;
  }
}
