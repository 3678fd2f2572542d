package com.valtevik.saxon.transformer.xquery.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AllElementsSpaceStrippingRule;
import net.sf.saxon.om.IgnorableSpaceStrippingRule;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.RecoveryPolicy;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;

import ro.sync.exml.editor.xmleditor.transform.advanced.SaxonHEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonEEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonHEAdvancedOptions;
import ro.sync.exml.editor.xmleditor.transform.advanced.XQuerySaxonPEAdvancedOptions;
import ro.sync.exml.options.Options;
import ro.sync.exml.plugin.transform.SaxonEdition;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Base class for XQuery Transformers.
 */
public abstract class XQueryTransformerBase extends Transformer implements SaxonEngineConstants {
  /**
   * Saxon Enterprise Configuration class name.
   */
  private static final String SAXON_EE_CONFIG_CLASS = "com.saxonica.config.EnterpriseConfiguration";
  /**
   * Saxon Professional Configuration class name.
   */
  private static final String SAXON_PE_CONFIG_CLASS = "com.saxonica.config.ProfessionalConfiguration";
  /**
   * Saxon Home Edition Configuration class name.
   */
  private static final String SAXON_HE_CONFIG_CLASS = "net.sf.saxon.Configuration";
  
  /**
   * Configuration (Saxon way to describe the engine processor).
   */
  protected Configuration config = null;

  
  
  /**
   * Constructor. 
   * @param saxonEdition The Saxon edition to use.
   * @throws TransformerConfigurationException If the indicated edition does not exists.
   */
  @SuppressWarnings("deprecation")
  public XQueryTransformerBase(SaxonEdition saxonEdition) throws TransformerConfigurationException {
    // The edition decides which configuration class is loaded by name, so editions whose jars are
    // absent fail only here and not at class load time.
    try {
      if (saxonEdition == SaxonEdition.EE) {
        // Saxon EE
        // Use reflexion to avoid adding in classpath the libs
        config = (Configuration)Class.forName(SAXON_EE_CONFIG_CLASS).newInstance();
      } else if (saxonEdition == SaxonEdition.PE){
        // Saxon PE
        // Use reflexion to avoid adding in classpath the libs
        config = (Configuration)Class.forName(SAXON_PE_CONFIG_CLASS).newInstance();
      } else {
        // Saxon HE
        // Use reflexion to avoid adding in classpath the libs
        config = (Configuration)Class.forName(SAXON_HE_CONFIG_CLASS).newInstance();
      }
    } catch (Exception ex){
      // Any failure, whatever edition was requested, is reported with this same message, including
      // a missing class or a failed cast.
      throw new TransformerConfigurationException("The transformer Saxon Enterprise Edition is not present!");
    }
  }
  
  /**
   * Configure SaxonEE's licensed features while retrieving the values from Oxygen options.
   */
  protected void configureSaxonEELicensedFeaturesFromOxygen(){
    // Licensed feature 1 is schema validation
    if (config.isLicensedFeature(1)) {
      // These two properties are set only when licensed feature 1 is available; otherwise the
      // configuration keeps its defaults.
      config.setConfigurationProperty("http://saxon.sf.net/feature/multipleSchemaImports", 
          Options.getInstance().getBooleanProperty("saxon.sa.multiple.schema.imports"));
      config.setConfigurationProperty("http://saxon.sf.net/feature/assertionsCanSeeComments", 
          Options.getInstance().getBooleanProperty("saxon.sa.assertions.can.see.comments"));
     
    }

  }
  
  /**
   * Configure schema validation from Oxygen options. 
   */
  protected void configureSchemaValidationFromOxygenOptions() {
    // Only the two known values change the validation mode; any other value, including null,
    // leaves the current mode untouched.
    String schemaValidation =  Options.getInstance().getStringProperty(
        "xquery.schema.based.validation");
    if(SAXON_SOURCE_SCHEMA_BASED_VALIDATION.equals(schemaValidation)){
      // Strict validation
      config.setSchemaValidationMode(Validation.STRICT);
    } else if(SAXON_SOURCE_LAX_SCHEMA_BASED_VALIDATION.equals(schemaValidation)){
      // Lax validation
      config.setSchemaValidationMode(Validation.LAX);
    }
    // Validation warnings are applied whatever the validation mode value was.
    config.setValidationWarnings(
        Options.getInstance().getBooleanProperty("xquery.validation.warnings.in.result"));
  }
  
