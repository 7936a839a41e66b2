package com.belrilor.mdp.security;

/**
 * The key is held as four big-endian 32-bit words, and each block is two words. This is why the
 * byte methods need lengths in multiples of 8.
 */
public final class TEAV {
	private int k[];

	/**
	 * TEAV -- Tiny Encryption Algorithm "Variable length".
	 * TEAV is a variant on the original Tiny Encryption Algorithm.
	 * TEAV differs from the original in its absence of the fixed-size data block:
	 * the key size stays at 16 bytes while the data length handled by
	 * the algorithm can be any multiple of 8 bytes, with arbitrary
	 * padding and/or truncation of data supported externally.
	 */
	public TEAV(byte key[]) {
		int keyLen = key.length;
		// Only a 16-byte key is accepted. A null key throws NullPointerException at key.length.
		if (keyLen != 16)
			throw new IllegalArgumentException("Key is not 16 bytes");
		k = new int[4];
		for (int i = 0, n = 0; i < keyLen; i += 4, n++)
			k[n] = (key[i] << 24) | ((key[i + 1] & 0xFF) << 16) | ((key[i + 2] & 0xFF) << 8) | (key[i + 3] & 0xFF);
	}

	/**
	 * decipher -- given a integer array of length 2 (64 bits), the decipher method
	 * undoes the scrambling of this using this instance of TEAV. Operates on data in
	 * two 32-bit integers.
	 */
	public void decipher(int[] y) {
		int y0 = y[0];
		int y1 = y[1];
		// This is 32 * delta truncated to 32 bits (0x13C6EF3720 keeps 0xC6EF3720), so decipher
		// steps back through the same sums that encipher produced.
		int sum = 0xc6ef3720;
		int delta = 0x9e3779b9;
		int rounds = 32;
		while (rounds-- > 0) {
			// By Java precedence this reads ((shifts) + y0) ^ (k + sum), and sum >>> 11 & 3 is
			// (sum >>> 11) & 3. Each step must mirror encipher exactly, in reverse order.
			y1 -= ((y0 << 4) ^ (y0 >>> 5)) + y0 ^ k[sum >>> 11 & 3] + sum;
			sum -= delta;
			y0 -= ((y1 << 4) ^ (y1 >>> 5)) + y1 ^ k[sum & 3] + sum;
		}
		y[0] = y0;
		y[1] = y1;
	}

	/**
	 * encipher -- given an integer array of length 2 (64 bits), the encipher
	 * method scrambles the particular data using this instance of TEAV. Operates
	 * on data in two 32-bit integers.
	 */
	public void encipher(int[] v) {
		int v0 = v[0];
		int v1 = v[1];
		int sum = 0;
		int delta = 0x9e3779b9;
		int rounds = 32;
		while (rounds-- > 0) {
			v0 += ((v1 << 4) ^ (v1 >>> 5)) + v1 ^ k[sum & 3] + sum;
			sum += delta;
			v1 += ((v0 << 4) ^ (v0 >>> 5)) + v0 ^ k[sum >>> 11 & 3] + sum;
		}
		v[0] = v0;
		v[1] = v1;
	}

	/**
	 * decode -- as in the decipher method above, but operating on arrays of bytes.
	 * The byte array being passed in is unscrambled using this instance of TEAV.
	 */
	public byte[] decode(byte[] b) {
		return decode(b, 0, b.length);
	}

	/**
	 * decode -- as in the decipher method above, but operating on arrays of bytes.
	 * The byte array being passed in is unscrambled using this instance of TEAV.
	 */
	public byte[] decode(byte[] in, int start, int length) {
		// start + length must lie within in. The output is indexed from 0, so it holds only the
		// decoded range. A length of 0 returns an empty array.
		if (length % 8 != 0)
			throw new RuntimeException("Input data length must be a multiple of 8 bytes");
		byte out[] = new byte[length];
		int v[] = new int[2];
		int i, j;
		for (i = 0; i < length; i += 8) {
			j = i + start;
			v[0] = (in[j] << 24) | ((in[j + 1] & 0xFF) << 16)
				| ((in[j + 2] & 0xFF) << 8) | (in[j + 3] & 0xFF);
			v[1] = (in[j + 4] << 24) | ((in[j + 5] & 0xFF) << 16)
				| ((in[j + 6] & 0xFF) << 8) | (in[j + 7] & 0xFF);
			decipher(v);
			// The casts keep the low 8 bits, so >> and >>> give the same bytes here.
			out[i] = (byte)(v[0] >> 24);
			out[i + 1] = (byte)(v[0] >> 16);
			out[i + 2] = (byte)(v[0] >> 8);
			out[i + 3] = (byte)v[0];
			out[i + 4] = (byte)(v[1] >> 24);
			out[i + 5] = (byte)(v[1] >> 16);
			out[i + 6] = (byte)(v[1] >> 8);
			out[i + 7] = (byte)v[1];
		}
		return out;
	}

	/**
	 * encode -- as in encipher method above, but operating on arrays of bytes.
	 * The byte array being passed in is scrambled using this instance of TEAV.
	 */
	public byte[] encode(byte in[]) {
		return encode(in, 0, in.length);
	}

	/**
	 * encode -- as in encipher method above, but operating on arrays of bytes.
	 * The byte array being passed in is scrambled using this instance of TEAV.
	 */
	public byte[] encode(byte in[], int start, int length) {
		// Uses the same byte layout as decode, so decode with the same key returns the original
		// input.
		if (length % 8 != 0)
			throw new RuntimeException("Input data length must be a multiple of 8 bytes");
		byte out[] = new byte[length];
		int v[] = new int[2];
		int i, j;
		for (i = 0; i < length; i += 8) {
			j = i + start;
			v[0] = (in[j] << 24) | ((in[j + 1] & 0xFF) << 16)
				| ((in[j + 2] & 0xFF) << 8) | (in[j + 3] & 0xFF);
			v[1] = (in[j + 4] << 24) | ((in[j + 5] & 0xFF) << 16)
				| ((in[j + 6] & 0xFF) << 8) | (in[j + 7] & 0xFF);
			encipher(v);
			out[i] = (byte)(v[0] >> 24);
			out[i + 1] = (byte)(v[0] >> 16);
			out[i + 2] = (byte)(v[0] >> 8);
			out[i + 3] = (byte)v[0];
			out[i + 4] = (byte)(v[1] >> 24);
			out[i + 5] = (byte)(v[1] >> 16);
			out[i + 6] = (byte)(v[1] >> 8);
			out[i + 7] = (byte)v[1];
		}
		return out;
	}
}
