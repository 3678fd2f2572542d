/*
 * Stand-in for the host editor's API: the editor's catalog-aware SAX parser. Here it is the JDK's
 * namespace-aware SAX parser, which honours the JDK's catalog setting javax.xml.catalog.files.
 */
package ro.sync.xml.parser;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class CatalogEnabledXMLReader extends XMLFilterImpl {
  public CatalogEnabledXMLReader() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    try {
      setParent(factory.newSAXParser().getXMLReader());
    } catch (ParserConfigurationException | SAXException e) {
      throw new IllegalStateException(e);
    }
  }
}
