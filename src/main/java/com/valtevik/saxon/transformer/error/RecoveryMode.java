package com.valtevik.saxon.transformer.error;

/**
 * Tells how errors are recovered from.
 */
public interface RecoveryMode {

  /**
   * @return <code>true</code> if errors are recovered from silently, dropping the warnings.
   */
  boolean isSilent();
}
