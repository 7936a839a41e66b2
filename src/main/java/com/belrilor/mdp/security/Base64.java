package com.belrilor.mdp.security;

import java.io.ByteArrayOutputStream;

/**
 * Base64 is an implementation of the MIME Base64 encoding scheme that can be
 * used to translate to and from bytes and Strings.
 */
public class Base64
{
	/**
	 * encoding table
	 */
	private static char b64_encode_table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * decoding table - indexed by the character minus '+'; each entry holds the 6 bit value plus 0x3e,
	 * entries below 0x3e mark characters that are not part of the encoding
	 */
	private static char b64_decode_table[] = "|$$$}rstuvwxyz{$$$$$$$>?@ABCDEFGHIJKLMNOPQRSTUVW$$$$$$XYZ[\\]^_`abcdefghijklmnopq".toCharArray();

	/**
	 * value used to fill the end of the buffer
	 */
	private static char b64_end = '=';

	/**
	 * converts a block of three bytes into a block of 4 characters
	 */
	private static void encodeblock(byte in[], char out[], int remaining)
	{
		// Only the array sizes are checked; remaining decides how many characters are real and how
		// many become padding.
		if (in.length > 3 || out.length < 4)
		{
			throw new IllegalArgumentException();
		}

		// The mask keeps the sign extension of a negative byte out of the 6-bit index.
		out[0] = b64_encode_table[(in[0] >> 2) & 0x3f];
		out[1] = b64_encode_table[((in[0] & 0x3) << 4) | (((in[1] & 0xf0) >> 4) & 0xf)];
		// With one input byte left, two characters are real and two are '=' padding; with two
		// left, only the last is padding.
		if (remaining > 1)
		{
			out[2] = b64_encode_table[((in[1] & 0xf) << 2) | ((((in[2] & 0xc0) >> 6)) & 0x3)];
		}
		else
		{
			out[2] = b64_end;
		}

		if (remaining > 2)
		{
			out[3] = b64_encode_table[in[2] & 0x3f];
		}
		else
		{
			out[3] = b64_end;
		}
	}

	/**
	 * converts a block of 4 characters into a block of three bytes
	 */
	private static void decodeblock(char in[], byte out[])
	{
		// The inputs are 6-bit values, so the high bits shifted past 8 are dropped by the byte
		// cast.
		out[0] = (byte) ((in[0] << 2) | (in[1] >> 4));
		out[1] = (byte) ((in[1] << 4) | (in[2] >> 2));
		out[2] = (byte) (((in[2] << 6) & 0xc0) | in[3]);
	}

	public static String encode(byte b[])
	{
		// initialize arrays to encode
		byte in[] = new byte[3];
		char out[] = new char[4];

		// output string buffer
		StringBuffer asciiBuffer = new StringBuffer();

		// Every 3 input bytes become 4 characters, so 5 bytes give 8 characters, the last one '='.
		int bPos = 0;
		int bSize = b.length;
		while (bPos < bSize)
		{
			// This is taken before the block is filled and may exceed 3; only values 1 and 2
			// change the output.
			int remaining = bSize - bPos;

			// populate block to encode
			for (int i=0; i<3; i++)
			{
				// fill position with zero
				in[i] = 0;

				// if there are still bytes to read
				if (bPos < bSize)
				{
					// Missing bytes stay zero, so a partial block encodes its trailing bits as
					// zero.
					in[i] = b[bPos++];
				}
			}

			// encode block
			encodeblock(in,out,remaining);

			// append encoded string to ascii buffer
			for (int i=0; i<4; i++)
			{
				asciiBuffer.append(out[i]);
			}// end for(int i=0; i<4; i++)...
		}

		// return encoded string
		return asciiBuffer.toString();
	}// end encode(byte b[]);

	public static byte[] decode(String ascii)
	{
		// initialize arrays for reading and writing
		char in[] = new char[4];
		byte out[] = new byte[3];

		// initialize streams
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int aPos = 0;
		int aSize = ascii.length();
		while (aPos < aSize)
		{
			// populate block to decode
			int remaining = 0;
			for (int i=0; i<4; i++)
			{
				int val = 0;
				// Characters whose table entry is below 0x3e are skipped until a valid one is
				// found or the input ends.
				while (aPos < aSize && val < 0x3e)
				{
					// get next character
					char ch = ascii.charAt(aPos++);

					// filter to 7 bits
					val = ch & 0x7f;

					// look up characters inside the decode table, anything else is skipped
					if (val >= '+' && val <= 'z')
					{
						val = b64_decode_table[val - '+'];
					}
					else
					{
						val = 0;
					}// end else{...}
				}// end while(aPos < aSize && val < 0x3e)...

				// pad with a null character when no valid character was found
				if (val < 0x3e)
				{
					// A short final block is padded with zero values; only the real characters are
					// counted in remaining.
					in[i] = 0;
				}
				else
				{
					in[i] = (char)(val - 0x3e);
					// Counts the real characters, so n characters give n - 1 bytes: 4 give 3, 2
					// give 1.
					remaining++;
				}// end else{...}
			}// end for(int i=0; i<4; i++)...

			// decode block
			if (remaining > 0)
			{
				// decode next block into out buffer
				decodeblock(in,out);

				// write decoded bytes to buffer
				for (int i=0; i<(remaining - 1); i++)
				{
					// A lone trailing character has remaining 1, so it writes no byte.
					baos.write(out[i]);
				}// end for(int i=0; i<(remaining - 1); i++)...
			}// end if(remaining > 0)...
		}// end while(aPos < aSize)...

		// return byte array
		return baos.toByteArray();
	}

}// end class Base64...