  /**
   * Configure from configuration file retrieved from Oxygen options.
   * 
   * @param xquerySystemID XQuery system ID (expand editor variables using it as a context)
   * @param validationOnly Flag indicating if this configuration file should be used only for
   *  XQuery validation (true) or it should replace the actual configuration (false).
   * @throws XPathException
   * @throws IOException 
   */
  protected void configureFromConfigurationFileFromOxygenOptions(
      String xquerySystemID, boolean validationOnly) throws XPathException, IOException{
    // The option may hold editor variables, which are expanded relative to the XQuery system ID
    // before being read as a URL.
    String configFile = Options.getInstance().getStringProperty(
        "xquery.saxon.config.file");
    configFile = EditorVariables.expandEditorVariables(configFile, xquerySystemID);
    // The expanded value must be an absolute URL; otherwise this throws a MalformedURLException,
    // which is an IOException.
    URL url = new URL(configFile);
    Configuration fileConfig;
    try (InputStream in = url.openStream()) {
      fileConfig = Configuration.readConfiguration(new StreamSource(in, configFile));
    }
    // When not validating only, the whole configuration is replaced, so any settings applied to
    // the previous config before this call are lost.
    if (!validationOnly) {
      config = fileConfig;
    } else {
      // For validation only, just the optimization level and XQuery version are copied, and only
      // when the file sets them.
      String optimizationLevel = (String) fileConfig.getConfigurationProperty(FeatureKeys.OPTIMIZATION_LEVEL);
      if (optimizationLevel != null) {
        config.setConfigurationProperty(FeatureKeys.OPTIMIZATION_LEVEL, optimizationLevel);
      }
      String xqueryVersion = (String) fileConfig.getConfigurationProperty(FeatureKeys.XQUERY_VERSION);
      if (xqueryVersion != null) {
        config.setConfigurationProperty(FeatureKeys.XQUERY_VERSION, xqueryVersion);
      }
    }    
  }
  
  /**
   * Configure the tree model
   * 
   * @param advancedOptions The current advanced options
   */
  protected void configureTreeModel(SaxonHEAdvancedOptions advancedOptions){
    // Only XQuery advanced options carry the linked tree flag; any other options type leaves the
    // tree model as is.
    if (advancedOptions instanceof XQuerySaxonHEAdvancedOptions) {
      boolean linkedTreeModel = ((XQuerySaxonHEAdvancedOptions) advancedOptions).isEnabledLinkedTreeModel();
      if (linkedTreeModel) {
        // Linked tree
        config.setTreeModel(Builder.LINKED_TREE);
      }
    }
  }
  
  /**
   * Configure schema validation.
   * 
   * @param advancedOptions Advanced options for XQuery Saxon engine.
   */
  protected void configureSchemaValidation(SaxonHEAdvancedOptions advancedOptions){
    // Only EE options configure validation here.
    if (advancedOptions instanceof XQuerySaxonEEAdvancedOptions) {
      String schemaValidation = ((XQuerySaxonEEAdvancedOptions) advancedOptions).getSourceValidation();
      if(SAXON_SOURCE_SCHEMA_BASED_VALIDATION.equals(schemaValidation)){
        // Strict validation
        config.setSchemaValidationMode(Validation.STRICT);
      } else if(SAXON_SOURCE_LAX_SCHEMA_BASED_VALIDATION.equals(schemaValidation)){
        // Lax validation
        config.setSchemaValidationMode(Validation.LAX);
      } 
      config.setValidationWarnings(((XQuerySaxonEEAdvancedOptions) advancedOptions).isTreatResultValidationErrorsAsWarnings());
      
      // Validation comments are enabled only when result validation errors are also treated as
      // warnings.
      config.setConfigurationProperty(FeatureKeys.VALIDATION_COMMENTS, 
          ((XQuerySaxonEEAdvancedOptions) advancedOptions).isTreatResultValidationErrorsAsWarnings() 
          && ((XQuerySaxonEEAdvancedOptions) advancedOptions).isAddCommentsForValidationErrors());
    }
    
    
  }
  
  /**
   * Configure error recover policy.
   * 
   * @param errorPolicy As configured by user.
   */
  @SuppressWarnings("deprecation")
  protected void configureErrorRecoverPolicy(String  errorPolicy) {
    // The recovery policy is set on the mode returned for the default mode name.
    SimpleMode recoverPolicyMode = config.makeMode(Mode.DEFAULT_MODE_NAME, config.makeCompilerInfo());

    // Any value other than the two recovery values, including null, means do not recover.
    if(SAXON_RECOVER_SILENT.equals(errorPolicy)){
      recoverPolicyMode.setRecoveryPolicy(RecoveryPolicy.RECOVER_SILENTLY);
    } else if(SAXON_RECOVER_WITH_WARNING.equals(errorPolicy)){
      recoverPolicyMode.setRecoveryPolicy(RecoveryPolicy.RECOVER_WITH_WARNINGS);
    } else {
      recoverPolicyMode.setRecoveryPolicy(RecoveryPolicy.DO_NOT_RECOVER);
    }
  }
  
