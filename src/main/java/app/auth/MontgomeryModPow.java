package app.auth;

/**
 * Montgomery modular exponentiation.
 *
 * Uses Montgomery form for modular multiplication and 4/5-bit
 * sliding window exponentiation.
 */
public class MontgomeryModPow {

	int[] difference = new int[66];
	int[] workBuffer = new int[66];
	int[] inverse = new int[131];
	int[] remainder = new int[66];

	public static int byteLength(int[] words, int len) {
		int i;
		for (i = len; i > 0 && words[i - 1] == 0; i--)
			;
		if (i == 0) return 0;

		int bits;
		if ((words[i - 1] & 0xFF000000) != 0)
			bits = (i << 2);
		else if ((words[i - 1] & 0xFF0000) != 0)
			bits = (i << 2) - 1;
		else if ((words[i - 1] & 0xFF00) != 0)
			bits = (i << 2) - 2;
		else
			bits = (i << 2) - 3;

		return bits;
	}

	public int divideStep(int quotient, int accumulator, int dividend, int divisor) {
		int carry = 0;
		long divLong = 0xFFFFFFFFL & divisor;

		if ((accumulator & 0x80000000) != 0) carry = 1;

		for (int i = 1; i <= 32; i++) {
			accumulator <<= 1;
			accumulator ^= (dividend >>> (32 - i)) & 0x01;
			quotient <<= 1;

			if (carry != 0) {
				quotient ^= 1;
				accumulator -= divisor;
				carry = 0;
			}

			if ((accumulator & 0x80000000) != 0) {
				long accLong = 0xFFFFFFFFL & accumulator;
				if (accLong >= divLong) {
					quotient ^= 1;
					accumulator -= divisor;
				} else {
					carry = 1;
				}
			}
		}

		return quotient;
	}

	public int compareMagnitude(int[] n, int len1, int[] d, int len2) {
		if (len1 > len2) return 1;
		if (len1 < len2) return -1;
		for (int k = len1 - 1; k >= 0; k--) {
			if ((0xFFFFFFFFL & n[k]) > (0xFFFFFFFFL & d[k]))
				return 1;
			if ((0xFFFFFFFFL & n[k]) < (0xFFFFFFFFL & d[k]))
				return -1;
		}
		return 0;
	}

	// ====================================================================
	// Montgomery reduction and multiplication
	// ====================================================================

	/**
	 * Montgomery multiply with interleaved reduction: a * b * R^-1 mod modulus.
	 */
	public int[] montgomeryMultiply(int[] a, int[] b, int[] modulus, int n0Prime, int modLen) {
		int num = modLen + 1;
		int[] t = new int[num];

		int i;
		for (i = 0; i < a.length; i++) {
			long prod = (0xFFFFFFFFL & a[i]) * (0xFFFFFFFFL & b[0]) + (0xFFFFFFFFL & t[0]);
			long mVal = n0Prime * prod & 0xFFFFFFFFL;
			long carryLong = (((0xFFFFFFFFL & modulus[0]) * mVal + (0xFFFFFFFFL & prod)) >>> 32) + (prod >>> 32);

			int j;
			for (j = 1; j < b.length; j++) {
				long sumVal = (0xFFFFFFFFL & a[i]) * (0xFFFFFFFFL & b[j]) + (0xFFFFFFFFL & t[j]);
				long reduced = carryLong + ((0xFFFFFFFFL & modulus[j]) * mVal + (0xFFFFFFFFL & sumVal));
				t[j - 1] = (int) (0xFFFFFFFFL & reduced);
				carryLong = (reduced >>> 32) + (sumVal >>> 32);
			}

			for (; j < modLen; j++) {
				long reduced = carryLong + ((0xFFFFFFFFL & modulus[j]) * mVal + (0xFFFFFFFFL & t[j]));
				t[j - 1] = (int) (0xFFFFFFFFL & reduced);
				carryLong = reduced >>> 32;
			}

			long top = carryLong + (0xFFFFFFFFL & t[j]);
			t[j - 1] = (int) (0xFFFFFFFFL & top);
			t[j] = (int) (0xFFFFFFFFL & (top >>> 32));
		}

		// Continue reduction for remaining iterations
		for (; i < modLen; i++) {
			int t0 = t[0];
			long mVal = (long) t0 * n0Prime & 0xFFFFFFFFL;
			long carryLong = ((0xFFFFFFFFL & modulus[0]) * mVal + (0xFFFFFFFFL & t0)) >>> 32;

			int j;
			for (j = 1; j < modLen; j++) {
				long sum = carryLong + ((0xFFFFFFFFL & modulus[j]) * mVal + (0xFFFFFFFFL & t[j]));
				t[j - 1] = (int) sum;
				carryLong = sum >>> 32;
			}

			long sum = carryLong + (0xFFFFFFFFL & t[j]);
			t[j - 1] = (int) sum;
			t[j] = (int) (sum >>> 32);
		}

		// Conditional final subtraction
		while (t[num - 1] == 0 && num > 1) num--;

		int[] result;
		if (compareMagnitude(t, num, modulus, modLen) >= 0) {
			result = new int[subtractModulus(t, num, modulus, modLen)];
			System.arraycopy(difference, 0, result, 0, result.length);
		} else {
			result = new int[num];
			System.arraycopy(t, 0, result, 0, result.length);
		}
		return result;
	}

