/*
 * Stand-in for the host editor's API: receives the xsl:message entries of a transformation.
 */
package ro.sync.exml.plugin.transform;

import ro.sync.document.DocumentPositionedInfo;

public interface XSLMessageListener {
  void message(DocumentPositionedInfo message);
}
