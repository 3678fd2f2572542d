/*
 * Resolves XQuery module locations through a supplied JAXP URIResolver before using Saxon's
 * standard module loading. getQuerySource asks the resolver first: a StreamSource is returned as
 * is, another Source is reopened from its system ID, and a null result falls back to the original
 * absolute URI.
 */
package com.valtevik.saxon.transformer.xquery.module;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.StandardModuleURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Handle XQuery modules with custom URI resolver.
 */
public class XQueryModuleURIResolver extends StandardModuleURIResolver {
  /**
   * XML resolver.
   */
  private URIResolver uriResolver;
  
  /**
   * Constructor.
   */
  public XQueryModuleURIResolver(URIResolver uriResolver) {
    super();
    this.uriResolver = uriResolver;
  }


  /**
   * @param absoluteURI
   * @see net.sf.saxon.lib.StandardModuleURIResolver#getQuerySource(java.net.URI)
   */
  @Override
  protected StreamSource getQuerySource(URI absoluteURI) throws XPathException {
    try {
      Source source = uriResolver.resolve(absoluteURI.toString(), null);
      if (source != null) {
        if (source instanceof StreamSource) {
          return (StreamSource) source;
        } else {
          // Other source kinds are reopened by the superclass from their system ID, so the
          // resolver's redirected location is kept.
          return super.getQuerySource(new URI(source.getSystemId()));
        }
      }
    } catch (TransformerException | URISyntaxException e) {
      // Resolver and URI parsing failures are wrapped so callers see them as a Saxon
      // XPathException.
      throw new XPathException(e);
    }
    return super.getQuerySource(absoluteURI);
  }
}