	/**
	 * Compute -n^(-1) mod 2^32 for Montgomery reduction.
	 * Also divides R^2 by the modulus, leaving R^2 mod N in remainder.
	 */
	public int computeInverse(int[] modulus, int numWords) {
		int[] rSquared = new int[131];
		int n0 = modulus[0];
		// Bitwise inverse of n0 mod 2^32
		int inv = 1;
		int t2 = 2;
		for (int bit = 2; bit <= 32; bit++) {
			long mask = (long) (-1 >>> (32 - bit));
			long prod = n0 * inv & 0xFFFFFFFFL;
			if ((prod & mask) >= (0xFFFFFFFFL & t2))
				inv = inv + t2;
			t2 <<= 1;
		}

		// The twos complement is used for negating the inverse
		inv = ~inv + 1;

		int rSquaredLen = numWords << 1;
		for (int i = 0; i < rSquaredLen; i++) rSquared[i] = 0;
		rSquared[rSquaredLen] = 1;  // R^2 = 1 << (rSquaredLen * 32)

		int[] quotient = divide(rSquared, rSquaredLen + 1, modulus, numWords);
		System.arraycopy(quotient, 0, this.inverse, 0,
				quotient.length < this.inverse.length ? quotient.length : this.inverse.length);
		return inv;
	}

	/**
	 * Multi-precision division: returns the quotient, the remainder is stored in this.remainder.
	 */
	public int[] divide(int[] numerator, int numeratorLen, int[] divisor, int divisorLen) {
		int[] normDivisor = new int[66];
		int[] shiftedDivisor = new int[131];
		int[] quotient = new int[numeratorLen << 2];
		int[] tempBuf = new int[3];
		System.arraycopy(divisor, 0, normDivisor, 0, divisorLen);

		// Drop leading zero words of the divisor
		while (normDivisor[divisorLen - 1] == 0) divisorLen--;
		int top = divisorLen - 1;

		// Shift divisor left so high bit is set
		int shiftBits = 0;
		while ((normDivisor[top] & 0x80000000) == 0) {
			for (int j = top; j >= 0; j--) {
				if ((normDivisor[j] & 0x80000000) != 0)
					normDivisor[j + 1] ^= 1;
				normDivisor[j] <<= 1;
			}
			shiftBits++;
		}

		// Shift dividend by the same amount
		if (shiftBits > 0) {
			numerator[numeratorLen] = 0;
			for (int j = numeratorLen - 1; j >= 0; j--) {
				numerator[j + 1] ^= numerator[j] >> (32 - shiftBits);
				numerator[j] <<= shiftBits;
			}
			numeratorLen++;
		}

		while (numerator[numeratorLen - 1] == 0) numeratorLen--;

		if (numeratorLen >= divisorLen) {
			for (int i = 0; i < divisorLen; i++)
				shiftedDivisor[i + numeratorLen - divisorLen] = normDivisor[i];
		}

		int[] numBuf = new int[3];
		for (int j2 = numeratorLen - 1; j2 >= divisorLen; j2--) {
			int numTop = numerator[j2];
			int divTop = normDivisor[top];
			if (numTop == divTop) {
				quotient[j2 - divisorLen] = -1;
			} else {
				int qIdx = j2 - divisorLen;
				quotient[qIdx] = divideStep(quotient[qIdx], numTop, numerator[j2 - 1], divTop);
			}

			// Refine quotient by multiplying and comparing
			int qIdx = j2 - divisorLen;
			int second = divisorLen - 2;
			long prod = (0xFFFFFFFFL & quotient[qIdx]) * (0xFFFFFFFFL & normDivisor[second]);
			tempBuf[0] = (int) (0xFFFFFFFFL & prod);
			long prod2 = (prod >>> 32) + (0xFFFFFFFFL & quotient[qIdx]) * (0xFFFFFFFFL & normDivisor[top]);
			tempBuf[1] = (int) (0xFFFFFFFFL & prod2);
			tempBuf[2] = (int) (prod2 >>> 32);

			System.arraycopy(numerator, j2 - 2, numBuf, 0, 3);
			while (compareMagnitude(tempBuf, 3, numBuf, 3) > 0) {
				long prod3 = (0xFFFFFFFFL & --quotient[qIdx]) * (0xFFFFFFFFL & normDivisor[second]);
				tempBuf[0] = (int) (0xFFFFFFFFL & prod3);
				long prod4 = (prod3 >>> 32) + (0xFFFFFFFFL & quotient[qIdx]) * (0xFFFFFFFFL & normDivisor[top]);
				tempBuf[1] = (int) (0xFFFFFFFFL & prod4);
				tempBuf[2] = (int) (prod4 >>> 32);
			}

			shiftedDivisor[qIdx] = 0;

			// Multiply divisor by the quotient digit
			for (int bi = 0; bi < divisorLen; bi++) {
				long product = (0xFFFFFFFFL & quotient[qIdx]) * (0xFFFFFFFFL & normDivisor[bi]);
				int idx = bi + j2 - divisorLen;
				long sum = product + (0xFFFFFFFFL & shiftedDivisor[idx]);
				shiftedDivisor[idx] = (int) (0xFFFFFFFFL & sum);
				shiftedDivisor[idx + 1] = (int) (sum >>> 32);
			}

			// Subtract the product from the numerator
			long borrow = 1L;
			for (int i = 0; i <= j2; i++) {
				long diff = borrow + ((0xFFFFFFFFL & ~shiftedDivisor[i]) + (0xFFFFFFFFL & numerator[i]));
				numerator[i] = (int) (0xFFFFFFFFL & diff);
				borrow = diff >>> 32;
			}

			// Add divisor back if the quotient digit was one too large
			if (borrow == 0L) {
				for (int i = 0; i < divisorLen; i++) {
					shiftedDivisor[i + j2 - divisorLen] = normDivisor[i];
				}

				for (int i = 0; i <= j2; i++) {
					long sum = borrow + ((0xFFFFFFFFL & shiftedDivisor[i]) + (0xFFFFFFFFL & numerator[i]));
					numerator[i] = (int) (0xFFFFFFFFL & sum);
					borrow = sum >>> 32;
				}
				quotient[qIdx]--;
			}
		}

		// Store remainder
		System.arraycopy(numerator, 0, this.remainder, 0, divisorLen);

		// Shift remainder back
		if (shiftBits != 0) {
			this.remainder[0] >>>= shiftBits;
			for (int i = 1; i < divisorLen; i++) {
				this.remainder[i - 1] ^= this.remainder[i] << (32 - shiftBits);
				this.remainder[i] >>>= shiftBits;
			}
		}

		return quotient;
	}

