/*
 * Stand-in for the host editor's API: a transformation parameter name, plain or in Clark
 * notation ({namespace}local).
 */
package ro.sync.exml.editor.xmleditor.transform;

import java.util.Objects;

public class ParamDescriptor {
  private final String namespace;
  private final String localName;

  public ParamDescriptor(String name) {
    int end = name.startsWith("{") ? name.indexOf('}') : -1;
    this.namespace = end > 0 ? name.substring(1, end) : "";
    this.localName = name.substring(end + 1);
  }

  public String getPrefix() {
    return "";
  }

  public String getNamespace() {
    return namespace;
  }

  public String getLocalName() {
    return localName;
  }

  @Override
  public String toString() {
    return namespace.isEmpty() ? localName : "{" + namespace + "}" + localName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ParamDescriptor && namespace.equals(((ParamDescriptor) o).namespace)
        && localName.equals(((ParamDescriptor) o).localName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespace, localName);
  }
}
