/*
 * Carries out the standard library calls of a script interpreter: arithmetic, float, string, date
 * and unit-conversion functions that work on typed stack slots. ScriptStdFuncCall picks a function
 * by library index and function index, records its argument count in argcP, and passes the
 * function's return code back. Each function reads its arguments from stack[sp] upward, with the
 * last argument at stack[sp] and earlier ones at higher indices, and writes one result into rs or
 * marks rs invalid. Many functions convert the argument slots in place with SlotTo* before
 * checking their types. The only shared state is one static random generator used by random and
 * seed.
 */
package com.belrilor.mdp.wml;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

// Slot types used here: 0 integer, 1 float, 2 boolean, 3 string, 4 invalid, 7 date.
class WmlsLib {

	/**
	 * One generator for the whole process, so seeding it changes the sequence every later random
	 * call sees.
	 */
	private static Random    randomGen  = new Random();

	// ======= Lang ========================================================
	// NOTE: In this function, we assume that stack has the current top slot
	// in it
	//
	private static int Lang_abs(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// The conversion changes the argument slot on the stack itself, not a copy.
		stack[sp].SlotToInteger();

		int i = stack[sp].getIntValue();
		// rs takes whatever type the conversion produced, so a failed conversion carries its type
		// into the result.
		rs.setType(stack[sp].getType());

		// If the parameter is only int.
		rs.setIntValue(i >= 0 ? i : -i);
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_min(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// Kept as a local so both arguments are converted before either type is checked; stack[sp
		// + 1] is the first argument and stack[sp] the second.
		ScriptSlot spPlus1 = stack[sp + 1];
		stack[sp].SlotToInteger();
		spPlus1.SlotToInteger();

		// Both slots must be integers after conversion, or the result is invalid; for example 3
		// and -2 give -2.
		if (stack[sp].getType() == 0
				&& spPlus1.getType() == 0) {
			// NOTE: We consider only integer to be the two params.
			int i = stack[sp].getIntValue();
			int nexti = spPlus1.getIntValue();
			rs.setType(0);
			rs.setIntValue((i < nexti) ? i : nexti);
		} else {
			rs.setType(4);
		}
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_max(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// Same steps as Lang_min, choosing the larger value instead; 3 and -2 give 3.
		stack[sp].SlotToInteger();
		stack[sp + 1].SlotToInteger();
		// NOTE: We consider only integers as the two params

		if ((stack[sp].getType() == 0)
				&& (stack[sp + 1].getType() == 0)) {
			int i = stack[sp].getIntValue();
			int nexti = stack[sp + 1].getIntValue();
			rs.setType(0);
			rs.setIntValue((i > nexti) ? i : nexti);
		} else {
			rs.setType(4);
		}
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_parseInt(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// Copying first means the integer conversion acts on rs and stack[sp] keeps its original
		// type.
		rs.SlotCopy(stack[sp]);
		rs.SlotToInteger();
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_parseFloat(ScriptSlot[] stack, int sp,
			ScriptSlot rs) throws Exception {
		// Same copy-then-convert order as Lang_parseInt, converting to a float.
		rs.SlotCopy(stack[sp]);
		rs.SlotToDouble();
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_isInt(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// The boolean result is held as int value 1 or 0 under type 2; no conversion of the
		// argument is attempted.
		rs.setType(2);
		if ((stack[sp].getType() == 0)
				|| (stack[sp].getType() == 1)) {
			rs.setIntValue(1);
		} else {
			rs.setIntValue(0);
		}
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_isFloat(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// Accepts the same two slot types as Lang_isInt, so the two functions give equal answers
		// for any argument.
		rs.setType(2);
		if ((stack[sp].getType() == 1)
				|| (stack[sp].getType() == 0)) {
			rs.setIntValue(1);
		} else {
			rs.setIntValue(0);
		}
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_maxInt(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		rs.setType(0);
		rs.setIntValue(Integer.MAX_VALUE);
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_minInt(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		rs.setType(0);
		rs.setIntValue(Integer.MIN_VALUE);
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_float(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// Reads no argument and puts true in rs.
		rs.setBoolValue(true);
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_exit(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// Leaves rs untouched; the dispatcher hands code 11 back to its caller unchanged.
		return 11;
	}

	// ------------------------------------------------------------------------
	private static int Lang_abort(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// Like Lang_exit, but with code 12.
		return 12;
	}

	// ------------------------------------------------------------------------
	private static int Lang_random(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		int arg;
		// In-place conversion, so the argument slot is left as an integer when conversion
		// succeeds.
		stack[sp].SlotToInteger();
		if (stack[sp].getType() == 0) {
			arg = stack[sp].getIntValue();
			if (arg > 0) {
				// nextInt(arg) gives a value from 0 to arg - 1, so an argument of 10 yields 0
				// through 9; arg must be positive or nextInt would throw.
				int v1 = randomGen.nextInt(arg);
				rs.setType(0);
				rs.setIntValue(v1);
				return 0;
			}
		} else if (stack[sp].getType() == 1) {
			stack[sp].SlotToInteger();
			arg = stack[sp].getIntValue();
			if (arg > 0.0) {
				double v1 = randomGen.nextInt(arg);
				rs.setType(1);
				rs.setDoubleValue(v1);
				return 0;
			}
		}
		// Reached for a zero or negative argument, or when the slot is neither integer nor float
		// after conversion.
		rs.setType(4);
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_seed(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		stack[sp].SlotToInteger();
		if (stack[sp].getType() == 0) {
			int arg = stack[sp].getIntValue();
			// Reseeding the shared generator makes every later random call repeat a fixed sequence
			// for the same seed.
			randomGen.setSeed(arg);
			// A successful seed returns a string slot whose value is null rather than a number.
			rs.setType(3);
			rs.setStringValue(null);
		} else {
			rs.setType(4);
		}
		return 0;
	}

	// ------------------------------------------------------------------------
	private static int Lang_characterSet(ScriptSlot[] stack, int sp,
			ScriptSlot rs) {
		// Returns the fixed integer 4 and reads no argument.
		rs.setType(0);
		rs.setIntValue(4);
		return 0;
	}

	// ======= Math ========================================================
	private static int Math_floor(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// rs gets a copy converted to float; only when that conversion yields type 1 is the value
		// replaced, otherwise rs keeps the type the conversion produced.
		rs.SlotCopy(stack[sp]);
		rs.SlotToDouble();
		if (rs.getType() == 1) {
			double val2 = Math.floor(stack[sp].getDoubleValue());
			rs.setDoubleValue(val2);
		}
		return 0;
	}

	/**
	 * Same copy, convert and type-check steps as Math_floor, using Math.sqrt, which gives NaN for
	 * a negative input.
	 */
	private static int Math_sqrt(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {

		rs.SlotCopy(stack[sp]);
		rs.SlotToDouble();
		if (rs.getType() == 1) {
			double val2 = Math.sqrt(stack[sp].getDoubleValue());
			rs.setDoubleValue(val2);
		}
		return 0;
	}

	/**
	 * Same steps as Math_floor, using Math.ceil; 2.1 gives 3.0 and -2.1 gives -2.0.
	 */
	private static int Math_ceil(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		rs.SlotCopy(stack[sp]);
		rs.SlotToDouble();
		if (rs.getType() == 1) {
			double val2 = Math.ceil(stack[sp].getDoubleValue());
			rs.setDoubleValue(val2);
		}
		return 0;
	}

	/**
	 * Same steps as Math_floor, with the value passed to MathUtil.log.
	 */
	private static int Math_log(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		rs.SlotCopy(stack[sp]);
		rs.SlotToDouble();
		if (rs.getType() == 1) {
			double val2 = MathUtil.log(stack[sp].getDoubleValue());
			rs.setDoubleValue(val2);
		}
		return 0;
	}

	/**
	 * Same steps as Math_floor, with the value passed to MathUtil.exp.
	 */
	private static int Math_exp(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		rs.SlotCopy(stack[sp]);
		rs.SlotToDouble();
		if (rs.getType() == 1) {
			double val2 = MathUtil.exp(stack[sp].getDoubleValue());
			rs.setDoubleValue(val2);
		}
		return 0;
	}

	private static int Math_round(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// The integer conversion on the copy acts as the type check; the rounded value itself is
		// computed from the double held in stack[sp].
		rs.SlotCopy(stack[sp]);
		rs.SlotToInteger();
		if (rs.getType() == 0) {
			double val1 = stack[sp].getDoubleValue();
			// Adding 0.5 before flooring rounds halves upward: 2.5 gives floor(3.0) = 3 and -2.5
			// gives floor(-2.0) = -2.
			int val2 = (int) Math.floor(0.5 + val1);
			rs.setType(0);
			rs.setIntValue(val2);
		}
		return 0;
	}

	private static int Math_pow(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {

		// Both arguments are converted in place; the base comes from stack[sp + 1] and the
		// exponent from stack[sp], and both must end up as floats.
		ScriptSlot s1 = stack[sp + 1].SlotToDouble();
		ScriptSlot s2 = stack[sp].SlotToDouble();
		if (s1.getType() == 1
				&& s2.getType() == 1) {
			double a = s1.getDoubleValue();
			double b = s2.getDoubleValue();
			double pow1 = MathUtil.pow(a, b);
			rs.setType(1);
			rs.setDoubleValue(pow1);
		} else {
			rs.setType(4);
		}
		return 0;
	}

	/**
	 * Same as Lang_parseInt: a copy of the argument converted to an integer.
	 */
	private static int Float_int(ScriptSlot[] stack, int sp, ScriptSlot rs) throws Exception {
		rs.SlotCopy(stack[sp]);
		rs.SlotToInteger();
		return 0;
	}

	/**
	 * Float_floor, Float_ceil, Float_pow, Float_round and Float_sqrt all delegate, so library 1
	 * and library 7 give the same results for these operations.
	 */
	private static int Float_floor(ScriptSlot[] stack, int sp, ScriptSlot rs) throws Exception {
		return Math_floor(stack, sp, rs);
	}

	private static int Float_ceil(ScriptSlot[] stack, int sp, ScriptSlot rs) throws Exception {
		return Math_ceil(stack, sp, rs);
	}

	private static int Float_pow(ScriptSlot[] stack, int sp, ScriptSlot rs) throws Exception {
		return Math_pow(stack, sp, rs);
	}

	private static int Float_round(ScriptSlot[] stack, int sp, ScriptSlot rs) throws Exception {
		return Math_round(stack, sp, rs);
	}

	private static int Float_sqrt(ScriptSlot[] stack, int sp, ScriptSlot rs) throws Exception {
		return Math_sqrt(stack, sp, rs);
	}

	private static int Float_maxFloat(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// always return invalid value
		rs.setType(4);
		return 0;
	}

	private static int Float_minFloat(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// always return invalid value
		rs.setType(4);
		return 0;
	}

	// ======= String ===========================================================
	private static int String_length(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// Converted in place; a string slot whose value is null reports length 0 rather than
		// failing.
		stack[sp].SlotToString();
		if (stack[sp].getType() == 3) {
			String s1 = stack[sp].getStringValue();
			rs.setType(0);
			rs.setIntValue((s1 != null) ? s1.length() : 0);
		} else {
			rs.setType(4);
		}
		return 0;
	}

	private static int String_isEmpty(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// Same in-place conversion as String_length.
		stack[sp].SlotToString();
		if (stack[sp].getType() == 3) {
			String s1 = stack[sp].getStringValue();
			rs.setType(2);
			// a null string counts as empty
			rs.setBoolValue((s1 == null || s1.length() == 0) ? true : false);
		} else {
			rs.setType(4);
		}
		return 0;
	}

	private static int String_charAt(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1, p2;
		// The string comes from stack[sp + 1] and the index from stack[sp]; for example "abc" and
		// 1 give the one-character string "b".
		p1 = stack[sp + 1].SlotToString();
		p2 = stack[sp].SlotToInteger();
		if ((p1.getType() == 3)
				&& (p2.getType() == 0)) {
			String s1 = p1.getStringValue();
			try {
				// An index below 0 or at or past the length makes charAt throw, which is caught
				// below and turns the result invalid.
				char[] ch = { s1.charAt(p2.getIntValue()) };
				rs.setStringValue(new String(ch));
			} catch (Exception e) {
				e.printStackTrace();
				rs.setInvalidType();
			}
		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	private static int String_subString(ScriptSlot[] stack, int sp,
			ScriptSlot rs) throws Exception {
		ScriptSlot p1, p2, p3;
		// Arguments are the string at sp + 2, a start index at sp + 1 and a length at sp, not an
		// end index.
		p1 = stack[sp + 2].SlotToString();
		p2 = stack[sp + 1].SlotToInteger();
		p3 = stack[sp].SlotToInteger();
		if (p1.getType() == 3
				&& p2.getType() == 0
				&& p3.getType() == 0) {
			String s1 = p1.getStringValue();
			try {
				// The end is start plus length, so "hello", 1, 3 gives substring(1, 4) = "ell";
				// any range outside the string throws and yields an invalid result.
				String s4 = new String(s1.substring(p2.getIntValue(), p2
						.getIntValue() + p3.getIntValue()));
				rs.setStringValue(s4);
			} catch (Exception e) {
				rs.setInvalidType();
			}
		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	private static int String_find(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1, p2;
		// Searches for the string at stack[sp] inside the string at stack[sp + 1]; indexOf gives
		// -1 when there is no match.
		p1 = stack[sp + 1].SlotToString();
		p2 = stack[sp].SlotToString();
		if (p1.getType() == 3
				&& p2.getType() == 3) {
			String s1 = p1.getStringValue();
			String s2 = p2.getStringValue();
			try {
				// A null searched string throws here and the catch turns the result invalid.
				int idx = s1.indexOf(s2);
				rs.setIntValue(idx);
			} catch (Exception e) {
				rs.setInvalidType();
			}
		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	private String replaceChar(String str, char oldChar, char newChar) {

		if (oldChar != newChar) {
			int len = str.length();
			int i = -1;
			char[] val = str.toCharArray();

			while (++i < len) {
				if (val[i] == oldChar) {
					break;
				}
			}

			if (i < len) {
				char buf[] = new char[len];
				for (int j = 0; j < i; j++) {
					buf[j] = val[j];
				}

				while (i < len) {
					char c = val[i];
					buf[i] = (c == oldChar) ? newChar : c;
					i++;
				}
				return new String(buf, 0, len);
			}
		}
		return str;
	}

	/**
	 * Only the first match is replaced: "a-b-c" with "-" and "+" gives "a+b-c"; with no match the
	 * input comes back unchanged.
	 */
	private static String replaceString(String str, String oldStr, String newStr) {
		int i = str.indexOf(oldStr);
		if (i >= 0) {
			String initialPart = str.substring(0, i);
			// The tail starts just after the matched text, found by adding its length to the match
			// position.
			String latterPart = str.substring(oldStr.length() + i);
			str = initialPart + newStr + latterPart;
		}
		return str;
	}

	private static int String_replace(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1, p2, p3;
		// The source string is at sp + 2, the text to find at sp + 1 and the replacement at sp.
		p1 = stack[sp + 2].SlotToString();
		p2 = stack[sp + 1].SlotToString();
		p3 = stack[sp].SlotToString();

		if (p1.getType() == 3
				&& p2.getType() == 3
				&& p3.getType() == 3) {

			String s1 = p1.getStringValue();
			String s2 = p2.getStringValue();
			String s3 = p3.getStringValue();
			try {
				// An empty or null search text is sent through the catch, so it gives an invalid
				// result instead of a replacement.
				if (s2 == null || s2.length() == 0)
					throw new Exception("Invalid param");
				String s4 = replaceString(s1, s2, s3);
				rs.setStringValue(s4);
			} catch (Exception e) {
				rs.setInvalidType();
			}

		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	private static int String_elements(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// Counts the elements of the string at sp + 1 split by the delimiter at sp.
		ScriptSlot p1 = stack[sp + 1].SlotToString();
		ScriptSlot p2 = stack[sp].SlotToString();
		if (p1.getType() == 3
				&& p2.getType() == 3) {
			String s1 = p1.getStringValue();
			int i;
			int j = 0;
			// An empty or null string has 0 elements; any other string starts at 1 and gains one
			// per delimiter match.
			if (s1 == null || s1.length() <= 0) {
				i = 0;
				j = 0;
			} else {
				i = 0;
				j = 1;
				String s2 = p2.getStringValue();
				// An empty delimiter makes the result invalid instead of counting a match at every
				// position.
				if ("".equals(s2)) {
					rs.setInvalidType();
					return 0;
				}
				// The search resumes one character after each match start, so overlapping matches
				// all count: "a,b,c" with "," gives 3, and "aaa" with "aa" also gives 3.
				for (; i >= 0;) {
					i = s1.indexOf(s2, i);
					if (i >= 0) {
						j++;
						i++;
					}
				}
			}
			rs.setType(0);
			rs.setIntValue(j);
		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	private static int String_elementAt(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1, p2, p3;
		int i = 0;
		int j;
		// The string is at sp + 2, the element index at sp + 1 and the delimiter at sp.
		p1 = stack[sp + 2].SlotToString();
		p2 = stack[sp + 1].SlotToInteger();
		p3 = stack[sp].SlotToString();
		j = p2.getIntValue();
		if ((p1.getType() == 3)
				&& (p2.getType() == 0)
				&& (p3.getType() == 3)) {

			rs.setType(3);
			String s1 = p1.getStringValue();
			String s3 = p3.getStringValue();
			try {
				// Skips j delimiters, moving one character past each match; an index of 0 or below
				// skips none and returns the first element.
				for (int k = 0; k < j; k++) {
					i = s1.indexOf(s3, i);
					if (i == -1) {
						// Asking for an element past the last delimiter leaves the loop here, and
						// the catch makes the result invalid.
						throw new Exception("IndexOutOfBound");
					} else {
						i++;
					}
				}

				int start = i;
				// The element runs up to the next delimiter, or to the end of the string for the
				// last element: "a,b,c", 1, "," gives "b".
				if ((i = s1.indexOf(s3, start)) < 0) {
					i = s1.length();
				}
				String s4 = new String(s1.substring(start, i));
				rs.setStringValue(s4);
			} catch (Exception e) {

				/*
				 * The error is handled. If the index is out of bound return
				 * an invalid value.
				 */
				System.out.println("The error is handled :" + e.getMessage());
				rs.setInvalidType();
			}
		} else {
			rs.setInvalidType();
		}

		return 0;
	}

	private static int String_removeAt(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {

		ScriptSlot p1, p2, p3;
		// The string is at sp + 2, the element index at sp + 1 and the delimiter at sp.
		p1 = stack[sp + 2].SlotToString();
		p2 = stack[sp + 1].SlotToInteger();
		p3 = stack[sp].SlotToString();

		if (p1.getType() == 3
				&& p2.getType() == 0
				&& p3.getType() == 3) {

			String s1 = p1.getStringValue();
			int i = p2.getIntValue();
			String delim = p3.getStringValue();
			if (s1 == null || delim == null || delim.length() == 0) {
				rs.setInvalidType();
				return 0;

			}
			int prevPos = -1;
			int currentPos = 0;
			// Negative indices are clamped, so they remove the first element.
			if (i < 0) {
				i = 0;
			}
			String result = null;
			boolean resultFound = false;
			// Each skipped delimiter moves currentPos one past the match and records it in prevPos
			// as the start of the next element.
			while (s1.indexOf(delim, currentPos) > -1) {
				currentPos = s1.indexOf(delim, currentPos);
				if (i != 0) {
					i--;
					currentPos++;
					prevPos = currentPos;
					continue;
				} else {
					String firstPart;
					if (prevPos != -1) {
						// For "a,b,c" and index 1, prevPos is 2 here, so the kept prefix is "a,"
						// and the result becomes "a,c"; index 0 keeps no prefix and gives "b,c".
						firstPart = s1.substring(0, prevPos);
					} else {
						firstPart = "";
					}
					currentPos++;
					String secondPart;
					if (s1.length() == currentPos) {
						secondPart = "";
					} else {
						secondPart = s1.substring(currentPos);
					}
					result = firstPart + secondPart;
					resultFound = true;
				}
				break;
			}
			// in case string doesnt contain the substring then allow it to go
			// through
			// the string minus the last substring
			if (i >= 0 && resultFound == false) {
				// -1 is reused here only as the marker that means no delimiter was skipped.
				currentPos = -1;
				if (prevPos == currentPos) {
					result = "";
				} else {
					result = s1.substring(0, prevPos - 1);
				}
			}

			if (result != null) {
				rs.setStringValue(new String(result));
			} else {
				rs.setInvalidType();
			}
		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	private static int String_replaceAt(ScriptSlot[] stack, int sp,
			ScriptSlot rs) throws Exception {
		ScriptSlot p1, p2, p3, p4;
		// Arguments are the string at sp + 3, the new element at sp + 2, the index at sp + 1 and
		// the delimiter at sp.
		p1 = stack[sp + 3].SlotToString();
		p2 = stack[sp + 2].SlotToString();
		p3 = stack[sp + 1].SlotToInteger();
		p4 = stack[sp].SlotToString();

		if (p1.getType() == 3
				&& p2.getType() == 3
				&& p3.getType() == 0
				&& p4.getType() == 3) {
			String s1 = p1.getStringValue();
			String s2 = p2.getStringValue();
			int i = p3.getIntValue();
			String delim = p4.getStringValue();

			if (s1 == null || delim == null || delim.length() == 0
					|| s2 == null) {
				rs.setInvalidType();
				return 0;
			}
			int prevPos = -1;
			int currentPos = 0;
			if (i < 0) {
				i = 0;
			}
			String result = null;
			boolean resultFound = false;
			// Uses the same element walk as String_removeAt, one character past each delimiter
			// match.
			while (s1.indexOf(delim, currentPos) > -1) {

				currentPos = s1.indexOf(delim, currentPos);
				if (i != 0) {
					i--;
					currentPos++;
					prevPos = currentPos;
					continue;
				} else {

					String firstPart;
					if (prevPos != -1) {
						firstPart = s1.substring(0, prevPos);
					} else {
						firstPart = "";
					}
					currentPos++;
					String secondPart;
					if (s1.length() == currentPos) {
						secondPart = "";
					} else {
						secondPart = s1.substring(currentPos);
					}
					// The element is swapped out and the delimiter kept: "a,b,c", "X", 1, ","
					// gives "a,X,c", and index 0 gives "X,b,c".
					result = firstPart + s2 + delim + secondPart;
					resultFound = true;
				}
				break;

			}
			// in case string doesnt contain the substring then allow it to go
			// through
			// the string minus the last substring
			if (i >= 0 && resultFound == false) {
				currentPos = -1;
				if (prevPos == currentPos) {
					result = s2;
				} else {
					result = s1.substring(0, prevPos) + s2;
				}
			}

			if (result != null) {
				rs.setStringValue(new String(result));
			} else {
				rs.setInvalidType();
			}

		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	/**
	 * Function to insert the given substring into the specified string at the
	 * specified location
	 */
	private static int String_insertAt(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {

		ScriptSlot p1, p2, p3, p4;
		// Same argument order as String_replaceAt: the string, the text to insert, the index and
		// the delimiter.
		p1 = stack[sp + 3].SlotToString();
		p2 = stack[sp + 2].SlotToString();
		p3 = stack[sp + 1].SlotToInteger();
		p4 = stack[sp].SlotToString();

		if (p1.getType() == 3
				&& p2.getType() == 3
				&& p3.getType() == 0
				&& p4.getType() == 3) {

			String s1 = p1.getStringValue();
			String s2 = p2.getStringValue();
			int index = p3.getIntValue();
			String delim = p4.getStringValue();

			if (s1 == null || delim == null || delim.length() == 0
					|| s2 == null || s2.length() == 0) {
				// Besides marking rs invalid, the exception propagates out of the dispatcher to
				// its caller.
				rs.setInvalidType();
				throw new NullPointerException();
			}

			int prevPos = -1;
			int currentPos = 0;
			if (index < 0) {
				index = 0;
			}
			String result = null;
			boolean resultFound = false;
			// Unlike the removeAt and replaceAt walk, prevPos stores the match position itself and
			// currentPos advances by the full delimiter length.
			while (s1.indexOf(delim, currentPos) > -1) {
				currentPos = s1.indexOf(delim, currentPos);
				if (index != 0) {
					index--;
					prevPos = currentPos;
					currentPos += delim.length();
					continue;
				} else {
					String firstPart;
					String secondPart;
					if (prevPos == -1) {
						firstPart = "";
						secondPart = s1;
					} else {
						// The new text goes right after the delimiter that ends the previous
						// element: "a,b", "X", index 1 gives "a,X,b".
						firstPart = s1.substring(0, prevPos
								+ delim.length());
						secondPart = s1.substring(prevPos
								+ delim.length());
					}
					currentPos += delim.length();
					result = firstPart + s2 + delim + secondPart;
					resultFound = true;
				}
				break;
			}
			// in case string doesnt contain the substring then allow it to go
			// through the complete string
			if (index >= 0 && resultFound == false) {
				// With no delimiter in the string, the source is returned unchanged; index 0 would
				// have already been handled in the loop as a prefix insert, giving "X,a,b".
				if (prevPos == -1) {
					result = s1;
				} else if (index == 0) {
					result = s1.substring(0, prevPos + delim.length()) + s2
							+ delim + s1.substring(prevPos + delim.length());
				} else if (currentPos == s1.length()) {
					result = s1.substring(0, s1.length()) + s2;
				} else {
					result = s1.substring(0, s1.length()) + delim
							+ s2;
				}
			}
			if (result == null) {
				rs.setInvalidType();
				throw new Exception("Memory allocation failed");
			} else {
				rs.setStringValue(result);
			}
		}
		return 0;
	}

	private static boolean isWhiteSpace(char c) {
		// Only space, tab, line feed and carriage return count, unlike String.trim, which strips
		// every character up to a space.
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	private static int String_squeeze(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1;
		// Collapses each run of whitespace into one space, compacting in place in the char array
		// with N as the write position.
		p1 = stack[sp].SlotToString();
		if (p1.getType() == 3) {
			String s1 = p1.getStringValue();
			char[] a = s1.toCharArray();

			// remove duplicate whitespaces
			int N = Math.min(1, a.length);
			// The first character is copied unchanged, so a leading tab stays a tab; "a \t b"
			// becomes "a b".
			for (int i = 1; i < a.length; i++) {
				if (!(isWhiteSpace(a[i]) && isWhiteSpace(a[i - 1]))) {

					if (isWhiteSpace(a[i])) {
						a[N++] = ' ';
					} else {
						a[N++] = a[i];
					}
				}
			}

			// generate the resultant string
			String newStr = new String(a, 0, N);
			rs.setStringValue(newStr);

		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	/** Function to trim the white spaces (leading and trailing) */
	private static int String_trim(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1;
		// String.trim drops leading and trailing characters at or below a space; a null value
		// gives an invalid result.
		p1 = stack[sp].SlotToString();
		if (p1.getType() == 3) {
			String s1 = p1.getStringValue();
			if (s1 != null) {
				rs.setStringValue(s1.trim());
			} else {
				rs.setInvalidType();
			}
		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	/**
	 * Function to compare the specified two strings and return the comparision;
	 * result
	 */
	private static int String_compare(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1, p2;
		// The string at sp + 1 is compared against the one at sp; compareTo returns the difference
		// of the first differing chars, so "abc" and "abd" give -1.
		p1 = stack[sp + 1].SlotToString();
		p2 = stack[sp].SlotToString();

		if (p1.getType() == 3
				&& p2.getType() == 3) {
			String s1 = p1.getStringValue();
			String s2 = p2.getStringValue();

			if (s1 != null) {
				rs.setIntValue(s1.compareTo(s2));
			} else {
				rs.setInvalidType();
			}

		} else {
			rs.setInvalidType();
		}
		return 0;
	}

	/**
	 * Function to convert any value into string
	 */
	private static int String_toString(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		// rs receives the converted value and the argument slot is then marked invalid.
		rs.SlotCopy(stack[sp]);
		rs.SlotToString();
		stack[sp].setInvalidType();
		return 0;
	}

	/**
	 * String formatting is not supported; always returns error code 10.
	 */
	private static int String_format(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// No argument is read and rs is not written.
		return 10;
	}

	private static int String_replaceChars(ScriptSlot[] stack, int sp,
			ScriptSlot rs) throws Exception {
		// The target string is at sp + 2, the replacement text at sp + 1 and the start position at
		// sp.
		ScriptSlot p1 = stack[sp + 2].SlotToString();
		ScriptSlot p2 = stack[sp + 1].SlotToString();
		ScriptSlot p3 = stack[sp].SlotToInteger();

		if (p1.getType() == 3
				&& p2.getType() == 3
				&& p3.getType() == 0) {
			// getBytes uses the platform default charset, so positions count bytes, not chars.
			byte[] s1 = p1.getStringValue().getBytes();
			byte[] s2 = p2.getStringValue().getBytes();
			int iPos = p3.getIntValue();

			if (s1 != null && s2 != null) {
				// Copies bytes of s2 over s1 from iPos, stopping one byte before the end of s1;
				// the modified bytes then become the result string in rs.
				int l1 = s1.length - iPos - 1;
				if (l1 > 0) {
					int l2 = s2.length;
					int iMaxChars = Math.min(l1, l2);
					for (int i = 0; i < iMaxChars; i++) {
						s1[iPos + i] = s2[i];
					}
				}
			}

			// Make rs as first param, copy i/p param to rs and make p1
			// invalid
			// Set as parameters are passed by value.
			rs.setStringValue(new String(s1));
			// p1 is the stack slot itself, so the first argument is left invalid after the call.
			p1.setInvalidType();
		} else {
			rs.setInvalidType();
		}

		return 0;
	}

	// ======= Belrilor ===========================================================
	private static int Belrilor_getCurrentTime(ScriptSlot[] stack, int sp, ScriptSlot rs) {
		// The result is the current wall-clock time as a date slot.
		Date d = new Date(System.currentTimeMillis());
		rs.setDateValue(d);
		return 0;
	}

	private static int Belrilor_round(ScriptSlot[] stack, int sp, ScriptSlot rs)
			throws Exception {
		ScriptSlot p1, p2;
		// The value to round is at sp + 1 and the number of decimal places at sp.
		p1 = stack[sp + 1].SlotToDouble();
		p2 = stack[sp].SlotToInteger();

		rs.SlotCopy(p1);
		rs.SlotToDouble();

		// The value is read as a double, so the fraction of p1 is kept through scaling.
		int t1 = p1.getIntValue();
		double val1 = p1.getDoubleValue();
		// t3 stays 1 for any digit count outside 0 to 5, so such requests round to a whole number.
		int t3 = 1, t2 = p2.getIntValue();

		if (t2 == 0) {
			t3 = 1;
		} else if (t2 == 1) {
			t3 = 10;
		} else if (t2 == 2) {
			t3 = 100;
		} else if (t2 == 3) {
			t3 = 1000;
		} else if (t2 == 4) {
			t3 = 10000;
		} else if (t2 == 5) {
			t3 = 100000;
		}

		val1 *= t3;
		t1 = (int) val1;
		// The fraction is scaled by 1000 and truncated, so a fraction of about 0.5 or more steps
		// up: 2.346 with 2 digits gives 234.6, then 600 > 499, so 235.
		if (((int) ((val1 - t1) * 1000)) > 499) {
			t1++;
		}

		// The quotient keeps its decimals: 235 / 100 gives 2.35.
		val1 = t1 * 1.0 / t3;
		rs.setDoubleValue(val1);

		return 0;
	}

	private static int Belrilor_DateFromNumber(ScriptSlot[] stack, int sp,
			ScriptSlot rs) throws Exception {
		ScriptSlot p1;

		// The argument is a count of seconds since the Unix epoch.
		p1 = stack[sp].SlotToInteger();

		if (p1.getType() == 0) {
			// Widening to long before multiplying keeps the millisecond value from overflowing
			// int; 86400 gives midnight one day after the epoch in UTC.
			long num = ((long) p1.getIntValue()) * 1000;
			Calendar defaultCal = Calendar.getInstance();
			defaultCal.setTime(new Date(num));
			rs.setDateValue(defaultCal.getTime());
		} else {
			rs.setInvalidType();
		}

		return 0;
	}

	private static int Belrilor_DateToNumber(ScriptSlot[] stack, int sp,
			ScriptSlot rs) throws Exception {

		ScriptSlot p1;

		// Converted in place to a date slot; only type 7 is accepted.
		p1 = stack[sp].SlotToDate();
		if (p1.getType() == 7) {

			Date userGivenDate = p1.getDateValue();

			// getTime returns milliseconds so divided by 1000 to get seconds.
			rs.setIntValue((int) (userGivenDate.getTime() / 1000));
			rs.setType(0);
		} else {

			rs.setInvalidType();
		}
		return 0;
	}

	private static double Belrilor_FPS2SI(ScriptSlot[] stack, int sp,
			ScriptSlot rs) {
		ScriptSlot p1, p2, p3, p4;
		double d = -1;
		// The value is at sp + 3, followed by the pre-offset, multiplier and post-offset down to
		// sp.
		p1 = stack[sp + 3].SlotToDouble();
		p2 = stack[sp + 2].SlotToDouble();
		p3 = stack[sp + 1].SlotToDouble();
		p4 = stack[sp].SlotToDouble();

		try {
			double fps_value = p1.getDoubleValue();
			double pre = p2.getDoubleValue();
			double mult = p3.getDoubleValue();
			double post = p4.getDoubleValue();

			// Computes (value + pre) * mult + post: 32, 0, 0.5, 10 gives 26.
			fps_value = (fps_value + pre) * mult + post;

			rs.setDoubleValue(fps_value);
			rs.setType(1);

			d = 0;

		} catch (Exception e) {

		}
		// 0 means success and -1 means an exception was caught; the dispatcher casts this to int.
		return d;
	}

	private static double Belrilor_SI2FPS(ScriptSlot[] stack, int sp,
			ScriptSlot rs) {

		ScriptSlot p1, p2, p3, p4;
		double d = -1;

		// Same argument layout and return codes as Belrilor_FPS2SI.
		p1 = stack[sp + 3].SlotToDouble();
		p2 = stack[sp + 2].SlotToDouble();
		p3 = stack[sp + 1].SlotToDouble();
		p4 = stack[sp].SlotToDouble();

		try {
			double si_value = p1.getDoubleValue();
			double pre = p2.getDoubleValue();
			double mult = p3.getDoubleValue();
			double post = p4.getDoubleValue();

			// The same formula as Belrilor_FPS2SI: mult * (value + pre) + post.
			mult = (mult) * (si_value + pre) + post;
			rs.setDoubleValue(mult);
			rs.setType(1);
			d = 0;
		} catch (Exception e) {

		}

		return d;
	}

	// Dispatches a standard library call by library and function index;
	// returns 6 for an unknown function and 13 for an unknown library.
	public static int ScriptStdFuncCall(ScriptSlot[] stack, int lindex,
			int findex, ArgCount argcP, int sp, ScriptSlot rp) throws Exception {
		int iSpVal = sp;

		// Library indices 0, 1, 2, 6 and 7 are handled; any other index returns 13 at once.
		switch (lindex) {
		case 0: // Lang
			switch (findex) {
			case 0:
				// The argument count is stored before the function runs, so argcP is set even if
				// that function throws.
				argcP.setArgCount(1); // number of parameters is 1.
				return Lang_abs(stack, iSpVal, rp);

			case 1:
				argcP.setArgCount(2); // number of parameters is 2.
				return Lang_min(stack, iSpVal, rp);

			case 2:
				argcP.setArgCount(2); // number of parameters is 2.
				return Lang_max(stack, iSpVal, rp);

			case 3:
				argcP.setArgCount(1);
				return Lang_parseInt(stack, iSpVal, rp);

			case 4:
				argcP.setArgCount(1);
				return Lang_parseFloat(stack, iSpVal, rp);

			case 5:
				argcP.setArgCount(1);
				return Lang_isInt(stack, iSpVal, rp);

			case 6:
				argcP.setArgCount(1);
				return Lang_isFloat(stack, iSpVal, rp);

			case 7:
				argcP.setArgCount(0);
				return Lang_maxInt(stack, iSpVal, rp);

			case 8:
				argcP.setArgCount(0);
				return Lang_minInt(stack, iSpVal, rp);

			case 9:
				argcP.setArgCount(0);
				return Lang_float(stack, iSpVal, rp);

			case 10:
				argcP.setArgCount(1);
				return Lang_exit(stack, iSpVal, rp);

			case 11:
				argcP.setArgCount(1);
				return Lang_abort(stack, iSpVal, rp);

			case 12:
				argcP.setArgCount(1);
				return Lang_random(stack, iSpVal, rp);

			case 13:
				argcP.setArgCount(1);
				return Lang_seed(stack, iSpVal, rp);

			case 14:
				argcP.setArgCount(0);
				return Lang_characterSet(stack, iSpVal, rp);
			}
			// An unknown function index breaks out of the inner switch and reaches the final
			// return of 6.
			break;
		case 1: // Float
			switch (findex) {
			case 0:
				argcP.setArgCount(1);
				return Float_int(stack, iSpVal, rp);

			case 1:
				argcP.setArgCount(1);
				return Float_floor(stack, iSpVal, rp);

			case 2:
				argcP.setArgCount(1);
				return Float_ceil(stack, iSpVal, rp);

			case 3:
				argcP.setArgCount(2);
				return Float_pow(stack, iSpVal, rp);

			case 4:
				argcP.setArgCount(1);
				return Float_round(stack, iSpVal, rp);

			case 5:
				argcP.setArgCount(1);
				return Float_sqrt(stack, iSpVal, rp);

			case 6:
				argcP.setArgCount(0);
				return Float_maxFloat(stack, iSpVal, rp);

			case 7:
				argcP.setArgCount(0);
				return Float_minFloat(stack, iSpVal, rp);
			}
			break;
		case 2: // String
			switch (findex) {
			case 0:
				argcP.setArgCount(1);
				return String_length(stack, iSpVal, rp);

			case 1:
				argcP.setArgCount(1);
				return String_isEmpty(stack, iSpVal, rp);

			case 2:
				argcP.setArgCount(2);
				return String_charAt(stack, iSpVal, rp);

			case 3:
				argcP.setArgCount(3);
				return String_subString(stack, iSpVal, rp);

			case 4:
				argcP.setArgCount(2);
				return String_find(stack, iSpVal, rp);

			case 5:
				argcP.setArgCount(3);
				return String_replace(stack, iSpVal, rp);

			case 6:
				argcP.setArgCount(2);
				return String_elements(stack, iSpVal, rp);

			case 7:
				argcP.setArgCount(3);
				return String_elementAt(stack, iSpVal, rp);

			case 8:
				argcP.setArgCount(3);
				return String_removeAt(stack, iSpVal, rp);

			case 9:
				argcP.setArgCount(4);
				return String_replaceAt(stack, iSpVal, rp);

			case 10:
				argcP.setArgCount(4);
				return String_insertAt(stack, iSpVal, rp);

			case 11:
				argcP.setArgCount(1);
				return String_squeeze(stack, iSpVal, rp);

			case 12:
				argcP.setArgCount(1);
				return String_trim(stack, iSpVal, rp);

			case 13:
				argcP.setArgCount(2);
				return String_compare(stack, iSpVal, rp);

			case 14:
				argcP.setArgCount(1);
				return String_toString(stack, iSpVal, rp);

			case 15:
				argcP.setArgCount(2);
				return String_format(stack, iSpVal, rp);

			case 16:
				argcP.setArgCount(3);
				return String_replaceChars(stack, iSpVal, rp);
			}
			break;
		case 6: // Belrilor
			switch (findex) {
			case 0:
				argcP.setArgCount(0);
				return Belrilor_getCurrentTime(stack, iSpVal, rp);

			case 1:
				argcP.setArgCount(2);
				return Belrilor_round(stack, iSpVal, rp);

			case 2:
				argcP.setArgCount(1);
				return Belrilor_DateFromNumber(stack, iSpVal, rp);

			case 3:
				argcP.setArgCount(1);
				return Belrilor_DateToNumber(stack, iSpVal, rp);

			case 4:
				argcP.setArgCount(4);
				// The double return codes 0 and -1 convert exactly to int.
				return (int) Belrilor_FPS2SI(stack, iSpVal, rp);

			case 5:
				argcP.setArgCount(4);
				return (int) Belrilor_SI2FPS(stack, iSpVal, rp);
			}
			break;
		case 7: // Math
			switch (findex) {
			case 0:
				argcP.setArgCount(1);
				return Math_round(stack, iSpVal, rp);

			case 1:
				argcP.setArgCount(1);
				return Math_log(stack, iSpVal, rp);

			case 2:
				argcP.setArgCount(1);
				return Math_exp(stack, iSpVal, rp);

			case 3:
				argcP.setArgCount(2);
				return Math_pow(stack, iSpVal, rp);

			case 4:
				argcP.setArgCount(1);
				return Math_floor(stack, iSpVal, rp);

			case 5:
				argcP.setArgCount(1);
				return Math_sqrt(stack, iSpVal, rp);

			case 6:
				argcP.setArgCount(1);
				return Math_ceil(stack, iSpVal, rp);
			}
			break;
		default:
			return 13;
		}

		// Reached only when the library index matched but the function index did not.
		return 6;
	}

}
