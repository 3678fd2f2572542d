/*
 * Stand-in for the host editor's API: the source of a document open in the editor.
 */
package ro.sync.ecss.dom.wrappers.mutable;

import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

public class AuthorSource extends SAXSource {
  public AuthorSource(InputSource document) {
    super(document);
  }
}
