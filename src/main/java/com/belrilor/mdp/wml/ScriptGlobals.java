/*
 * Runs a compiled script function held in a byte array, using one stack of ScriptSlot values that
 * every method of the class shares. ScriptExecute splits a "…#name(args)" string, has
 * ScriptLoadModule build a ScriptModule from the bytes, parses the literal arguments with
 * SlotParseConst and pushes them, then hands control to ScriptFuncCall. ScriptFuncCall decodes
 * opcodes one at a time, recursing for calls into the same module and going through
 * ScriptLibFuncCall to WmlsLib for library calls. The stack grows downward: sp starts at stackSize
 * and each push decrements it, so stack[sp] is the top and stack[sp + 1] the slot beneath it. A
 * function that returns normally leaves one result slot where its first argument was, and
 * ScriptExecute copies that slot into the caller's result slot before popping the rest and
 * dropping the array.
 */
package com.belrilor.mdp.wml;

import com.belrilor.mdp.util.StringParser;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Global definitions that have to do with scripting
 *
 */
public class ScriptGlobals
{
    /////////////////////////////////////////////////////////////////////////
    //
    //  Script executing error codes
    //
    /////////////////////////////////////////////////////////////////////////
    public static final int          scriptErrNone = 0;
    /**
     * Error codes are plain ints returned by ScriptExecute and the interpreter methods, with 0
     * meaning success. ScriptErrorMessage turns each code from 1 to 14 into a short text.
     */
    public static final int          scriptErrParam = 1;
    public static final int          scriptErrNotOpen = 2;
    public static final int          scriptErrUnexpected = 3;
    public static final int          scriptErrMemory = 4;
    public static final int          scriptErrInvalidURI = 5;
    public static final int          scriptErrFunctionNotFound = 6;
    public static final int          scriptErrSyntax = 7;
    public static final int          scriptErrIllegalInstruction = 8;
    public static final int          scriptErrVerificationFailed = 9;/* Code verification failed */
    public static final int          scriptErrNotImplemented = 10;
    public static final int          scriptErrExited = 11;
  public static final int          scriptErrAborted = 12;
  public static final int          scriptErrLibraryNotFound = 13;
  public static final int          scriptErrPageNotFound = 14;

