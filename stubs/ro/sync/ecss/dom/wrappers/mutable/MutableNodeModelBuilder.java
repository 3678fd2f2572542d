/*
 * Stand-in for the host editor's API: builds a document open in the editor and makes it the
 * context item of a query.
 */
package ro.sync.ecss.dom.wrappers.mutable;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trans.XPathException;

public class MutableNodeModelBuilder {
  public static void initializeQueryContext(AuthorSource source, Configuration config,
      DynamicQueryContext context) throws XPathException {
    context.setContextItem(config.buildDocumentTree(source).getRootNode());
  }
}
