/*
 * Stand-in for the host editor's API: null-safe equality.
 */
package ro.sync.basic.util;

import java.util.Objects;

public class Equaler {
  public static boolean verifyEquals(Object first, Object second) {
    return Objects.equals(first, second);
  }
}