  private static final int appErrorClass = 0x00000000;
  /////////////////////////////////////////////////////////////////////////
  //
  //  Script bytecode identifiers
  //
  /////////////////////////////////////////////////////////////////////////
  private static final short RESERVED_00 =0x00;
  /**
   * Opcode values that ScriptFuncCall compares against ip[j] & 0xff. Opcodes below 0x40 that need
   * an operand take it from the bytes that follow, either one byte or a two-byte big-endian "_W"
   * form. The others, such as the CONST_ pushes and the arithmetic ops, work on the stack alone.
   */
  private static final short JUMP_FW = 0x01;
  private static final short JUMP_FW_W = 0x02;
  private static final short JUMP_BW = 0x03;
  private static final short JUMP_BW_W = 0x04;
  private static final short TJUMP_FW = 0x05;
  private static final short TJUMP_FW_W = 0x06;
  private static final short TJUMP_BW = 0x07;
  private static final short TJUMP_BW_W = 0x08;
  private static final short CALL   = 0x09;
  private static final short CALL_LIB   = 0x0A;
  private static final short CALL_LIB_W   = 0x0B;
  private static final short CALL_URL   = 0x0C;
  private static final short CALL_URL_W = 0x0D;
  private static final short LOAD_VAR = 0x0E;
  private static final short STORE_VAR = 0x0F;
  private static final short INCR_VAR = 0x10;
  private static final short DECR_VAR = 0x11;
  private static final short LOAD_CONST = 0x12;
  private static final short LOAD_CONST_W = 0x13;
  private static final short CONST_0 = 0x14;
  private static final short CONST_1   = 0x15;
  private static final short CONST_M1   = 0x16;
  private static final short CONST_ES   = 0x17;
  private static final short CONST_INVALID = 0x18;
  private static final short CONST_TRUE = 0x19;
  private static final short CONST_FALSE = 0x1A;
  private static final short INCR  = 0x1B;
  private static final short DECR = 0x1C;
  private static final short ADD_ASG = 0x1D;
  private static final short SUB_ASG = 0x1E;
  private static final short UMINUS = 0x1F;
  private static final short ADD = 0x20;
  private static final short SUB = 0x21;
  private static final short MUL = 0x22;
  private static final short DIV = 0x23;
  private static final short IDIV = 0x24;
  private static final short REM = 0x25;
  private static final short B_AND = 0x26;
  private static final short B_OR = 0x27;
  private static final short B_XOR = 0x28;
  private static final short B_NOT = 0x29;
  private static final short B_LSHIFT = 0x2A;
  private static final short B_RSSHIFT = 0x2B;
  private static final short B_RSZSHIFT = 0x2C;
  private static final short EQ = 0x2D;
  private static final short LE = 0x2E;
  private static final short LT = 0x2F;
  private static final short GE = 0x30;
  private static final short GT = 0x31;
  private static final short NE = 0x32;
  private static final short NOT = 0x33;
  private static final short SCAND = 0x34;
  private static final short SCOR = 0x35;
  private static final short TOBOOL = 0x36;
  private static final short POP = 0x37;
  private static final short TYPEOF = 0x38;
  private static final short ISVALID = 0x39;
  private static final short RETURN = 0x3A;
  private static final short RETURN_ES = 0x3B;
  private static final short DBG = 0x3C;
  private static final short RESERVED_3D = 0x3D;
  private static final short RESERVED_3E = 0x3E;
  private static final short RESERVED_3F = 0x3F;
  /**
   * From 0x40 up, each opcode carries its own small operand in its low bits. STORE_VAR_n and
   * LOAD_CONST_n use the low 4 bits, CALL_n, CALL_LIB_n and INCR_VAR_n use the low 3 bits, and
   * JUMP_FW_n, JUMP_BW_n, TJUMP_FW_n and LOAD_VAR_n use the low 5 bits. For example, 0xE5 & 0x1f
   * gives variable 5.
   */
  private static final short STORE_VAR_0 = 0x40;
  private static final short STORE_VAR_1 = 0x41;
  private static final short STORE_VAR_2 = 0x42;
  private static final short STORE_VAR_3 = 0x43;
  private static final short STORE_VAR_4 = 0x44;
  private static final short STORE_VAR_5 = 0x45;
  private static final short STORE_VAR_6 = 0x46;
  private static final short STORE_VAR_7 = 0x47;
  private static final short STORE_VAR_8 = 0x48;
  private static final short STORE_VAR_9 = 0x49;
  private static final short STORE_VAR_10 = 0x4A;
  private static final short STORE_VAR_11 = 0x4B;
  private static final short STORE_VAR_12 = 0x4C;
  private static final short STORE_VAR_13 = 0x4D;
  private static final short STORE_VAR_14 = 0x4E;
  private static final short STORE_VAR_15 = 0x4F;
  private static final short LOAD_CONST_0 = 0x50;
  private static final short LOAD_CONST_1 = 0x51;
  private static final short LOAD_CONST_2 = 0x52;
  private static final short LOAD_CONST_3 = 0x53;
  private static final short LOAD_CONST_4 = 0x54;
  private static final short LOAD_CONST_5 = 0x55;
  private static final short LOAD_CONST_6 = 0x56;
  private static final short LOAD_CONST_7 = 0x57;
  private static final short LOAD_CONST_8 = 0x58;
  private static final short LOAD_CONST_9 = 0x59;
  private static final short LOAD_CONST_10 = 0x5A;
  private static final short LOAD_CONST_11 = 0x5B;
  private static final short LOAD_CONST_12 = 0x5C;
  private static final short LOAD_CONST_13 = 0x5D;
  private static final short LOAD_CONST_14 = 0x5E;
  private static final short LOAD_CONST_15 = 0x5F;
  private static final short CALL_0   = 0x60;
  private static final short CALL_1   = 0x61;
  private static final short CALL_2   = 0x62;
  private static final short CALL_3   = 0x63;
  private static final short CALL_4   = 0x64;
  private static final short CALL_5   = 0x65;
  private static final short CALL_6   = 0x66;
  private static final short CALL_7   = 0x67;
  private static final short CALL_LIB_0   = 0x68;
  private static final short CALL_LIB_1   = 0x69;
  private static final short CALL_LIB_2   = 0x6A;
  private static final short CALL_LIB_3   = 0x6B;
  private static final short CALL_LIB_4   = 0x6C;
  private static final short CALL_LIB_5   = 0x6D;
  private static final short CALL_LIB_6   = 0x6E;
  private static final short CALL_LIB_7   = 0x6F;
  private static final short INCR_VAR_0 = 0x70;
  private static final short INCR_VAR_1 = 0x71;
  private static final short INCR_VAR_2 = 0x72;
  private static final short INCR_VAR_3 = 0x73;
  private static final short INCR_VAR_4 = 0x74;
  private static final short INCR_VAR_5 = 0x75;
  private static final short INCR_VAR_6 = 0x76;
  private static final short INCR_VAR_7 = 0x77;
  private static final short RESERVED_78 = 0x78;
  private static final short RESERVED_79 = 0x79;
  private static final short RESERVED_7A = 0x7A;
  private static final short RESERVED_7B = 0x7B;
  private static final short RESERVED_7C = 0x7C;
  private static final short RESERVED_7D = 0x7D;
  private static final short RESERVED_7E = 0x7E;
  private static final short RESERVED_7F = 0x7F;
  /**
   * A single-byte forward jump over 0 to 31 bytes. For JUMP_FW_3 at position 10, the dispatcher
   * does j += 3, giving 13, and the loop's j++ then makes 14. The target is therefore the byte
   * after the opcode plus n.
   */
  private static final short JUMP_FW_0 = 0x80;
  private static final short JUMP_FW_1 = 0x81;
  private static final short JUMP_FW_2 = 0x82;
  private static final short JUMP_FW_3 = 0x83;
  private static final short JUMP_FW_4 = 0x84;
  private static final short JUMP_FW_5 = 0x85;
  private static final short JUMP_FW_6 = 0x86;
  private static final short JUMP_FW_7 = 0x87;
  private static final short JUMP_FW_8 = 0x88;
  private static final short JUMP_FW_9 = 0x89;
  private static final short JUMP_FW_10 = 0x8A;
  private static final short JUMP_FW_11 = 0x8B;
  private static final short JUMP_FW_12 = 0x8C;
  private static final short JUMP_FW_13 = 0x8D;
  private static final short JUMP_FW_14 = 0x8E;
  private static final short JUMP_FW_15 = 0x8F;
  private static final short JUMP_FW_16 = 0x90;
  private static final short JUMP_FW_17 = 0x91;
  private static final short JUMP_FW_18 = 0x92;
  private static final short JUMP_FW_19 = 0x93;
  private static final short JUMP_FW_20 = 0x94;
  private static final short JUMP_FW_21 = 0x95;
  private static final short JUMP_FW_22 = 0x96;
  private static final short JUMP_FW_23 = 0x97;
  private static final short JUMP_FW_24 = 0x98;
  private static final short JUMP_FW_25 = 0x99;
  private static final short JUMP_FW_26 = 0x9A;
  private static final short JUMP_FW_27 = 0x9B;
  private static final short JUMP_FW_28 = 0x9C;
  private static final short JUMP_FW_29 = 0x9D;
  private static final short JUMP_FW_30 = 0x9E;
  private static final short JUMP_FW_31 = 0x9F;
  /**
   * A single-byte backward jump. The dispatcher subtracts n from the opcode's own position and
   * skips the loop increment, so JUMP_BW_4 at position 20 continues at 16.
   */
  private static final short JUMP_BW_0 = 0xA0;
  private static final short JUMP_BW_1 = 0xA1;
  private static final short JUMP_BW_2 = 0xA2;
  private static final short JUMP_BW_3 = 0xA3;
  private static final short JUMP_BW_4 = 0xA4;
  private static final short JUMP_BW_5 = 0xA5;
  private static final short JUMP_BW_6 = 0xA6;
  private static final short JUMP_BW_7 = 0xA7;
  private static final short JUMP_BW_8 = 0xA8;
  private static final short JUMP_BW_9 = 0xA9;
  private static final short JUMP_BW_10 = 0xAA;
  private static final short JUMP_BW_11 = 0xAB;
  private static final short JUMP_BW_12 = 0xAC;
  private static final short JUMP_BW_13 = 0xAD;
  private static final short JUMP_BW_14 = 0xAE;
  private static final short JUMP_BW_15 = 0xAF;
  private static final short JUMP_BW_16 = 0xB0;
  private static final short JUMP_BW_17 = 0xB1;
  private static final short JUMP_BW_18 = 0xB2;
  private static final short JUMP_BW_19 = 0xB3;
  private static final short JUMP_BW_20 = 0xB4;
  private static final short JUMP_BW_21 = 0xB5;
  private static final short JUMP_BW_22 = 0xB6;
  private static final short JUMP_BW_23 = 0xB7;
  private static final short JUMP_BW_24 = 0xB8;
  private static final short JUMP_BW_25 = 0xB9;
  private static final short JUMP_BW_26 = 0xBA;
  private static final short JUMP_BW_27 = 0xBB;
  private static final short JUMP_BW_28 = 0xBC;
  private static final short JUMP_BW_29 = 0xBD;
  private static final short JUMP_BW_30 = 0xBE;
  private static final short JUMP_BW_31 = 0xBF;
  private static final short TJUMP_FW_0 = 0xC0;
  private static final short TJUMP_FW_1 = 0xC1;
  private static final short TJUMP_FW_2 = 0xC2;
  private static final short TJUMP_FW_3 = 0xC3;
  private static final short TJUMP_FW_4 = 0xC4;
  private static final short TJUMP_FW_5 = 0xC5;
  private static final short TJUMP_FW_6 = 0xC6;
  private static final short TJUMP_FW_7 = 0xC7;
  private static final short TJUMP_FW_8 = 0xC8;
  private static final short TJUMP_FW_9 = 0xC9;
  private static final short TJUMP_FW_10 = 0xCA;
  private static final short TJUMP_FW_11 = 0xCB;
  private static final short TJUMP_FW_12 = 0xCC;
  private static final short TJUMP_FW_13 = 0xCD;
  private static final short TJUMP_FW_14 = 0xCE;
  private static final short TJUMP_FW_15 = 0xCF;
  private static final short TJUMP_FW_16 = 0xD0;
  private static final short TJUMP_FW_17 = 0xD1;
  private static final short TJUMP_FW_18 = 0xD2;
  private static final short TJUMP_FW_19 = 0xD3;
  private static final short TJUMP_FW_20 = 0xD4;
  private static final short TJUMP_FW_21 = 0xD5;
  private static final short TJUMP_FW_22 = 0xD6;
  private static final short TJUMP_FW_23 = 0xD7;
  private static final short TJUMP_FW_24 = 0xD8;
  private static final short TJUMP_FW_25 = 0xD9;
  private static final short TJUMP_FW_26 = 0xDA;
  private static final short TJUMP_FW_27 = 0xDB;
  private static final short TJUMP_FW_28 = 0xDC;
  private static final short TJUMP_FW_29 = 0xDD;
  private static final short TJUMP_FW_30 = 0xDE;
  private static final short TJUMP_FW_31 = 0xDF;
  /**
   * LOAD_VAR_31 is 0xFF, which completes the single-byte opcode space. The constants are shorts so
   * that values up to 0xFF stay positive and match the masked opcode s.
   */
  private static final short LOAD_VAR_0 = 0xE0;
  private static final short LOAD_VAR_1 = 0xE1;
  private static final short LOAD_VAR_2 = 0xE2;
  private static final short LOAD_VAR_3 = 0xE3;
  private static final short LOAD_VAR_4 = 0xE4;
  private static final short LOAD_VAR_5 = 0xE5;
  private static final short LOAD_VAR_6 = 0xE6;
  private static final short LOAD_VAR_7 = 0xE7;
  private static final short LOAD_VAR_8 = 0xE8;
  private static final short LOAD_VAR_9 = 0xE9;
  private static final short LOAD_VAR_10 = 0xEA;
  private static final short LOAD_VAR_11 = 0xEB;
  private static final short LOAD_VAR_12 = 0xEC;
  private static final short LOAD_VAR_13 = 0xED;
  private static final short LOAD_VAR_14 = 0xEE;
  private static final short LOAD_VAR_15 = 0xEF;
  private static final short LOAD_VAR_16 = 0xF0;
  private static final short LOAD_VAR_17 = 0xF1;
  private static final short LOAD_VAR_18 = 0xF2;
  private static final short LOAD_VAR_19 = 0xF3;
  private static final short LOAD_VAR_20 = 0xF4;
  private static final short LOAD_VAR_21 = 0xF5;
  private static final short LOAD_VAR_22 = 0xF6;
  private static final short LOAD_VAR_23 = 0xF7;
  private static final short LOAD_VAR_24 = 0xF8;
  private static final short LOAD_VAR_25 = 0xF9;
  private static final short LOAD_VAR_26 = 0xFA;
  private static final short LOAD_VAR_27 = 0xFB;
  private static final short LOAD_VAR_28 = 0xFC;
  private static final short LOAD_VAR_29 = 0xFD;
  private static final short LOAD_VAR_30 = 0xFE;
  private static final short LOAD_VAR_31 = 0xFF;
  /* ######################################################################## */
  public static final String DEFAULT_ENCODING = "iso-8859-1";
  /** Number of scripting library modules in the standard package.
   */
  public static final int  STDLIB_COUNT = 8;

