/*
 * Reads the whole text of an XQuery held in a JAXP Source into a String. Only SAXSource and
 * StreamSource are accepted. A character stream is preferred over a byte stream, and when neither
 * is set the system ID is opened as a URL. Bytes are decoded as UTF-8, read failures become
 * TransformerConfigurationException, and both streams are closed afterwards.
 */
package com.valtevik.saxon.transformer.xquery.transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class  whit functionalities extracted from Saxon Transformers
 */
public class XQueryTransformerUtil {  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(XQueryTransformerUtil.class.getName());
  /**
   * Hide the constructor.
   */
  private XQueryTransformerUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Get the XQuery file content from the Source.
   * 
   * @param querySource The source.
   * @return The XQuery file content.
   * @throws TransformerConfigurationException Problems at getting the content.
   */
  public static String getXQueryContent(Source querySource) throws TransformerConfigurationException {
    StringBuilder content = new StringBuilder();
    Reader reader = null;
    InputStream is = null;
    if (querySource == null) {
      throw new IllegalArgumentException("Null source.");
    }
    if (querySource instanceof SAXSource) {
      reader = ((SAXSource) querySource).getInputSource().getCharacterStream();
      is = ((SAXSource) querySource).getInputSource().getByteStream();
    } else if (querySource instanceof StreamSource) {
      reader = ((StreamSource) querySource).getReader();
      is = ((StreamSource) querySource).getInputStream();
    } else {
      throw new IllegalArgumentException("Source " + querySource + " not supported");
    }
    
    try {
      // The system ID is consulted only when both the reader and the byte stream are absent;
      // otherwise it is ignored here.
      if (reader == null && is == null) {
        if (querySource.getSystemId() != null) {
          is = new URL(querySource.getSystemId()).openStream();
        } else {
          throw new IllegalArgumentException("Null source reader.");
        }
      }
        
      // A Source carrying both streams is read through its reader alone, though the finally block
      // still closes both.
      if (reader == null) {
        // Assume UTF-8 for this
        reader = new InputStreamReader(is, StandardCharsets.UTF_8);
      }
      
      // Appending only charsRead characters keeps the buffer's stale tail out, e.g. a
      // 1500-character query is taken as 1024 then 476.
      char[] cbuf = new char[1024];
      int charsRead;
      while ((charsRead = reader.read(cbuf)) != -1) {
        content.append(cbuf, 0, charsRead);
      }
    } catch (IOException e) {
      if(logger.isDebugEnabled()){
        logger.debug(String.valueOf(e), e);
      }
      // The stack trace reaches only the debug log; callers see just the IOException message.
      throw new TransformerConfigurationException("Cannot create XQuery transformer due to:" + e.getMessage());
    } finally {
      // Close failures are swallowed so they cannot replace the returned content or the exception
      // already thrown.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {}
      }
      if(is != null) {
        try {
          is.close();
        } catch (IOException e) {}
      }
    }

    return content.toString();
  }


}
