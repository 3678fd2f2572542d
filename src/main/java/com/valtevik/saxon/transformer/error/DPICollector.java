package com.valtevik.saxon.transformer.error;

import java.util.List;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Collects the problems found as document positioned entries.
 */
public interface DPICollector {

  /**
   * @return The collected entries.
   */
  List<DocumentPositionedInfo> getDPIErrorList();
}