  public static final String scriptLibType = "libr";
  public static final String scriptLibCreator = "iSct";
  public static final String scriptLibName = "iScriptLib";

  private int refCount;

  /**
   * Gates the debug() helper. While this is false, debug messages are dropped.
   */
  private boolean debug = false;


  /**
   * Holds arguments, local variables and temporaries for all active calls. It is allocated per
   * ScriptExecute and set back to null at the end of each run.
   */
  ScriptSlot[] stack;
  /**
   * Index of the top slot. It equals stackSize when the stack is empty and drops by one for each
   * push.
   */
  private int sp = 0;
  /**
   * Capacity of the stack. ScriptExecute pops until sp reaches this value, which is how it knows
   * the stack is empty.
   */
  private int stackSize;

  /**
   * The module loaded by the most recent ScriptExecute. ScriptFuncCall receives it as a parameter,
   * and getModules exposes it.
   */
  private ScriptModule modules;

    /**
     * Only records the stack size and marks the stack as empty. The array itself is created in
     * ScriptExecute, or in ScriptLibFuncCall if no stack exists yet.
     */
    public ScriptGlobals(int stacksize)
    {
      this.stackSize = stacksize;
      sp = stacksize;
      modules = null ;

    }

  /**
   * Returns null for scriptErrNone and for any code outside 1 to 14, so callers must handle a null
   * message.
   */
  public String ScriptErrorMessage(int errvalue)
    {
      String errorMsg = null;
        switch(errvalue) {
        case scriptErrNone:
            break;
        case scriptErrParam:
            errorMsg="invalid parameter";
            break;
        case scriptErrNotOpen:
            errorMsg="library is not open" ;
            break;
        case scriptErrUnexpected:
            errorMsg="unexpected call" ;
            break;
        case scriptErrMemory:
            errorMsg="memory error occurred" ;
            break;
        case scriptErrInvalidURI:
            errorMsg="URI format is invalid" ;
            break;
        case scriptErrFunctionNotFound:
            errorMsg="function not found" ;
            break;
        case scriptErrSyntax:
            errorMsg="syntax error" ;
            break;
        case scriptErrIllegalInstruction:
            errorMsg="illegal instruction encountered" ;
            break;
        case scriptErrVerificationFailed:
            errorMsg="code verification failed" ;
            break;
        case scriptErrNotImplemented:
            errorMsg="not implemented" ;
            break;
        case scriptErrExited:
            errorMsg="exit code" ;
            break;
        case scriptErrAborted:
            errorMsg="abort code" ;
            break;
        case scriptErrLibraryNotFound:
            errorMsg="script library not found" ;
            break;
        case scriptErrPageNotFound:
          errorMsg = "page not found";
        }

        return errorMsg;
    }



  /**
   * Expects text after the first '#' of the form name(arg, arg, ...), where each argument is a
   * quoted string, true, false or a number. Returns 0 and fills rs with the function's result, or
   * returns an error code. It throws when '#' is missing, when an argument is empty, or when the
   * module cannot be loaded.
   */
  public int ScriptExecute(String funcNameWithArgs,ScriptSlot rs ,byte[] moduleToExecute)throws Exception{
    int err=0;
    int fnamelength = 0;
    boolean functionFound = false;
    // Only the first '#' counts. Everything after it is both the function call text and the text
    // passed on to ScriptModule.
    int pos = funcNameWithArgs.indexOf('#');

    if(pos < 0) {
      throw new IllegalArgumentException( "Invalid Function for execution, '#' not found" );

    }

    String bytesOfFuncName = funcNameWithArgs.substring(pos+1);
    // An input ending in '#', such as "m#", has nothing after the marker and is rejected before
    // any module is built.
    if (bytesOfFuncName == null || bytesOfFuncName.length() == 0){
        return scriptErrInvalidURI;
    }

   debug("func:" + funcNameWithArgs);

    // The module is built before the '(' is found. A malformed call therefore still pays for
    // loading, and a loading exception propagates to the caller.
    modules = ScriptLoadModule(funcNameWithArgs, pos + 1, moduleToExecute);

    // strPos is left on the opening parenthesis for the argument parsing below
    int strPos = 0;
    // Counts name characters up to the first '('. For "f(1, 'a')" the loop stops with fnamelength
    // = 1 and strPos = 1, pointing at the '('.
    for (; strPos < bytesOfFuncName.length(); strPos++) {

      if (bytesOfFuncName.charAt(strPos) == '(') {
        functionFound = true;
        break;
      }
      fnamelength++;
    }

    if (!functionFound) return scriptErrInvalidURI;
    debug( "Finding Function '"+bytesOfFuncName + "' in module" );
    // A negative index means the module has no function with this name.
    int findex = modules.ScriptFindFunc(bytesOfFuncName.substring(0,fnamelength));
    int argc  = 0;

      if (findex<0) return scriptErrFunctionNotFound;

      // Takes the text between the '(' and the last character, which is assumed to be ')', and
      // splits it on commas. This pass only validates: a null or empty token throws, and
      // tokenCount is only logged. The real argument parsing happens in the loop below.
      StringParser st = new StringParser(bytesOfFuncName.substring(fnamelength+1,bytesOfFuncName.length()-1),",");
      int tokenCount = st.countTokens();
      String answers = null;
      while(st.hasMoreTokens()){
        answers = st.nextToken();
        if (answers == null || answers.length() == 0){
          debug("Parameter empty");
          throw new IllegalArgumentException( "Parameter passed to the function is empty" );
        }
        debug("answers " +answers);
      }
      debug("Count "+ tokenCount);

        // A fresh stack for every run. It is sized from stackSize, so a size of 256 set in
        // ScriptLibFuncCall carries over to later runs.
        stack = new ScriptSlot[stackSize];

        for (int j = 0; j < stack.length; j++)
             stack[j] = null;
        if (stack == null) return scriptErrMemory;


        int length;
        int i = length = stack.length;
        stackSize = length;
        // Resets the stack to empty before any argument is pushed.
        sp = i;

    // Each pass steps past the '(' or ',' at strPos, skips spaces, and stops at ')'. Otherwise it
    // pushes one slot and lets SlotParseConst fill it, moving strPos to the first byte after the
    // constant. For "f(1, 'a')", the int 1 goes to stack[stackSize-1] and "a" to
    // stack[stackSize-2], so the first argument ends up deepest, and argc becomes 2. "f()" exits
    // at once with argc 0.
    for(;;) {
      strPos++;
      while (bytesOfFuncName.charAt(strPos ) == ' ') strPos++;
      if (bytesOfFuncName.charAt(strPos) == ')') break;
      sp--;
      try {
        stack[sp] = new ScriptSlot();
        // The string is re-encoded as ISO-8859-1 on each pass, so byte positions match character
        // positions as long as every character fits in one byte.
        strPos = SlotParseConst(stack[sp], bytesOfFuncName.getBytes("iso-8859-1"), strPos);
        argc ++;
      }catch(Exception e){
        e.printStackTrace();
        break;
      }
      while (bytesOfFuncName.charAt(strPos) == ' ') strPos++;
      if (bytesOfFuncName.charAt(strPos) == ')') break;
      // Anything other than ',' or ')' after an argument is a syntax error. For example, "f(abc)"
      // parses as int 0 without moving, leaves 'a' at strPos and ends here.
      if (bytesOfFuncName.charAt(strPos) != ',') {
        err = scriptErrSyntax;
        break;
      }
    }
    // The number of parsed arguments must match the count declared by the function, or the call is
    // never made.
    if (argc != ((ScriptFunction) modules.getFuncTable().elementAt(findex)).getArgCount()) err = scriptErrVerificationFailed;

    if (err == 0) {
      // A nonzero code from the interpreter is returned at once.
      err = ScriptFuncCall(modules, findex);
      if (err != 0) return err;
      // After a normal return, the result has replaced the arguments and sits at the top of the
      // stack. It is copied into rs, and Slot_Free then drops the stack's reference without
      // freeing the value.
      rs.SlotCopy(stack[sp]);        // copy result to passed slot
      Slot_Free();	// free result
    }
        while (sp < stackSize) Slot_Pop();
        // The stack array is dropped after every run, whether the call succeeded, was never made
        // because of a syntax or count error, or failed its checks.
        stack = null;

    return err;

  }

  /**
   * Builds the ScriptModule from the text after offset and the module bytes. It throws
   * IllegalArgumentException for a null string or a null or empty byte array, and any exception
   * from the ScriptModule constructor is rethrown unchanged.
   */
  private ScriptModule ScriptLoadModule(String uriBytes,int offset,byte[] mdp )
     throws Exception

