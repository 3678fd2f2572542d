package com.valtevik.saxon.transformer.xquery.error;

import net.sf.saxon.s9api.Location;

/**
 * A simple location class.
 *
 */
public class XQLocation implements Location {
  
  /**
   * The system ID.
   */
  private final String sysId;
  
  /**
   * The line number.
   */
  private final int line;
  
  /**
   * The column number.
   */
  private final int column;

  /**
   * Constructor.
   * 
   * @param sysId The system ID.
   * @param line The line number.
   * @param column The column number.
   */
  public XQLocation(String sysId, int line, int column) {
    this.sysId = sysId;
    this.line = line;
    this.column = column;
  }

  /**
   * @return The public ID.(public Id is always null).
   */
  @Override
  public String getPublicId() {
    return null;
  }

  /**
   * @return The system ID.
   */
  @Override
  public String getSystemId() {
    return sysId;
  }

  /**
   * @return The line number.
   */
  @Override
  public int getLineNumber() {
    return line;
  }

  /**
   * @return The column number.
   */
  @Override
  public int getColumnNumber() {
    return column;
  }
  
  /**
   * Return an object that holds all the information in this Location.
   *
   * @return this location, as it is immutable.
   */
  public Location saveLocation() {
    // Returning this is valid only because every field is final.
    return this;
  }
}
