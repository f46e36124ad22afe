/*
 * Tells whether a plain decimal sequence string is above the current one, comparing length first,
 * then digits.
 */
package tr.com.lorbenor.app;

final class StampSequence {
  static boolean isNew(String current, String next) {
    return next != null && next.matches("0|[1-9][0-9]{0,18}") &&
      (next.length() > current.length() ||
       (next.length() == current.length() && next.compareTo(current) > 0));
  }
}