    {

    if (uriBytes == null) {
      throw new IllegalArgumentException( "Module path is not given, so cannot find Module" );
    }
    String localUriBytes = uriBytes.substring(offset,uriBytes.length());

    debug("localUriBytes:" +localUriBytes);

    if(mdp == null){
      throw new IllegalArgumentException( "Module is null" );
    }

    if (mdp.length == 0) {
      throw new IllegalArgumentException( "Module is empty" );
    }



        ScriptModule m = null;
      try {

              m = new ScriptModule( localUriBytes,   mdp);

      }catch(Exception ex)
          {
            throw ex;
          }


      if(m==null){
         throw new Exception("Problem Loading Script Module") ;
      }
        return m;


    }





  /**
   * Interprets one function of module m. The caller must already have pushed the function's
   * arguments, first argument deepest. Variables are addressed as stack[bp - k]: k from 0 to
   * argCount-1 are the arguments, and higher k are locals. For example, with two arguments at 255
   * and 254, bp is 255 and local 2 is at 253. A normal return replaces all arguments and locals
   * with a single result slot at bp.
   */
  private int ScriptFuncCall(ScriptModule m,  int findex )
    throws Exception

    {
        ScriptSlot xp;
        int err=0;
        ScriptFunction  func;
        int j, i, offset,func_code_size;
        short s;
        byte[] ip;
        Vector fArray;
        int    bp;
        if (m == null) return scriptErrVerificationFailed;
      // Any index at or past the function count is rejected before the function table is read.
      if (findex >= m.getFuncCount()) return scriptErrVerificationFailed;
        fArray = m.getFuncTable();
        func = (ScriptFunction) fArray.elementAt(findex);

        // bp is the slot of the first argument. With no arguments, bp is sp - 1, which is where
        // the first local or the result will be pushed.
        bp = sp + func.getArgCount() - 1;
        ip = func.getCode();

        // Allocate space for local variables
        for (i = 0; i < func.getVarCount(); i ++)
            Slot_Push_String(null);

        // Execute byte code
        // Slot types: 0 int, 1 float, 2 bool, 3 string, 4 invalid.
        // Backward jumps use continue to skip the increment at the end of the loop.
        func_code_size = func.getCodeSize();
        // j always points at the current opcode. Each case leaves j on the last byte it consumed,
        // and the j++ at the bottom of the loop then moves to the next opcode. Backward jumps use
        // continue and set j directly.
        j = 0;
        while (j < func_code_size) {
            // Masking turns the signed byte into 0..255 so that it matches the opcode constants.
            s = (short)(ip[j] & 0xff);

            switch (s) {
            case RESERVED_00:
                return scriptErrIllegalInstruction;

            case JUMP_FW:
                // Takes an unsigned one-byte offset counted from the byte after the instruction.
                // JUMP_FW at 10 with operand 5 continues at 17.
                offset = ip[++ j] & 0xff;

                j += offset;
                break;

            case JUMP_FW_W:
                // The shift sign-extends the high byte, but the char cast keeps only the low 16
                // bits, so the offset is unsigned. Bytes 0x01 and 0x2C give 300.
                i = ip[++ j] << 8;
                offset = (char)(i | (ip[++ j] & 0xff));
                j += offset;
                break;

            case JUMP_BW:
                // Java saves the left operand of -= before evaluating ++j, so this subtracts the
                // offset from the opcode's own position. JUMP_BW at 20 with operand 4 continues at
                // 16.
                j -= ip[++ j] & 0xff;
                continue;

            case JUMP_BW_W:
                // The two offset bytes are read in place without moving j, and the result is
                // subtracted from the opcode's position. Bytes 0x01 and 0x10 move back 272 bytes.
                j -= (char)((ip[j + 1] << 8) | (ip[j + 2] & 0xff));
                continue;

            case TJUMP_FW:
                offset = ip[++ j] & 0xff;

                // Acts as jump-if-false: the jump is taken when the top slot is invalid (type 4)
                // or its int value is 0. The condition is popped whether or not the jump is taken.
                if (stack[sp].getType() == 4 || stack[sp].getIntValue() == 0)
                    j += offset;
                Slot_Pop();
                break;

            case TJUMP_FW_W:
                i = ((int)ip[++ j]) << 8;

                offset = (char)(i | (ip[++ j] & 0xff));
                if (stack[sp].getType() == 4 || stack[sp].getIntValue() == 0)
                    j += offset;
                Slot_Pop();
                break;

            case TJUMP_BW:
                // A false or invalid condition jumps back from the opcode's position. A true
                // condition steps over the opcode and its one operand byte, and j += 2 is needed
                // because continue skips the normal increment.
                if (stack[sp].getType() == 4 || stack[sp].getIntValue() == 0)
                    j -= ip[j + 1] & 0xff;
                else
                    j += 2;
                Slot_Pop();
                continue;

            case TJUMP_BW_W:
                // Same as TJUMP_BW, but the not-taken path skips three bytes: the opcode and a
                // two-byte offset.
                if (stack[sp].getType() == 4 || stack[sp].getIntValue() == 0)
                    j -= (char)((ip[j + 1] << 8) | (ip[j + 2] & 0xff));
                else
                    j += 3;
                Slot_Pop();
                continue;

            case CALL:
                j ++;
                // The operand byte is the index of another function in the same module. The
                // callee's arguments must already be on the stack, and a normal return leaves one
                // result slot in their place.
                err = ScriptFuncCall(m, ip[j] );
                if (err != 0) return err;
                break;

            case CALL_LIB:
                j++;
                // The first operand byte is the library index and the second the function index.
                // The order is reversed from CALL_LIB_n.
                int lindex = ip[j];
                j++;
                findex = ip[j];
                err = ScriptLibFuncCall(lindex, findex );
                if (err != 0) return err;
                break;

            case CALL_LIB_W:
                j ++;
                // j finishes on the opcode position plus 3, so together with the loop increment
                // the next opcode is read four bytes after this one.
                lindex = (char)((ip[j] << 8) | ip[j + 1]);
                j ++;
                findex = ip[j];
                err = ScriptLibFuncCall(lindex, findex );
                if (err != 0) return err;
                j ++;
                break;

            case CALL_URL:
                j++;
                findex = (int)ip[j];
                j++;
                int uindex = ip[j];
                // ScriptUrlFuncCall always returns scriptErrNotImplemented, so reaching any
                // CALL_URL form ends execution with that code.
                err = ScriptUrlFuncCall(findex, uindex );
                if (err != 0) return err;
                break;

            case CALL_URL_W:
                j ++;
                uindex = (char)((ip[j] << 8) | ip[j + 1]);
                j ++;
                findex = ip[j];
                err = ScriptUrlFuncCall(uindex, findex );
                if (err != 0) return err;
                // As with CALL_LIB_W, the next opcode is read four bytes after this one.
                j ++;
                break;

            case LOAD_VAR:
                // Pushes a copy, so later changes to the pushed slot do not affect the variable.
                Slot_Push_Var(stack[bp - ip[++j]]);
                break;

            case STORE_VAR:
                // Moves the top value into the variable and drops the top slot, so the stack
                // shrinks by one.
                Slot_Save_Var(stack[bp - ip[++ j]]);
                break;

            case INCR_VAR:
                xp = stack[bp - ip[++ j]];
                // A non-int variable is converted to int first, then incremented in place without
                // touching the stack.
                if (xp.getType() != 0) xp.SlotToInteger();
                xp.setIntValue(xp.getIntValue() + 1);
                break;

            case DECR_VAR:
                xp = stack[bp - ip[++ j]];
                if (xp.getType() != 0) xp.SlotToInteger();
                xp.setIntValue(xp.getIntValue() - 1);
                break;

            case LOAD_CONST:
                 Vector constPool = m.getConstPool();
                 // The operand byte indexes the module's constant pool, and the entry is pushed as
                 // a copy so the pool entry stays unchanged.
                 Slot_Push_Var((ScriptSlot) constPool.elementAt(ip[++ j]));
                 break;

            case LOAD_CONST_W:
                constPool = m.getConstPool();
                // The index is big-endian over the next two bytes, and the char cast limits it to
                // 0..65535.
                i = ip[++ j] << 8;
                Slot_Push_Var((ScriptSlot) constPool.elementAt((char)(i | ip[++ j])));
                break;

            case CONST_0:
               Slot_Push_Integer(0);
               break;

            case CONST_1:
               Slot_Push_Integer(1);
               break;

            case CONST_M1:
               Slot_Push_Integer(-1);
               break;

            case CONST_ES:
               // An empty string is represented as a string slot (type 3) with a null value.
               Slot_Push_String(null);
               break;

            case CONST_INVALID:
               Slot_Push_Invalid();
               break;

            case CONST_TRUE:
               Slot_Push_True();
               break;

            case CONST_FALSE:
               Slot_Push_False();
               break;

            case INCR:
               // Changes the top slot in place after converting it to int if needed, so stack
               // depth is unchanged.
               xp = stack[sp];
               if (xp.getType() != 0) xp.SlotToInteger();
               xp.setIntValue(xp.getIntValue() + 1);
               break;

            case DECR:
               xp = stack[sp];
               if (xp.getType() != 0) xp.SlotToInteger();
               xp.setIntValue(xp.getIntValue() - 1);
               break;

            case ADD_ASG:
               // Adds the top value into variable k and then pops the top. SlotMixedOp picks the
               // working type: 0 adds ints, 1 adds doubles, 3 concatenates strings. Any other type
               // leaves the variable unchanged.
               xp = stack[bp - ip[++ j]];
               ScriptType sum = stack[sp].SlotMixedOp(xp);
               String s1,s2;
               String s3;
               double val2,val1;
               int val;
               switch (sum.getType()) {
                   case 0:
                       val = xp.getIntValue() + stack[sp].getIntValue();
                       xp.setIntValue(val);
                       break;

                   case 1:
                       val1 = xp.getDoubleValue();
                       val2 = stack[sp].getDoubleValue();
                       xp.setDoubleValue(val1 + val2);
                       break;

                   case 3:
                       // Note that for strings we allow the left hand operand to
                       // be "invalid" - in this case it is treated as an empty string
                       s1 = xp.getStringValue();
                       s2 = stack[sp].getStringValue();
                       // A null right-hand string adds nothing. A null left-hand string takes the
                       // right-hand text as is, so concatenating onto an empty string works.
                       if(s2!=null) {

                           if(s1!=null) {
                               s3 = s1 + s2;
                               xp.setStringValue(s3);
                           }else {
                               s3 = new String(s2);

                               xp.setStringValue(s3);
                           }
                       }

                       break;
               }

               Slot_Pop();
               break;

            case SUB_ASG:
               xp = stack[bp - ip[++ j]];
               // Uses double subtraction if either side is a double, otherwise int subtraction.
               // Unlike ADD_ASG, the top is dropped with Slot_Free rather than popped with
               // SlotFree.
               if (xp.getType() == 1 ||
                   stack[sp].getType() == 1) {
                   val2 = xp.getDoubleValue();
                   val1 = stack[sp].getDoubleValue();
                   xp.setDoubleValue(val2 - val1);
               } else {
                    val = xp.getIntValue() - stack[sp].getIntValue();
                    xp.setIntValue(val);
               }
               Slot_Free();
               break;

            case UMINUS:
               // A double is negated as a double. Any other type is first converted to int and
               // then negated, so negating the string "5" gives the int -5 only if SlotToInteger
               // parses it that way.
               if (stack[sp].getType() == 1)
               {
                  val2 = stack[sp].getDoubleValue();
                  val1 = -val2;
                  stack[sp].setDoubleValue(val1);
               }
               else
               {
                  xp = stack[sp];
                  if (xp.getType() != 0) xp.SlotToInteger();
                  stack[sp].setIntValue(stack[sp].getIntValue() * -1);
               }
               break;

            case ADD:
                // For binary operators, the right operand is the top slot and the left operand the
                // slot below it. The result is written into the left slot and the top is removed,
                // so the stack shrinks by one. Pushing 2 and then 3 and running ADD leaves the int
                // 5.
                xp = stack[sp + 1];
                sum = stack[sp].SlotMixedOp(xp);
                switch (sum.getType()) {
                case 0:
                    val = xp.getIntValue() + stack[sp].getIntValue();
                    xp.setIntValue(val);
                    break;

                case 1:
                    val1 = xp.getDoubleValue();
                    val2 = stack[sp].getDoubleValue();
                    xp.setDoubleValue(val1 + val2);
                    break;

                case 3:
                    // Note that for strings we allow the left hand operand to
                    // be "invalid" - in this case it is treated as an empty string
                    s1 = xp.getStringValue();
                    s2 = stack[sp].getStringValue();
                    if(s2!=null) {

                        if(s1!=null) {
                            s3 = s1 + s2;
                            xp.setStringValue(s3);
                        }else {
                            s3 = new String(s2);

                            xp.setStringValue(s3);
                        }
                    }

                    break;
                }
                Slot_Pop();
                break;

            case SUB:
               // Pushing 7 and then 2 and running SUB leaves 5. The value pushed first is always
               // the minuend.
               xp = stack[sp + 1];
               if (xp.getType() == 1 ||
                   stack[sp].getType() == 1) {
                   val1 = xp.getDoubleValue();
                   val2 = stack[sp].getDoubleValue();
                   xp.setDoubleValue(val1 - val2);
               } else {
                   val = xp.getIntValue() - stack[sp].getIntValue();
                   xp.setIntValue(val);
               }
               Slot_Free();
               break;

            case MUL:
                xp = stack[sp + 1];
                if (xp.getType() == 1 ||
                    stack[sp].getType() == 1) {
                    val1 = xp.getDoubleValue();
                    val2 = stack[sp].getDoubleValue();
                    xp.setDoubleValue(val1 * val2);
                } else {
                    val = xp.getIntValue() * stack[sp].getIntValue();
                    xp.setIntValue(val);
                }
                Slot_Free();
                break;

            case DIV:
                xp = stack[sp + 1];
                if (xp.getType() == 1 ||
                    stack[sp].getType() == 1) {
                    val1 = xp.getDoubleValue();
                    val2 = stack[sp].getDoubleValue();
                    xp.setDoubleValue(val1 / val2);
                } else {
                    // Two ints always produce a double, so 7 / 2 gives 3.5. An int zero divisor
                    // produces Infinity or NaN instead of an exception, because the division is
                    // done in double.
                    xp.setDoubleValue((double) xp.getIntValue() / stack[sp].getIntValue());
                }
                Slot_Free();
                break;

            case IDIV:
                // Both operands are converted to int before dividing, so 7 IDIV 2 gives 3. A zero
                // divisor throws ArithmeticException, which leaves ScriptFuncCall uncaught.
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                    xp.setType(stack[sp].getType());
                }
                // Java int division rounds toward zero, so -7 IDIV 2 gives -3.
                xp.setIntValue(xp.getIntValue() / stack[sp].getIntValue());
                Slot_Free();
                break;

            case REM:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                    xp.setType(stack[sp].getType());
                }
                // Java's % takes the sign of the left operand: -7 REM 2 gives -1. A zero divisor
                // throws ArithmeticException.
                xp.setIntValue(xp.getIntValue() % stack[sp].getIntValue());
                Slot_Free();
                break;

            case B_AND:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                // The operation is applied only when both slots are ints after conversion.
                // Otherwise the left slot keeps whatever conversion left in it, and the top is
                // still dropped.
                if (xp.getType() == 0) {
                  if (stack[sp].getType() == 0) {
                    xp.setIntValue(xp.getIntValue() & stack[sp].getIntValue());
                  }
                }
                Slot_Free();
                break;

            case B_OR:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                  if (stack[sp].getType() == 0) {
                    xp.setIntValue(xp.getIntValue() | stack[sp].getIntValue());
                  }
                }
                Slot_Free();
                break;

