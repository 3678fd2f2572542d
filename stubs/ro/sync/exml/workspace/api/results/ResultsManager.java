/*
 * Stand-in for the host editor's API: the editor's Results view.
 */
package ro.sync.exml.workspace.api.results;

import ro.sync.document.DocumentPositionedInfo;

public interface ResultsManager {
  enum ResultType {
    PROBLEM
  }

  void addResult(String tabKey, DocumentPositionedInfo result, ResultType type, boolean append,
      boolean focus);
}
