package com.belrilor.mdp.wml;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The WMLScript engine runs a calculator's compiled function the way AbstractForm.Calculate
 * calls it ("M#main(arg,...)"): a Float library call, mixed int/float/string operands, logical
 * operators and long conditional jumps.
 */
public class ScriptGlobalsTest {

	/**
	 * A compiled module with four exported functions:
	 * <pre>
	 * extern function bmi(w, h) { var v = 0; v += w / Float.pow(h, 2); return "BMI " + v; }
	 * extern function twice(a, b) { if (!(b > 1)) return 0; return a * 2; }
	 * extern function either(a, b) { return b || a; }
	 * extern function round(a, b) { return Belrilor.round(a, b); }
	 * extern function date(a, b) { return Belrilor.DateFromNumber(a); }
	 * extern function minus(a, b) { return -5; }
	 * extern function countdown(a, b) { do { a = a - 1; } while (b < a); if (true) ; return a; }
	 * extern function validity(a, b) { return isvalid a; }
	 * extern function ratio(a, b) { return a / b; }
	 * extern function kind(a, b) { return typeof a; }
	 * </pre>
	 */
	static byte[] module() {
		byte[] bmi = {
				0x14,             // CONST_0            v's value: the integer 0
				0x42,             // STORE_VAR_2        v = 0
				(byte) 0xE0,      // LOAD_VAR_0         w
				(byte) 0xE1,      // LOAD_VAR_1         h
				0x50,             // LOAD_CONST_0       2
				0x6B, 0x01,       // CALL_LIB_3 lib 1   Float.pow(h, 2)
				0x23,             // DIV
				0x1D, 0x02,       // ADD_ASG v          integer v += float
				0x51,             // LOAD_CONST_1       "BMI "
				(byte) 0xE2,      // LOAD_VAR_2         v
				0x20,             // ADD                string + float
				0x3A };           // RETURN
		byte[] twice = {
				(byte) 0xE1, 0x15, 0x31,   // b > 1
				0x33,                      // NOT
				(byte) 0xC2,               // TJUMP_FW_S +2 (over "return 0")
				0x14, 0x3A,                // return 0
				(byte) 0xE0, 0x50, 0x22,   // a * 2
				0x3A };
		byte[] either = {
				(byte) 0xE1,               // b
				0x35,                      // SCOR
				(byte) 0xC2,               // TJUMP_FW_S +2 (b is true: it is the result)
				(byte) 0xE0, 0x36,         // a, TOBOOL
				0x3A };
		byte[] round = { (byte) 0xE0, (byte) 0xE1, 0x69, 0x06, 0x3A };   // CALL_LIB_1 lib 6
		byte[] date = { (byte) 0xE0, 0x6A, 0x06, 0x3A };                 // CALL_LIB_2 lib 6
		byte[] minus = { 0x52, 0x3A };                                    // LOAD_CONST_2
		byte[] countdown = {
				(byte) 0xE0, 0x15, 0x21, 0x40,      // a = a - 1
				(byte) 0xE1, (byte) 0xE0, 0x2F, 0x33, // !(b < a)
				0x08, 0x00, 0x08,                   // TJUMP_BW_W -8 (taken while b < a)
				0x15, 0x07, 0x0C,                   // true, TJUMP_BW -12 (not taken)
				(byte) 0xE0, 0x3A };
		byte[] validity = { (byte) 0xE0, 0x39, 0x3A };                   // ISVALID
		byte[] ratio = { (byte) 0xE0, (byte) 0xE1, 0x23, 0x3A };         // DIV
		byte[] kind = { (byte) 0xE0, 0x38, 0x3A };                       // TYPEOF
		ByteArrayOutputStream skip = new ByteArrayOutputStream();
		skip.writeBytes(new byte[] { (byte) 0xE1, 0x15, 0x31 });   // b > 1
		skip.writeBytes(new byte[] { 0x05, (byte) 130 });          // TJUMP_FW +130
		for (int i = 0; i < 65; i++)
			skip.writeBytes(new byte[] { 0x15, 0x37 });            // 1; (CONST_1, POP)
		skip.writeBytes(new byte[] { (byte) 0xE0, 0x3A });         // return a
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(0x01);                    // version
		m.write(60);                      // code size (not used when loading)
		m.write(3);                       // constants
		m.write(4);                       // charset: iso-8859-1
		m.write(0x00);                    // int8 2
		m.write(2);
		m.write(0x04);                    // string "BMI "
		m.write(4);
		m.writeBytes("BMI ".getBytes());
		m.write(0x00);                    // int8 -5
		m.write(0xFB);
		m.write(0);                       // pragmas
		m.write(11);                      // functions
		m.write(11);                      // exported names
		String[] names = { "bmi", "twice", "either", "skip", "round", "date", "minus", "countdown", "validity",
				"ratio", "kind" };
		for (int i = 0; i < names.length; i++) {
			m.write(i);
			m.write(names[i].length());
			m.writeBytes(names[i].getBytes());
		}
		for (byte[] code : new byte[][] { bmi, twice, either, skip.toByteArray(), round, date, minus,
				countdown, validity, ratio, kind }) {
			m.write(2);                   // arguments
			m.write(code == bmi ? 1 : 0); // local variables
			m.write(0x80 | code.length >> 7); // code size, a multi-byte integer
			m.write(code.length & 0x7F);
			m.writeBytes(code);
		}
		return m.toByteArray();
	}

