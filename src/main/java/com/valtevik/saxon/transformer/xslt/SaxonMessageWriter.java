package com.valtevik.saxon.transformer.xslt;

import java.io.IOException;
import java.io.Writer;

import net.sf.saxon.s9api.Location;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.plugin.transform.XSLMessageListener;

/**
 * Saxon Writer that collect content until a newline is reached or until the Writer is closed.
 * Then it is sending a {@link DocumentPositionedInfo} message 
 * to {@link #messageListener}.
 */
public class SaxonMessageWriter extends Writer {
  /**
   * The buffer of characters.
   */
  private StringBuilder buf = new StringBuilder();

  /**
   * The name of the used engine. EX: Saxon EE.
   */
  private String engineName;
  /**
   * The message listener where we push the messages to.
   */
  private XSLMessageListener messageListener;
  
  /**
   * The one instance. Singleton.
   */
  private static SaxonMessageWriter instance;

  /**
   * Location.
   */
  private Location location;

  /**
   * Hide the Constructor. SINGLETON.
   * 
   */
  private SaxonMessageWriter(){
    // Hide the constructor
  }
 
  /**
   * Get the instance of this Writer. SINGLETON.
   * 
   * @return The Writer instance.
   */
  public static SaxonMessageWriter getInstance() {
    // The lazy creation is not synchronized, so concurrent first calls could create two instances.
    if(instance == null) {
      instance = new SaxonMessageWriter();
    }
    return instance;
  }
  
  /**
   * Set the name of the used engine.
   * 
   * @param engineName The name.
   */
  public void setEngineName(String engineName) {
    this.engineName = engineName;
  }
  
  /**
   * Set the message listener.
   * 
   * @param messageListener The message listener.
   */
  public void setMessageListener(XSLMessageListener messageListener) {
    this.messageListener = messageListener;
  }
  
  /**
   * Set the location of this Writer. This Location is provided by Saxon.
   * 
   * @param location The location.
   */
  public void setLocation(Location location) {
    this.location = location;
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    // Newlines are never buffered; each one ends the current message, and carriage returns stay in
    // the text.
    for (int i = off; i < off + len; i++) {
      char c = cbuf[i];
      if (c == '\n') {
        // If a line end is reached flush the Writer.
        flush();
      } else {
        buf.append(c);
      }
    }
  }

  @Override
  public void flush() throws IOException {
    // An empty buffer sends nothing, so blank lines and repeated flushes produce no message.
    if (buf.length() > 0) {
      // Without a location, the message is sent with line and column -1 and a null system ID.
      int line = -1;
      int col = -1;
      String sysID = null;
      if (location != null) {
        line = location.getLineNumber();
        col = location.getColumnNumber();
        sysID = location.getSystemId();
      }
      // Each message is prefixed with the engine name in brackets, for example "[Saxon EE] text".
      DocumentPositionedInfo dpi = new DocumentPositionedInfo(
          -1,
          "[" + engineName + "] " + buf.toString(), 
              sysID, line, col);
      // Send the message to the listener
      if (messageListener != null) {
        // With no listener the text is dropped, but the buffer is still cleared.
        messageListener.message(dpi);
      }
      // Reset the buffer of the Writer
      buf.setLength(0);
    }
  }

  @Override
  public void close() throws IOException {
    // Closing only flushes any remaining partial line; the writer stays usable afterwards.
    flush();
  }

}
