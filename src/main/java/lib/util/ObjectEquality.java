/*
 * Null-tolerant equality helpers, element by element for arrays, comparing BigDecimal values
 * numerically and byte arrays by content.
 */
package lib.util;

import java.math.BigDecimal;
import java.util.Arrays;

public class ObjectEquality {

	public static boolean isEqual(Object a, Object b) {
		if (a == b) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else if (a instanceof BigDecimal) {
			// compareTo ignores scale, so 1.0 and 1.00 count as equal, unlike equals.
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		} else if (a instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		} else {
			return a.equals(b);
		}
	}

	public static boolean isEqualArrays(Object[] a1, Object[] a2) {
		if (a1 == a2)
			return true;

		if (a1 == null || a2 == null || a1.length != a2.length)
			return false;

		// Arrays of equal length match only if every pair of elements does.
		for (int i = 0; i < a1.length; i++) {
			if (!isEqual(a1[i], a2[i]))
				return false;
		}
		return true;
	}
}
