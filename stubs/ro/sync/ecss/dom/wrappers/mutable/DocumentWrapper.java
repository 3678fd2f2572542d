/*
 * Stand-in for the host editor's API: a document node held by the editor.
 */
package ro.sync.ecss.dom.wrappers.mutable;

import net.sf.saxon.om.NodeInfo;

public interface DocumentWrapper extends NodeInfo {
}