	// ====================================================================
	// Montgomery modular exponentiation with 4/5-bit sliding window
	// ====================================================================

	/**
	 * Montgomery modulo power using 4 or 5 bit sliding window.
	 *
	 * @param base    the base
	 * @param baseLen the length of base
	 * @param exp     the exponent
	 * @param expLen  the length of exp
	 * @param modulus the modulus
	 * @param modLen  the length of modulus
	 * @return base^exp mod modulus
	 */
	public int[] modPow(int[] base, int baseLen, int[] exp, int expLen, int modulus[], int modLen) {
		final int MAX_WINDOW_BITS = 4;
		int[] tableSizes = {2, 4, 8, 16, 32, 64};

		int[][] powers = new int[64][];

		// Expand the exponent into one byte per bit
		byte[] expBits = new byte[expLen * 32];
		int numOnes = 0;
		for (int i = expLen - 1; i >= 0; i--)
			for (int j = 31; j >= 0; j--)
				if ((exp[i] & (1 << j)) != 0) {
					expBits[(i * 32) + j] = 1;
					numOnes++;
				}

		// Find the highest 1 bit in exponent
		int j = exp.length * 32 - 1;
		while (expBits[j] == 0 && j > 0) j--;

		// Choose window bits
		int windowBits = numOnes > 100 ? MAX_WINDOW_BITS + 1 : MAX_WINDOW_BITS;

		int nBits = computeInverse(modulus, modLen);

		// R^2 mod N without leading zero words
		int resLen = remainder.length;
		while ((remainder[resLen - 1] == 0) && resLen > 1) resLen--;
		int[] rSquaredModN = new int[resLen];
		System.arraycopy(remainder, 0, rSquaredModN, 0, resLen);

		// Make base Montgomery: x*R mod N
		if (compareMagnitude(base, base.length, modulus, modulus.length) > 0) {
			// base > modulus: reduce first, then do full Montgomery mult
			int[] reduced = montgomeryReduce(base, modulus, nBits, modLen);
			powers[0] = montgomeryMultiply(reduced, rSquaredModN, modulus, nBits, modLen);
			powers[0] = montgomeryMultiply(powers[0], rSquaredModN, modulus, nBits, modLen);
		} else {
			powers[0] = montgomeryMultiply(base, rSquaredModN, modulus, nBits, modLen);
		}

		// Square of the base in Montgomery form
		int[] mont = montgomerySquare(powers[0], modulus, nBits, modLen);
		// R mod N, the Montgomery form of 1
		int[] res = montgomeryReduce(remainder, modulus, nBits, modLen);

		// Odd powers of the base for the window lookup
		for (int i = 1; i < tableSizes[windowBits - 2]; i++) {
			powers[i] = montgomeryMultiply(powers[i - 1], mont, modulus, nBits, modLen);
		}

		// Sliding window loop
		while (j >= 0) {
			if (expBits[j] == 0) {
				j--;
				res = montgomerySquare(res, modulus, nBits, modLen);
				continue;
			}

			// Extract window bits
			int k = 1;
			byte mask = 1;
			for (; k < windowBits; k++) {
				if (j - k < 0) break;

				mask = (byte) ((byte) (mask << 1) ^ expBits[j - k]);
			}

			while ((mask & 0x01) == 0) {
				mask >>>= 1;
				k--;
			}

			// Square k times
			for (int i = 0; i < k; i++) {
				res = montgomerySquare(res, modulus, nBits, modLen);
			}

			// Multiply by the powers lookup table
			res = montgomeryMultiply(res, powers[mask >>> 1], modulus, nBits, modLen);
			j -= k;
		}

		return montgomeryReduce(res, modulus, nBits, modLen);
	}

