/*
 * Stand-in for the host editor's API: the Saxon editions.
 */
package ro.sync.exml.plugin.transform;

public enum SaxonEdition {
  HE, PE, EE
}
