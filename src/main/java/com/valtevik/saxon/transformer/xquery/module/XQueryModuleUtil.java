package com.valtevik.saxon.transformer.xquery.module;

/**
 * Utility for detecting XQuery modules.
 */
public class XQueryModuleUtil {

  /**
   * Constructor.
   */
  private XQueryModuleUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Tries to detect if the content is XQuery module. 
   * 
   * @param content A string with data.
   * 
   * @return <code>true</code> if is detected as XQuery module.
   */
  public static boolean detectXQueryModule(final String content) {
    boolean isXQueryModule = false;
    
    final String moduleDeclaration = "module namespace";
    
    if (content == null) {
      return false;
    }
    
    int contentLength = content.length();
    int indexToStart = 0;
    int index = -1;
    
    while (indexToStart < contentLength) {
      // Search for "module namespace"
      index = content.indexOf(moduleDeclaration, indexToStart);
      if (index != -1) {
        // Eliminate false positive: "import module namespace"
        if (index >= "import ".length()
            && "import".equals(content.substring(index - "import ".length(), index - 1))) {
          // Continue after this occurrence so a later real declaration can still be found; the
          // loop ends when no further match exists.
          indexToStart = index + moduleDeclaration.length();
        } else {
          // The first occurrence not preceded by "import" decides the result, even when it lies
          // inside a comment or string.
          isXQueryModule = true;
          break;
        }
      } else {
        isXQueryModule = false;
        break;
      }
    }
    
    return isXQueryModule;
  }
}
