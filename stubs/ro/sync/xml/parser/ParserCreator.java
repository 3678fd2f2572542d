/*
 * Stand-in for the host editor's API: puts sources behind the editor's catalog-aware parser.
 */
package ro.sync.xml.parser;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

/**
 * Stream and reader-less SAX sources get the JDK-backed reader; other non-DOM sources give null.
 */
public class ParserCreator {
  public static Source createCatalogSource(Source source) {
    if (source instanceof StreamSource) {
      return new SAXSource(new CatalogEnabledXMLReader(), SAXSource.sourceToInputSource(source));
    }
    if (source instanceof SAXSource) {
      SAXSource saxSource = (SAXSource) source;
      if (saxSource.getXMLReader() == null) {
        saxSource.setXMLReader(new CatalogEnabledXMLReader());
      }
      return saxSource;
    }
    return source instanceof DOMSource ? source : null;
  }
}
