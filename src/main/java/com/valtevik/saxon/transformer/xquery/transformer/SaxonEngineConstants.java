package com.valtevik.saxon.transformer.xquery.transformer;

/**
 * Constants used for SaxonEngine.
 */
public interface SaxonEngineConstants {
  
  /**
   * Saxon error recover mode.
   */
  String SAXON_RECOVER_SILENT = "saxon.recover.silently";
  
  /**
   * Saxon error recover mode.
   */
  String SAXON_RECOVER_WITH_WARNING = "saxon.recover.with.warning";
  
  /**
   * Saxon error recover mode.
   */
  String SAXON_DO_NOT_RECOVER = "saxon.do.not.recover";
  
  
  
  /**
   * Saxon white spaces mode
   */
  String SAXON_STRIP_WS_ALL = "saxon.strip.ws.all";
  
  /**
   * Saxon white spaces mode
   */
  String SAXON_STRIP_WS_IGNORABLE = "saxon.strip.ws.ignorable";
  
  /**
   * Saxon white spaces mode
   */
  String SAXON_STRIP_WS_NONE = "saxon.strip.ws.none";
  
  

  /**
   * Saxon schema-based validation mode of source documents:strict mode.
   */
  String SAXON_SOURCE_SCHEMA_BASED_VALIDATION = "saxon.source.schema.based.validation";
  
  /**
   * Saxon schema-based validation mode of source documents: lax mode
   */
  String SAXON_SOURCE_LAX_SCHEMA_BASED_VALIDATION = "saxon.source.lax.schema.based.validation";
  
  /**
   * Do not apply schema validation on source documents.
   */
  String SAXON_SOURCE_NO_SCHEMA_BASED_VALIDATION = "saxon.source.no.schema.based.validation";
}