	/**
	 * Montgomery reduction using interleaved reduction.
	 */
	public int[] montgomeryReduce(int[] t, int[] modulus, int n0Prime, int numWords) {
		int n = numWords;
		int[] m = new int[n * 2 + 1];
		System.arraycopy(t, 0, m, 0, t.length < 2 * n ? t.length : 2 * n);

		long mi, mj, carry;

		for (int i = 0; i < n; i++) {
			carry = 0;
			mi = (m[i] * n0Prime) & 0xFFFFFFFFL;

			int j;
			for (j = 0; j < n; j++) {
				mj = modulus[j] & 0xFFFFFFFFL;
				carry += (m[i + j] & 0xFFFFFFFFL) + mj * (mi & 0xFFFFFFFFL);
				m[i + j] = (int) (carry & 0xFFFFFFFFL);
				carry = carry >>> 32;
			}

			while (carry != 0) {
				carry += (m[i + j] & 0xFFFFFFFFL);
				m[i + j] = (int) (carry & 0xFFFFFFFFL);
				carry = carry >>> 32;
				j++;
			}
		}

		int[] result = new int[n + 1];
		System.arraycopy(m, n, result, 0, n + 1);
		System.arraycopy(result, 0, m, 0, n + 1);

		if (m[n] != 0 || compareMagnitude(m, n, modulus, n) >= 0) {
			carry = 1;
			for (int i = 0; i < n; i++) {
				carry = carry + ((m[i] & 0xFFFFFFFFL) + ((~modulus[i]) & 0xFFFFFFFFL));
				m[i] = (int) (carry & 0xFFFFFFFFL);
				carry = carry >>> 32;
			}
		}

		int[] resultArr = new int[n];
		System.arraycopy(m, 0, resultArr, 0, n);
		return resultArr;
	}

	/**
	 * Multi-precision subtract: x - y, stores result in difference.
	 */
	public int subtractModulus(int[] minuend, int minuendLen, int[] subtrahend, int subLen) {
		int comparison = compareMagnitude(minuend, minuendLen, subtrahend, subLen);
		long borrow;

		if (comparison == 1) {
			borrow = 1;
			int i;
			for (i = 0; i < subLen; i++) {
				borrow = borrow + ((0xFFFFFFFFL & minuend[i])
				         + ((~subtrahend[i]) & 0xFFFFFFFFL));
				difference[i] = (int) (borrow & 0xFFFFFFFFL);
				borrow = borrow >>> 32;
			}
			for (; i < minuendLen; i++) {
				difference[i] = (int) (borrow != 0 ? minuend[i]
				                : (int) (0xFFFFFFFFL & minuend[i] - 1));
				borrow = borrow == 0 ? (minuend[i] == 0 ? 0 : 1) : 1;
			}
			difference[i] = 0;
			while (difference[minuendLen - 1] == 0 && minuendLen > 1)
				minuendLen--;
			return minuendLen;
		} else if (comparison == 0) {
			difference[0] = 0;
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Montgomery square: a * a * R^-1 mod N.
	 */
	public int[] montgomerySquare(int[] a, int[] modulus, int nBits, int n) {
		return montgomeryMultiply(a, a, modulus, nBits, n);
	}
}