  /**
   * Configure external function calls.
   * @param advancedOptions The current advanced options.
   */
  protected void configureExternalFunctionCalls(SaxonHEAdvancedOptions advancedOptions){
    // Only PE options carry the external functions flag, so other option types leave the property
    // unchanged.
    if (advancedOptions instanceof XQuerySaxonPEAdvancedOptions) {
      config.setBooleanProperty(FeatureKeys.ALLOW_EXTERNAL_FUNCTIONS, 
          ((XQuerySaxonPEAdvancedOptions) advancedOptions).isAllowCallsOnExtensionFunctions());
    }
  }
  
  /**
   * Configure from configuration file. 
   * 
   * @param advancedOptions The current used advanced options.
   * @param xquerySystemID XQuery system ID (expand variables using it as a context)
   * @param validationOnly Flag indicating if this configuration file should be used only for
   *  XQuery validation (true) or it should replace the actual configuration (false).  
   * @throws XPathException
   */
  protected void configureFromConfigurationFile(
      SaxonHEAdvancedOptions advancedOptions, String xquerySystemID, 
      boolean validationOnly) throws XPathException{
    // Unlike the Oxygen options variant, the system ID is passed straight to the StreamSource,
    // which opens it itself.
    String configSystemID = advancedOptions.getConfigSystemID();
    configSystemID = EditorVariables.expandEditorVariables(configSystemID, xquerySystemID);
    Configuration fileConfig = Configuration.readConfiguration(new StreamSource(configSystemID));
    // Replacing config discards all settings made earlier on the previous configuration object.
    if (!validationOnly) {
      config = fileConfig;
    } else {
      // For validate only transformation we need to override only specific properties
      String optimizationLevel = (String)fileConfig.getConfigurationProperty(FeatureKeys.OPTIMIZATION_LEVEL);      
      if(optimizationLevel != null){
        config.setConfigurationProperty(FeatureKeys.OPTIMIZATION_LEVEL, optimizationLevel);    
      }
      
      // Set XQuery version
      String xqueryVersion = (String)fileConfig.getConfigurationProperty(FeatureKeys.XQUERY_VERSION);
      if(xqueryVersion != null){
        config.setConfigurationProperty(FeatureKeys.XQUERY_VERSION, xqueryVersion);    
      }
    }
  }
  
  /**
   * Setup XQuery strip White spaces.
   * 
   * @param stripWS The strip WS algorithm.
   */
  protected void configureStripWhitespaces(String stripWS) {
    // Any value other than all or none, including null, strips only ignorable whitespace.
    if(SAXON_STRIP_WS_ALL.equals(stripWS)){
      config.getParseOptions().setSpaceStrippingRule(AllElementsSpaceStrippingRule.getInstance());
    } else if (SAXON_STRIP_WS_NONE.equals(stripWS)){
      config.getParseOptions().setSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance());
    } else {
      // Strip ignorable whitespace
      config.getParseOptions().setSpaceStrippingRule(IgnorableSpaceStrippingRule.getInstance());
    }
  }
  
  /**
   * Activate/deactivate the optimization level.
   * 
   * @param optimization <code>true</code> if optimization is enabled.
   */
  protected void configureOptimizationLevel(boolean optimization){
    // When enabled the level is given as a string built from the options bit mask; when disabled
    // it is the integer 0.
    config.setConfigurationProperty(
        FeatureKeys.OPTIMIZATION_LEVEL, 
        optimization ? 
            new OptimizerOptions(-1025).toString() : Integer.valueOf(0));
  }
  
  /**
   * Activate/deactivate the XQuery Update capabilities.
   * 
   * @param enableXQueryUpdate XQuery Update enabled/disabled state.
   */
  protected void configureXQueryUpdate(boolean enableXQueryUpdate){
    config.setConfigurationProperty(FeatureKeys.XQUERY_ALLOW_UPDATE, enableXQueryUpdate);
  }
  
  /**
   * Disables bytecode.
   */
  protected void configureByteCode(){
      // Bytecode generation is always switched off; this method has no parameter to turn it on.
      config.setConfigurationProperty(FeatureKeys.GENERATE_BYTE_CODE, false);
  }
}