	static ScriptSlot run(String call, int expectedError) throws Exception {
		ScriptGlobals globals = new ScriptGlobals(256);
		ScriptSlot result = new ScriptSlot();
		assertEquals(expectedError, globals.ScriptExecute(call, result, module()));
		return result;
	}

	@Test
	public void computesTheExpressionWithMixedOperands() throws Exception {
		ScriptSlot result = run("M#bmi(70,2)", 0);
		result.SlotToString();
		assertEquals(ScriptType.scriptTypeString, result.getType());
		assertEquals("BMI 17.5", result.getStringValue());
		result = run("M#bmi(81, 1.8)", 0);
		assertEquals(81 / Math.pow(1.8, 2), Double.parseDouble(result.getStringValue().substring(4)), 1e-9);
	}

	@Test
	public void logicalOperatorsWorkOnTheirOwnOperand() throws Exception {
		// "!" on b must leave a as it was
		assertEquals("140", str(run("M#twice(70,3)", 0)));
		assertEquals("0", str(run("M#twice(70,1)", 0)));
		// "b || a" with b = 0 evaluates a, as a boolean
		assertEquals("true", str(run("M#either(5,0)", 0)));
		assertEquals("false", str(run("M#either(0,0)", 0)));
		assertEquals("true", str(run("M#either(0,3)", 0)));
	}

	@Test
	public void aConditionSkipsALongBlockForward() throws Exception {
		assertEquals("70", str(run("M#skip(70,0)", 0)));
		assertEquals("70", str(run("M#skip(70,3)", 0)));
	}

	@Test
	public void backwardConditionalJumpsLandOnTheirTarget() throws Exception {
		assertEquals("3", str(run("M#countdown(10,3)", 0)));
	}

	@Test
	public void wholeNumbersStayIntegersAndDivisionGivesAFloat() throws Exception {
		assertEquals("0", str(run("M#kind(70,0)", 0)));
		assertEquals("1", str(run("M#kind(1.5,0)", 0)));
		assertEquals("3.5", str(run("M#ratio(7,2)", 0)));
		assertEquals("true", str(run("M#validity(7,0)", 0)));
	}

	static String str(ScriptSlot slot) throws Exception {
		slot.SlotToString();
		return slot.getStringValue();
	}

	@Test
	public void libraryRoundingDatesAndNegativeConstantsKeepTheirValue() throws Exception {
		assertEquals("2.35", str(run("M#round(2.3456,2)", 0)));
		assertEquals("01011970", str(run("M#date(43200,0)", 0)));
		assertEquals("-5", str(run("M#minus(0,0)", 0)));
	}

	@Test
	public void wrongCallsAreRefused() throws Exception {
		run("M#main(70,2)", ScriptGlobals.scriptErrFunctionNotFound);
		run("M#bmi(70)", ScriptGlobals.scriptErrVerificationFailed);
		run("M#bmi()", ScriptGlobals.scriptErrVerificationFailed);
		run("M#round('a',2)", ScriptGlobals.scriptErrUnexpected);
	}
}
