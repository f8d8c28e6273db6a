/*
 * Static helpers that map a number to its digit character and compare byte arrays element by
 * element.
 */
package app.auth;

public abstract class ByteUtils {
	public static char digitFor(int digit, int radix) {
		if ((digit < radix) && (digit >= 0) && (radix >= 2) && (radix <= 36)) {
			// Digits 0-9 map to '0'-'9' and digits 10-35 to lowercase letters, so 11 + 87 gives
			// 'b'; invalid input returns '\0'.
			return (char) (digit < 10 ? digit + 48 : digit + 87);
		}
		return '\0';
	}

	public static boolean bytesEqual(byte[] first, byte[] second) {
		int length = first.length;

		if (length != second.length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (first[i] != second[i]) {
				return false;
			}

		}
		return true;
	}
}