            case B_XOR:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                  if (stack[sp].getType() == 0) {
                    xp.setIntValue(xp.getIntValue() ^ stack[sp].getIntValue());
                  }
                }
                Slot_Free();
                break;

            case B_NOT:
                xp = stack[sp];
                if (xp.getType() != 0) xp.SlotToInteger();
                // Bitwise complement on an int: ~5 gives -6.
                if (xp.getType() == 0)
                   xp.setIntValue(~xp.getIntValue());
                break;

            case B_LSHIFT:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                  if (stack[sp].getType() == 0) {
                    // Java uses only the low 5 bits of the shift count, so 1 << 33 gives 2.
                    xp.setIntValue(xp.getIntValue() << stack[sp].getIntValue());
                  }
                }
                Slot_Free();
                break;

            case B_RSSHIFT:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                  if (stack[sp].getType() == 0) {
                    // An arithmetic shift keeps the sign: -8 >> 1 gives -4.
                    xp.setIntValue(xp.getIntValue() >> stack[sp].getIntValue());
                  }
                }
                Slot_Free();
                break;

            case B_RSZSHIFT:
                if (stack[sp].getType() != 0) {
                    stack[sp].SlotToInteger();
                }
                xp = stack[sp + 1];
                if (xp.getType() != 0) {
                    xp.SlotToInteger();
                }
                if (xp.getType() == 0) {
                  if (stack[sp].getType() == 0) {
                    // A logical shift fills with zeros: -8 >>> 28 gives 15.
                    xp.setIntValue(xp.getIntValue() >>> stack[sp].getIntValue());
                  }
                }
                Slot_Free();
                break;

            case EQ:
                xp = stack[sp + 1];
                sum = stack[sp].SlotMixedOp(xp);
                // Ints and booleans are compared by their int values, doubles by their double
                // values, and strings through ScriptStrCompare. The left slot is replaced with a
                // boolean 1 or 0, and for any other mixed type it is left as is before the top is
                // popped.
                switch (sum.getType()) {
                case 0:
                case 2:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getIntValue() == stack[sp].getIntValue()) ? 1 : 0);
                    break;

                case 1:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getDoubleValue() == stack[sp].getDoubleValue()) ? 1 : 0);
                    break;

                case 3:
                    s1 = xp.getStringValue();
                    s2 = stack[sp].getStringValue();

                    xp.SlotReplace(ScriptSlot.boolScriptType,   ScriptStrCompare(s1,s2) == 0 ? 1 : 0);

                    break;
                }
                Slot_Pop();
                break;


            case LE:
               xp = stack[sp + 1];
               sum = stack[sp].SlotMixedOp(xp);
                // Unlike EQ and NE, booleans (type 2) have no case here. For two booleans the left
                // slot is left as is, so the result is not a comparison result.
                switch (sum.getType()) {
                case 0:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getIntValue() <= stack[sp].getIntValue()) ? 1 : 0);
                    break;

                case 1:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getDoubleValue() <= stack[sp].getDoubleValue()) ? 1 : 0);
                    break;

                case 3:
                    s1 = xp.getStringValue();
                    s2 = stack[sp].getStringValue();

                        // Strings are ordered with ScriptStrCompare, so a null (empty) string
                        // sorts before any non-null string.
                        xp.SlotReplace(ScriptSlot.boolScriptType, ScriptStrCompare(s1,s2) <= 0 ? 1 : 0);

                    break;
                }

                Slot_Pop();
                break;


            case LT:
                xp = stack[sp + 1];
                sum = stack[sp].SlotMixedOp(xp);
                switch (sum.getType()) {
                case 0:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getIntValue() < stack[sp].getIntValue()) ? 1 : 0);
                    break;

                case 1:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getDoubleValue() < stack[sp].getDoubleValue()) ? 1 : 0);
                    break;

                case 3:
                    s1 = xp.getStringValue();
                    s2 = stack[sp].getStringValue();

                    xp.SlotReplace(ScriptSlot.boolScriptType, ScriptStrCompare(s1,s2) < 0 ? 1 : 0);

                    break;
                }
                Slot_Pop();
                break;

            case GE:
               xp = stack[sp + 1];
                sum = stack[sp].SlotMixedOp(xp);
                switch (sum.getType()) {
                case 0:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getIntValue() >= stack[sp].getIntValue()) ? 1 : 0);
                    break;

                case 1:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getDoubleValue() >= stack[sp].getDoubleValue()) ? 1 : 0);
                    break;

                case 3:
                    s1 = xp.getStringValue();
                    s2 = stack[sp].getStringValue();

                    xp.SlotReplace(ScriptSlot.boolScriptType, ScriptStrCompare(s1,s2) >= 0 ? 1 : 0);

                    break;
                }
                Slot_Pop();
                break;

            case GT:
               xp = stack[sp + 1];
                sum = stack[sp].SlotMixedOp(xp);
                switch (sum.getType()) {
                case 0:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getIntValue() > stack[sp].getIntValue()) ? 1 : 0);
                    break;

                case 1:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getDoubleValue() > stack[sp].getDoubleValue()) ? 1 : 0);
                    break;

                case 3:
                    s1 = xp.getStringValue();
                    s2 =  stack[sp].getStringValue();

                    xp.SlotReplace(ScriptSlot.boolScriptType, ScriptStrCompare(s1,s2) > 0 ? 1 : 0);

                    break;
                }
                Slot_Pop();
                break;

            case NE:
               xp = stack[sp + 1];
                sum = stack[sp].SlotMixedOp(xp);
                switch (sum.getType()) {
                case 0:
                case 2:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getIntValue() != stack[sp].getIntValue()) ? 1 : 0);
                    break;

                case 1:
                    xp.SlotReplace(ScriptSlot.boolScriptType,
                                   (xp.getDoubleValue() != stack[sp].getDoubleValue()) ? 1 : 0);
                    break;

                case 3:
                    s1 = xp.getStringValue();
                    s2 = stack[sp].getStringValue();
                    xp.SlotReplace(ScriptSlot.boolScriptType, ScriptStrCompare(s1,s2) != 0 ? 1 : 0);

                    break;
                }
                Slot_Pop();
                break;

            case NOT:
                xp = stack[sp];
                // Converts the top to boolean and replaces it with the negation of its int value.
                // A conversion or set failure is printed, and the slot keeps whatever state it
                // reached.
                if (xp.getType() != 2) xp.SlotToBoolean();
                try
                {
                  stack[sp].setBoolValue(stack[sp].getIntValue() == 0);
                }catch(Exception e)
                {
                  e.printStackTrace();
                }

                break;

            case SCAND:
                try
                {
                    // Tests a converted copy so that the original top slot keeps its type. If the
                    // value is invalid or false, an extra false is pushed above it; if it is true,
                    // the stack is unchanged.
                    ScriptSlot copy = new ScriptSlot();
                    copy.SlotCopy(stack[sp]);
                    copy.SlotToBoolean();
                    if (stack[sp].getType() == 4 ||
                        copy.getIntValue() == 0)
                        Slot_Push_False();
                    copy.SlotFree();
                }catch(Exception e)
                {
                  e.printStackTrace();
                }
                break;

            case SCOR:
                try
                {
                  // Converts the top to boolean in place. A false value is overwritten with true;
                  // otherwise a false is pushed above it.
                  xp = stack[sp];
                  if (xp.getType()!=2) xp.SlotToBoolean();
                  if (stack[sp].getType() == 2 &&
                      stack[sp].getIntValue() == 0)
                    stack[sp].setBoolValue(true);
                    else
                      Slot_Push_False();
                }catch(Exception e)
                {
                  e.printStackTrace();
                }
                break;

            case TOBOOL:
              xp = stack[sp];
              if (xp.getType()!=2) xp.SlotToBoolean();
              break;

            case POP:
               Slot_Pop();
               break;

            case RESERVED_3D:
            case RESERVED_3E:
            case RESERVED_3F:
            case DBG:
                // DBG and the opcodes 0x3D to 0x3F stop execution with
                // scriptErrIllegalInstruction.
                return scriptErrIllegalInstruction;

            case RETURN_ES:
               // Pushes an empty string as the return value and then falls through to RETURN's
               // cleanup.
               Slot_Push_String(null);
               // fall through - same as RETURN from here

            case RETURN:
               // cleanUpVars moves the top value into slot bp and discards all arguments and
               // locals above it, which leaves one result slot in place of the arguments.
               cleanUpVars(bp);
               return 0;

            case ISVALID:
               // Replaces the top with a boolean that is false only for an invalid slot. The test
               // is taken before SlotFree clears the slot.
               boolean valid = stack[sp].getType() != 4;
                stack[sp].SlotFree();
               stack[sp].setBoolValue(valid);
               stack[sp].setType(2);
              break;

            case TYPEOF:
               // Replaces the top with its own type code as an int, from 0 for int to 4 for
               // invalid.
               stack[sp].SlotReplace(ScriptSlot.intScriptType,stack[sp].getType());
              break;

            case RESERVED_78:
            case RESERVED_79:
            case RESERVED_7A:
            case RESERVED_7B:
            case RESERVED_7C:
            case RESERVED_7D:
            case RESERVED_7E:
            case RESERVED_7F:
                return scriptErrIllegalInstruction;

            case STORE_VAR_0:
            case STORE_VAR_1:
            case STORE_VAR_2:
            case STORE_VAR_3:
            case STORE_VAR_4:
            case STORE_VAR_5:
            case STORE_VAR_6:
            case STORE_VAR_7:
            case STORE_VAR_8:
            case STORE_VAR_9:
            case STORE_VAR_10:
            case STORE_VAR_11:
            case STORE_VAR_12:
            case STORE_VAR_13:
            case STORE_VAR_14:
            case STORE_VAR_15:
               // The variable number comes from the opcode's low 4 bits. 0x43 stores into stack[bp
               // - 3] and drops the top.
               Slot_Save_Var(stack[bp - (ip[j] & 0x0f)]);
               break;

            case LOAD_CONST_0:
            case LOAD_CONST_1:
            case LOAD_CONST_2:
            case LOAD_CONST_3:
            case LOAD_CONST_4:
            case LOAD_CONST_5:
            case LOAD_CONST_6:
            case LOAD_CONST_7:
            case LOAD_CONST_8:
            case LOAD_CONST_9:
            case LOAD_CONST_10:
            case LOAD_CONST_11:
            case LOAD_CONST_12:
            case LOAD_CONST_13:
            case LOAD_CONST_14:
            case LOAD_CONST_15:
              ScriptSlot tempSlot = null;
              // The constant index is the opcode's low 4 bits: 0x52 loads pool entry 2.
              int index =  0x0f & ip[j];
              try
              {
                tempSlot = (ScriptSlot) m.getConstPool().elementAt(index);

              }catch(Exception ex )
              {
                ex.printStackTrace();
              }
              Slot_Push_Var(tempSlot);
               break;

            case CALL_0:
            case CALL_1:
            case CALL_2:
            case CALL_3:
            case CALL_4:
            case CALL_5:
            case CALL_6:
            case CALL_7:
               // The function index is the opcode's low 3 bits, so only functions 0 to 7 can be
               // reached this way.
               err = ScriptFuncCall(m,  ( ip[j] & 0x07 ) );
               if (err != 0) return err;
               break;

            case CALL_LIB_0:
            case CALL_LIB_1:
            case CALL_LIB_2:
            case CALL_LIB_3:
            case CALL_LIB_4:
            case CALL_LIB_5:
            case CALL_LIB_6:
            case CALL_LIB_7:
               // The function index comes from the opcode's low 3 bits and the library index from
               // the following byte. This order is reversed from CALL_LIB.
               findex = ip[j] & 0x07;
                ++j;
                lindex = ip[j];
               err = ScriptLibFuncCall(lindex, findex );
               if (err != 0) return err;
               break;

            case INCR_VAR_0:
            case INCR_VAR_1:
            case INCR_VAR_2:
            case INCR_VAR_3:
            case INCR_VAR_4:
            case INCR_VAR_5:
            case INCR_VAR_6:
            case INCR_VAR_7:
               // Increments variable 0 to 7, taken from the low 3 bits, after converting it to
               // int.
               xp = stack[bp - (ip[j] & 0x07)];
                if (xp.getType() != 0) xp.SlotToInteger();
                xp.setIntValue(xp.getIntValue() + 1);
               break;

            case JUMP_FW_0:
            case JUMP_FW_1:
            case JUMP_FW_2:
            case JUMP_FW_3:
            case JUMP_FW_4:
            case JUMP_FW_5:
            case JUMP_FW_6:
            case JUMP_FW_7:
            case JUMP_FW_8:
            case JUMP_FW_9:
            case JUMP_FW_10:
            case JUMP_FW_11:
            case JUMP_FW_12:
            case JUMP_FW_13:
            case JUMP_FW_14:
            case JUMP_FW_15:
            case JUMP_FW_16:
            case JUMP_FW_17:
            case JUMP_FW_18:
            case JUMP_FW_19:
            case JUMP_FW_20:
            case JUMP_FW_21:
            case JUMP_FW_22:
            case JUMP_FW_23:
            case JUMP_FW_24:
            case JUMP_FW_25:
            case JUMP_FW_26:
            case JUMP_FW_27:
            case JUMP_FW_28:
            case JUMP_FW_29:
            case JUMP_FW_30:
            case JUMP_FW_31:
               // j stays on the opcode, so together with the loop increment the target is the
               // opcode position plus 1 plus n.
               j += ip[j] & 0x1f;
               break;

            case JUMP_BW_0:
            case JUMP_BW_1:
            case JUMP_BW_2:
            case JUMP_BW_3:
            case JUMP_BW_4:
            case JUMP_BW_5:
            case JUMP_BW_6:
            case JUMP_BW_7:
            case JUMP_BW_8:
            case JUMP_BW_9:
            case JUMP_BW_10:
            case JUMP_BW_11:
            case JUMP_BW_12:
            case JUMP_BW_13:
            case JUMP_BW_14:
            case JUMP_BW_15:
            case JUMP_BW_16:
            case JUMP_BW_17:
            case JUMP_BW_18:
            case JUMP_BW_19:
            case JUMP_BW_20:
            case JUMP_BW_21:
            case JUMP_BW_22:
            case JUMP_BW_23:
            case JUMP_BW_24:
            case JUMP_BW_25:
            case JUMP_BW_26:
            case JUMP_BW_27:
            case JUMP_BW_28:
            case JUMP_BW_29:
            case JUMP_BW_30:
            case JUMP_BW_31:
                // Moves back n bytes from the opcode's position, and continue skips the loop
                // increment.
                j -= ip[j] & 0x1f;
                continue;

            case TJUMP_FW_0:
            case TJUMP_FW_1:
            case TJUMP_FW_2:
            case TJUMP_FW_3:
            case TJUMP_FW_4:
            case TJUMP_FW_5:
            case TJUMP_FW_6:
            case TJUMP_FW_7:
            case TJUMP_FW_8:
            case TJUMP_FW_9:
            case TJUMP_FW_10:
            case TJUMP_FW_11:
            case TJUMP_FW_12:
            case TJUMP_FW_13:
            case TJUMP_FW_14:
            case TJUMP_FW_15:
            case TJUMP_FW_16:
            case TJUMP_FW_17:
            case TJUMP_FW_18:
            case TJUMP_FW_19:
            case TJUMP_FW_20:
            case TJUMP_FW_21:
            case TJUMP_FW_22:
            case TJUMP_FW_23:
            case TJUMP_FW_24:
            case TJUMP_FW_25:
            case TJUMP_FW_26:
            case TJUMP_FW_27:
            case TJUMP_FW_28:
            case TJUMP_FW_29:
            case TJUMP_FW_30:
            case TJUMP_FW_31:
               // Conditional forward jump with the offset taken from the low 5 bits. It is taken
               // on an invalid or zero condition, and the condition is popped either way.
               if (stack[sp].getType() == 4 ||
                   stack[sp].getIntValue() == 0)
                    j += (ip[j] & 0x1f);
                Slot_Pop();
                break;

            case LOAD_VAR_0:
            case LOAD_VAR_1:
            case LOAD_VAR_2:
            case LOAD_VAR_3:
            case LOAD_VAR_4:
            case LOAD_VAR_5:
            case LOAD_VAR_6:
            case LOAD_VAR_7:
            case LOAD_VAR_8:
            case LOAD_VAR_9:
            case LOAD_VAR_10:
            case LOAD_VAR_11:
            case LOAD_VAR_12:
            case LOAD_VAR_13:
            case LOAD_VAR_14:
            case LOAD_VAR_15:
            case LOAD_VAR_16:
            case LOAD_VAR_17:
            case LOAD_VAR_18:
            case LOAD_VAR_19:
            case LOAD_VAR_20:
            case LOAD_VAR_21:
            case LOAD_VAR_22:
            case LOAD_VAR_23:
            case LOAD_VAR_24:
            case LOAD_VAR_25:
            case LOAD_VAR_26:
            case LOAD_VAR_27:
            case LOAD_VAR_28:
            case LOAD_VAR_29:
            case LOAD_VAR_30:
            case LOAD_VAR_31:
               // Pushes a copy of variable 0 to 31, taken from the low 5 bits. 0xE2 loads stack[bp
               // - 2].
               Slot_Push_Var(stack[bp - (ip[j] & 0x1f)]);
               break;

        }
            // Every case that breaks out of the switch ends here, so j moves past the last byte
            // that case consumed.
            j++;
        }

        // Running off the end of the code acts like RETURN_ES: the function returns an empty
        // string in place of its arguments.
        Slot_Push_String(null);  // Default return is empty string
        cleanUpVars(bp);
        return 0;

    }


  /**
   * Calls function findex of standard library lindex through WmlsLib.ScriptStdFuncCall. Afterward
   * it pops as many argument slots as the library reports through the ArgCount holder, then pushes
   * one slot holding a copy of result. A result slot is pushed even when an error code is
   * returned.
   */
  private int ScriptLibFuncCall(int lindex, int findex)
    throws Exception {

    int err=0;
    int argc = 0;

    // The holder starts at 0 and is passed to the library, which can update it. If lindex is out
    // of range the count stays 0, so no slots are popped.
    ArgCount arg = new ArgCount(argc);
    ScriptSlot result = new ScriptSlot();
    argc = arg.getArgCount();

    // Indexes at or above STDLIB_COUNT (8) report scriptErrLibraryNotFound. The exception here is
    // thrown only so that a stack trace is printed.
    if (lindex >= STDLIB_COUNT) {
       err = scriptErrLibraryNotFound;

      try {
        throw new Exception("scriptErrLibraryNotFound");
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }else {

      try {

        if (stack == null) {
          // Used only when no stack exists at this point. It creates a 256-slot stack, overwrites
          // stackSize for later runs, and pushes one empty slot before the library sees the stack.
          this.stackSize = 256;
          sp = 256;
          stack = new ScriptSlot[stackSize];
          sp = stackSize = stack.length;
          Slot_Alloc();
        }

            err = WmlsLib.ScriptStdFuncCall(stack, lindex, findex, arg, sp, result);
          argc = arg.getArgCount();
          // A nonzero library code is kept as err. The exception thrown here only prints a trace,
          // and only exceptions that leave err at 0 turn it into scriptErrUnexpected.
          if (err != 0){
            throw new Exception("Library function thrown error");
          }
      }catch(Exception e) {
        e.printStackTrace();
        if (err == 0) err = scriptErrUnexpected;
      }

    }



      while (argc-- > 0) Slot_Pop();
      // After the arguments are popped, the library's result takes their place as a new top slot.
      Slot_Alloc();
      stack[sp].SlotCopy(result);
    return err;
    }





  private int ScriptUrlFuncCall(int uindex, int findex ) {
      // Not implemented
      return scriptErrNotImplemented;
    }





  /**
   * Returns the module loaded by the latest ScriptExecute, or null if none has run yet.
   */
  public ScriptModule getModules(){
    return modules;
  }


// Push an unpopulated slot onto the stack
  private void Slot_Alloc() {
    // No bound check: pushing with sp at 0 throws ArrayIndexOutOfBoundsException.
    sp --;
        stack[sp] = new ScriptSlot();
    }

  /**
   * Drops the stack's reference without calling SlotFree, which is useful when the slot's contents
   * have already been moved or copied elsewhere.
   */
  private void Slot_Free() {
        stack[sp] = null;
    sp ++;
    }

  private void Slot_Push_Integer(int v)
  {
      Slot_Alloc();
      stack[sp].setType(0);
      stack[sp].setIntValue(v);
  }

  /**
   * v is read as a zero-terminated byte string and decoded as ISO-8859-1: {'h','i',0,'x'} gives
   * "hi". A null v pushes a string slot with a null value, which is the empty string. An array
   * with no 0 byte runs past its end and throws.
   */
  private void Slot_Push_String(byte v[])
   {
       // Populate the string value on the stack
       Slot_Alloc();
       stack[sp].setType(3);
       stack[sp].setStringValue(null);
       if (v != null) {
         int len;
         for (len=0;v[len]!=0;len++);  // count length
           String s = null;
           try {
              s = new String(v, 0, len , "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
        }
         stack[sp].setStringValue(s);
       }
  }

  /**
   * Like Slot_Push_String, but decodes exactly len bytes and does not look for a terminator.
   */
  private void Slot_Push_String_Of_Length(byte v[],int len)
   {
       // Populate the string value on the stack
       Slot_Alloc();
       stack[sp].setType(3);
       stack[sp].setStringValue(null);
       if (v != null) {
        String s = null;
        try {
           s = new String(v, 0, len, "iso-8859-1");
         }
         catch(UnsupportedEncodingException e) {}
       stack[sp].setStringValue(s);
       }
  }

  private void Slot_Push_Boolean(boolean v)
  {
      Slot_Alloc();
      stack[sp].setType(2);
      stack[sp].setBoolValue(v);
  }

  private void Slot_Push_False() { Slot_Push_Boolean(false);}
  private void Slot_Push_True() { Slot_Push_Boolean(true);}

  private void Slot_Push_Invalid() {
       Slot_Alloc();
      stack[sp].setType(4);
  }

  /**
   * Pushes a new slot and copies bp into it. A failed copy is swallowed and leaves the pushed slot
   * unpopulated.
   */
  private void Slot_Push_Var(ScriptSlot bp) {
           Slot_Alloc();
       try
       {
         stack[sp].SlotCopy(bp);
       }catch(Exception e)
       {

       }
  }

  /**
   * Moves the top slot's value into the variable slot, then drops the top. A failed move is
   * swallowed, but the top is still removed.
   */
  private void Slot_Save_Var(ScriptSlot bp) {
    try {
      bp.SlotMove(stack[sp]);
    }catch(Exception e)
    {

    }
      Slot_Free();
  }

  /**
   * Unlike Slot_Free, this calls SlotFree on the top slot before dropping it.
   */
  private void Slot_Pop() {
      stack[sp].SlotFree();
       Slot_Free();
   }




    /**
     * Does nothing and always reports success. The modules field is left as it is.
     */
    public int ScriptUnloadModules()
    {

        return 0;
    }


    private String ScriptStrCopy(byte[] str) {
        // Decodes the whole array as ISO-8859-1, and a null array gives null.
        return ScriptStrCopyEx(str,str!=null?str.length:0);
    }

    private String ScriptStrCopyEx(byte[] str, int len) {
       String res = null;
       // A null array returns null before len is used.
       if (str == null) return null;
       try
       {
         res = new String(str,0,len,"iso-8859-1");
       }
       catch(UnsupportedEncodingException e)
       {
         //ignore error
       }

        return res;
    }

    private void ScriptStrFree(byte[] str) {
        return ;
    }

    /**
     * Orders null (the empty string) before any non-null string and treats two nulls as equal.
     * Everything else uses String.compareTo, so "a" against "b" gives a negative value.
     */
    private int ScriptStrCompare(String s1, String s2) {
        int res;

        if (s1 == null)
            if (s2 == null)
                res = 0;
            else
                res = -1;
        else if (s2 == null)
            res = 1;
        else
            res = s1.compareTo(s2);

        return res;
    }

    /**
     * Parses one literal starting at byte pos into slot and returns the index just past it: a
     * quoted string, true, false, or a decimal number. A null slot, a null array, or pos 0 returns
     * 11 without touching the slot.
     */
    private int SlotParseConst(ScriptSlot slot, byte[] str,int pos) throws Exception
      {
        boolean success;
        int pos1;
        String newStr;
        byte b;
        int sign = 1;
        int value = 0;
        int orgPos = pos;

        if ((slot == null)||(str == null)||( pos == 0))
          {
            pos = 11;
            return pos;
          }

        // Either quote character opens a string, and only the same character closes it. A
        // backslash makes the scan skip the next byte, but the stored text keeps the backslash,
        // because the bytes between the quotes are decoded as they stand.
        if (str[pos] == '"' || str[pos] == '\'')
          {
            b = str[pos];
            success = false;
            while (true)
              {
                if(str.length <=pos) break;
                pos1 = pos + 1;
                if (str[pos] == '\\')
                  pos = pos1 + 1;
                else
                  pos = pos1;
                if (str[pos] == b)
                  {
                    success = true;
                    break;
                  }
              }
            // A string with no closing quote ends in an exception, either this one or an index
            // error when the scan reaches the end of the array.
            if (!success) throw new Exception ("Illegal argument");
            orgPos ++;
            newStr = new String(str ,orgPos,pos-orgPos,"iso-8859-1");
            slot.setType(3);
            slot.setStringValue(newStr);
                pos ++;
            return pos;
          }
        // The match is case-insensitive on a prefix, so "False)" yields a boolean false and
        // returns pos + 5. "false" is tested before "true".
        if(str.length-orgPos >= 5 ) {
          newStr = new String(str ,orgPos,5,"iso-8859-1");
          if(newStr.equalsIgnoreCase("false")){
            slot.setType(2);
            slot.setBoolValue(false);
                pos = pos + 5;
            return pos;
          }
        }

        if(str.length-orgPos >= 4 ) {
          newStr = new String(str ,orgPos,4,"iso-8859-1");
          if(newStr.equalsIgnoreCase("true")){
            slot.setType(2);
            slot.setBoolValue(true);
                pos = pos + 4;
            return pos;
          }
        }

        // A leading minus sets the sign and skips any spaces after it, so "- 3" parses as -3.
        if (str[pos] == '-')
        {
            do
          { pos ++; }
            while (str[pos] == ' ');
            sign = -1;
        }
        // The divisor carries the sign, so fraction digits are added with the number's sign. For
        // "-2.5", val starts at -2 and den at -10, so 5/-10 adds -0.5 and the result is -2.5.
        double den = sign * 10;
        if ((str[pos] >= '0' && str[pos] <= '9')
            || str[pos] == '.')
        {
            while (str[pos] >= '0' && str[pos] <= '9')
            {
                pos1 = pos + 1;
                // Digits accumulate in Java int arithmetic, so a run of more than ten digits can
                // wrap around.
                value = value * 10 + str[pos] - '0';
              pos = pos1;
            }
        }
        // A '.' after the digits makes the slot a double. Text with no digits, such as "abc",
        // becomes int 0 and pos does not move, which ScriptExecute then reports as a syntax error.
        if (str[pos] == '.')
        {
            double val = value * 1 * sign;	// 1 is constant multiplier of mantissa
          pos++;
            while (str[pos] >= '0' && str[pos] <= '9')
            {
                pos1 = pos + 1;
                val += (str[pos] - '0') / den;
                den = den * 10;
              pos = pos1;
            }
            slot.setDoubleValue(val);
            slot.setType(1);
        }
        else
        {
            slot.setType(0);
            slot.setIntValue(sign * value);
        }

        return pos;

    }

  /**
   * Runs at function return. It takes the top slot (the return value), pops every slot up to and
   * including bp, then stores the saved value at bp and makes bp the new top. With arguments at
   * 255 and 254, a local at 253 and the result at 252, it pops 253 to 255 and leaves the result at
   * 255 with sp at 255.
   */
  private void cleanUpVars(int bp) {
    int sp = this.sp;
    ScriptSlot xp = stack[this.sp ++];
    while (this.sp <= bp) Slot_Pop();
    stack[bp] = xp;
    this.sp = bp;

  }

  /**
   * Prints msg to standard output only while the debug field is true.
   */
  private void debug( String msg )
      {
        if( debug ) {
          System.out.println( msg );
        }
      }

}
