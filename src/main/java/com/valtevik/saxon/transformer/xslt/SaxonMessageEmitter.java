package com.valtevik.saxon.transformer.xslt;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.serialize.MessageEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import ro.sync.basic.util.Equaler;

/**
 * Saxon emitter of messages that uses our custom Writer.
 * */
public class SaxonMessageEmitter extends MessageEmitter {
  /**
   * Custom Writer.
   */
  SaxonMessageWriter customWriter = SaxonMessageWriter.getInstance();
  /**
   * The values of the old location.
   */
  private Location oldLocation = null;

  /**
   * Constructor.
   * 
   */
  public SaxonMessageEmitter() {
    // Every emitter shares the one singleton writer, so messages from all emitters go to the same
    // listener.
    this.writer = customWriter;
  }

  /** 
   * @see net.sf.saxon.serialize.MessageEmitter#startElement(net.sf.saxon.om.NodeName, net.sf.saxon.type.SchemaType, net.sf.saxon.om.AttributeMap, net.sf.saxon.om.NamespaceMap, net.sf.saxon.s9api.Location, int)
   */
  @Override
  public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
      Location location, int properties) throws XPathException {
    // The location is recorded before the content is passed on, so a line flushed by this content
    // carries its location.
    updateLocation(location);
    super.startElement(elemName, type, attributes, namespaces, location, properties);
  }

  /** 
   * @see net.sf.saxon.serialize.MessageEmitter#characters(java.lang.CharSequence, net.sf.saxon.s9api.Location, int)
   */
  @Override
  public void characters(CharSequence chars,
          Location location,
          int properties) throws XPathException
  {
    updateLocation(location);
    super.characters(chars, location, properties);
  }

  /**
   * Update the location of the custom Writer.
   * 
   * @param location The new location.
   */
  private void updateLocation(Location location) {
    // The writer is updated only when the location changes, to avoid resetting it for every event.
    if (!Equaler.verifyEquals(oldLocation, location)){
      customWriter.setLocation(location);
      oldLocation = location;
    }
  }
}
