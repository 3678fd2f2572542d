/*
 * Stand-in for the host editor's API: URL helpers.
 */
package ro.sync.basic.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class URLUtil {
  public static File getCanonicalFileFromFileUrl(URL url) {
    try {
      return "file".equals(url.getProtocol()) ? new File(url.toURI()).getCanonicalFile() : null;
    } catch (URISyntaxException | IOException | IllegalArgumentException e) {
      return null;
    }
  }
}
