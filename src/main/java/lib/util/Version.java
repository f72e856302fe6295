/*
 * Parses dotted numeric version strings into int parts and orders them part by part; equals and
 * hashCode agree with that order.
 */
package lib.util;

import java.util.Arrays;
import java.util.StringTokenizer;

public class Version implements Comparable {
  private final int[] parts;
  
  public Version(String value) {
    // Keeps only the leading run of digits and dots, so " 17.0.2+8 " becomes "17.0.2"; empty parts
    // between dots are skipped.
    value = value.trim();
    
    final int end = value.length();
    for (int i=0; i < end; ++i) {
      char ch = value.charAt(i);
      if (!Character.isDigit(ch) && ch != '.') {
        value = value.substring(0, i);
        break;
      }
    }
    
    StringTokenizer st = new StringTokenizer(value, ".");
    parts = new int[st.countTokens()];

    for (int i=0; i < parts.length; ++i) {
      // A part too large for int makes parseInt throw NumberFormatException.
      parts[i] = Integer.parseInt(st.nextToken().trim());
    }
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(parts[0]);
    for (int i=1; i < parts.length; ++i) {
      sb.append('.').append(parts[i]);
    }
    return sb.toString();
  }
  
  @Override
  public int compareTo(Object o) {
    // Accepts a Version or a String to parse; any other type throws ClassCastException.
    Version v = o instanceof Version ? (Version)o : new Version((String)o);

    int result = 0;
    final int length = Math.min(parts.length, v.parts.length);

    for (int i=0; i < length && result == 0; ++i) {
      result = Integer.compare(parts[i], v.parts[i]);
    }

    // If the common prefix is equal, the version with more parts is larger, so 1.2 < 1.2.0 and the
    // two are not equal.
    return (result == 0) ? (parts.length - v.parts.length) : result;
  }
  
  public static int compareVersions(String v1, String v2) {
    return new Version(v1).compareTo(new Version(v2));
  }
  
  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo(o) == 0;
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }
}
