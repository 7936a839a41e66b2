package com.belrilor.mdp.wml;

/**
 * Represents a WMLScript Function
 * 
 */
class ScriptFunction
{
  /**
   * ScriptModule fills these from one unsigned byte each, so counts above 127 come back negative
   * from the byte getters.
   */
  private byte    arg_count      = 0;     // number of function arguments
  private byte    var_count      = 0;     // total number of local variables
  private int     code_size      = 0;     // byte code size
  private byte[]  code           = null;  // byte code
  
  /**
   * Initialize the class object
   */
  public ScriptFunction()
  {
  }
  
  /**
   * Sets the number of arguments for this ScriptFunction
   * 
   * @param arg_count
   */
  public void setArgCount(byte arg_count) {
    this.arg_count = arg_count;
  }
  
  /**
   * Sets the number of variables for this ScriptFunction
   * 
   * @param var_count
   */
  public void setVarCount(byte var_count) {
    this.var_count = var_count;
  }
  
  /**
   * Sets the code size for this ScriptFunction
   * 
   * @param code_size
   */
  public void setCodeSize(int code_size) {
    // Nothing ties this to code.length; ScriptModule sets both from the same decoded size.
    this.code_size = code_size;
  }
  
  /**
   * Sets the actual generated code byte array for this ScriptFunction 
   *  
   * @param code
   */
  public void setCode(byte[] code) {
    // The array is stored as given, not copied.
    this.code = code;
  }
  
  /**
   * Gets the arguments count for this ScriptFunction
   *  
   * @return
   */
  public byte getArgCount() {
    return this.arg_count;
  }
  
  /**
   * Gets the number of variables for this ScriptFunction
   * 
   * @return
   */
  public byte getVarCount() {
    return this.var_count;
  }
  
  /**
   * Gets the code size for this ScriptFunction
   * 
   * @return
   */
  public int getCodeSize() {
    return this.code_size;
  }
  
  /**
   * Gets the code for this ScriptFunction
   * 
   * @return byte array representing actual code
   */
  public byte[] getCode() {
    return this.code;
  }
}
