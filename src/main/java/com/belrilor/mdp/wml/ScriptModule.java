package com.belrilor.mdp.wml;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * This class is a re factored (so as to integrate with this library) object representation of the
 * generated WMLS byte code.
 * 
 *  
 */
class ScriptModule
{
  private boolean debug = false;
  
  private int           code_size;                         // size of the code (in
                                                         // bytes) in the WMLScript
                                                         // module
  private int           const_count;                       // num of constants int the
                                                         // constant pool
  private int           const_charset;                     // charset of string
                                                         // constants
  private Vector        const_pool;                        // vector containing table
                                                         // of constants
  private int           pragma_count;                      // num of pragmas in the pragma
                                                         // pool
  private int           export_count;                      // num of entries in the export
                                                         // table
  private byte[]        export_table;                      // table representing the export
                                                         // table
  private int           func_count;                        // number of functions in the
                                                         // module
  private Vector        func_table;                        // vector representing the function
                                                         // table

  public ScriptModule( String bytes, byte[] module) throws Exception
  {
    if( bytes == null || bytes.length() == 0)
    {
      throw new IllegalArgumentException("URI found to be null or empty!");
    }
    if( module == null || module.length == 0)
    {
      throw new IllegalArgumentException("Module found to be null or empty!");
    }

    this.code_size = 0;
    this.const_count = 0;
    this.const_charset = 0;
    this.const_pool = null;
    this.pragma_count = 0;
    this.export_count = 0;
    this.export_table = null;
    this.func_count = 0;
    this.func_table = null;

    // Reads past the end return -1 instead of throwing, and ReadIntMB then returns the bits
    // gathered so far.
    ByteArrayInputStream bis = new ByteArrayInputStream( module );
    // skip the leading header byte
    bis.read();
    
    // read the sizes of the various fields
    this.code_size = ReadIntMB(bis);
    this.const_count = ReadIntMB(bis);
    // const_charset is only stored. String constants below are decoded with the platform default
    // charset.
    this.const_charset = ReadIntMB(bis);
    
    // read the constant pool
    if( (this.const_count) > 0)
    {
      // allocate memory for constant pool
      this.const_pool = new Vector(this.const_count);
      if( this.const_pool == null) { throw new Exception("scriptErrMemory"); }

      // get all the other values from the constant pool
      for( int i = 0; i < this.const_count; i++)
      {
        ScriptSlot ssl = new ScriptSlot();
        SlotLoadConst( ssl, bis);
        this.const_pool.addElement(ssl);
      }
    }
    this.pragma_count = ReadIntMB(bis);
    // pragmas are skipped; the type decides how many indexes follow
    for( int i = 0; i < this.pragma_count; i++)
    {
      int ch =  bis.read();
      switch(ch)
      {
        case 0x00:
        case 0x01:
          ReadIntMB(bis);
          break;

        case 0x02:
          ReadIntMB(bis);
          ReadIntMB(bis);
          break;

        case 0x03:
          ReadIntMB(bis);
          ReadIntMB(bis);
          ReadIntMB(bis);
          break;

        default:
          break;

      }
    }

    // assign the function stuff
    this.func_count = bis.read();
    this.export_count = bis.read();

    int localsize = 0;
    // ByteArrayInputStream always supports mark and ignores the read limit, so mark(0) still
    // allows a reset after any number of bytes.
    if(!bis.markSupported()) throw new Exception("Condition need to be handled more carefully!");
    
    // This first pass only measures the export table. reset rewinds so the raw entries can be
    // copied whole into export_table.
    bis.mark(0);
    for(int i = 0; i < this.export_count; i++ )
    {
      bis.read();  
      // Each entry is a function index byte, a name length byte, then the name bytes, so it takes
      // length + 2 bytes; a name "main" gives 1 + 1 + 4 = 6. (byte)0xFF widens to -1, so the mask
      // leaves read()'s 0..255 value unchanged.
      int valueRead = bis.read() & (byte)0xFF;
      localsize +=  valueRead + 2;
      bis.skip(valueRead);
    }
    this.export_table = new byte[localsize];
    bis.reset();
    bis.read( this.export_table, 0, localsize );
    this.func_table = new Vector(this.func_count);
    if (this.func_table == null) { throw new Exception("scriptErrMemory"); }

    for( int i = 0; i < this.func_count; i++)
    {
      ScriptFunction fp = new ScriptFunction();
      byte bValue;
      int value = bis.read();
      // Argument and variable counts are kept as signed bytes, so a count above 127 turns
      // negative: 200 becomes -56.
      bValue = (byte)(value & (byte)0xff);
      fp.setArgCount(bValue);

      bValue = (byte)(bis.read() & (byte)0xff);
      fp.setVarCount(bValue);  
      // The multibyte code size is followed by exactly that many code bytes, and the next function
      // starts right after them.
      fp.setCodeSize(ReadIntMB(bis));
      int local_codesize = fp.getCodeSize();
      byte[] code = new byte[local_codesize];
      bis.read(code, 0, local_codesize);
      fp.setCode(code);
      this.func_table.addElement(fp);
    }
  }

  
  /**
   * Reads a multibyte integer: 7 value bits per byte, most significant group first, with the high
   * bit set on every byte but the last. 0x81 0x05 gives (1 << 7) | 5 = 133. At end of stream it
   * returns the value so far, 0 if nothing was read. More than 32 value bits lose the high ones.
   */
  private int ReadIntMB(ByteArrayInputStream bis)
  {
    int v = 0;
    int ch;
    byte c;

    for( ; ; )
    {
      ch = bis.read();  
      if( ch == -1) return(v);
      c = (byte)(ch & (byte)0xff);
      v = (v<<7) | (c&0x7F);
      if( (c & 0x80) == 0x00) break;
    }
    return(v);
  }
  
  
  /**
   * Reads one constant as a tag byte and its payload. An unknown tag, or end of stream, consumes
   * only the tag and leaves the slot as constructed.
   */
  private void SlotLoadConst( ScriptSlot slot, ByteArrayInputStream src )
  {    
    int ch = src.read();
    
    switch( ch)
    {
      case 0x00:
        slot.setType(ScriptSlot.intScriptType);
        // One signed byte; the cast sign-extends, so 0xFF becomes -1.
        slot.setIntValue((byte)src.read());
        break;

      case 0x01:
        slot.setType(ScriptSlot.intScriptType);
        int b0 = src.read();
        int b1 = src.read();
        // Big-endian 16 bits, sign-extended by the short cast: 0xFF 0xFE gives -2.
        b0 = (short)(((b0&0xff)<<8) | (b1&0xff));
        slot.setIntValue( b0 );
        break;

      case 0x02:
        slot.setType(ScriptSlot.intScriptType);
        b0 = src.read();
        b1 = src.read();
        int b2 = src.read();
        int b3 = src.read();
        b0 = ((b0&0xff)<<24) | ((b1&0xff)<<16) | ((b2&0xff)<<8) | (b3&0xff);
        slot.setIntValue(b0);
        break;

      case 0x03:
        slot.setType(ScriptSlot.doubleScriptType);
        byte[] bytes = new byte[4];
        // Four bytes of single-precision float bits; see setDoubleValue(byte[]).
        src.read(bytes,0,bytes.length);
        slot.setDoubleValue( bytes );
        break;

      case 0x04:
        // Length-prefixed string, decoded with the platform default charset.
        int size = ReadIntMB(src);
        slot.setType(ScriptSlot.strScriptType);
        bytes = new byte[size];
        src.read(bytes,0,size);
        slot.setStringValue( new String(bytes) );
        break;

      case 0x05:
        slot.setType(ScriptSlot.strScriptType);
        slot.setStringValue("");  // "" constant string
        break;

      case 0x06:
        // Same layout and decoding as tag 0x04.
        size = ReadIntMB(src);
        slot.setType(ScriptSlot.strScriptType);
        bytes = new byte[size];
        src.read(bytes,0,size);
        slot.setStringValue( new String(bytes) );
        break;
     default:
       break;
    }
  }
  
  /**
   * Gets the code size for this ScriptModule
   * 
   * @return
   */
  public int getCodeSize() {
    return this.code_size;
  }
  
  /**
   * Gets the constant count for this ScriptModule
   * 
   * @return
   */
  public int getConstCount() {
    return this.const_count;
  }
  
  /**
   * Gets the constant charset for this ScriptModule
   * 
   * @return
   */
  public int getConstCharset() {
    return this.const_charset;
  }

  /**
   * Gets the constant pool for this ScriptModule
   * 
   * @return
   */
  public Vector getConstPool() {
    return this.const_pool;
  }
  
  /**
   * Gets the pragma count for this ScriptModule
   * 
   * @return
   */
  public int getPragmaCount() {
    return this.pragma_count;
  }
  
  /**
   * Gets the exportCount for this ScriptModule
   * 
   * @return
   */
  public int getExportCount() {
    return this.export_count;
  }
  
  /**
   * Gets the export table for this ScriptModule
   * 
   * @return byte array representing the export table
   */
  public byte[] getExportTable() {
    return this.export_table;
  }
  
  /**
   * Gets the number of functions for this ScriptModule
   * 
   * @return
   */
  public int getFuncCount() {
    return this.func_count;
  }
  
  public Vector getFuncTable() {
    return this.func_table;
  }
  
  /**
   * Check id the funcName is exported from module
   * 
   * @param funcName
   * @return index if present else -1; 0 for a null or empty name
   */
  public int ScriptFindFunc(String funcName)
  {
    // Walks the raw export entries in order and returns the stored index byte of the first exact,
    // case-sensitive name match. The 0 returned for a null or empty name equals a match on index
    // 0.
    ByteArrayInputStream ptr = new ByteArrayInputStream(this.export_table);
    String s;
    byte[] fname;
    int length;
    int findex;
    
    if( funcName == null || funcName.length() == 0) return 0;

    debug("Finding Function '" + funcName + "' in module");
    
    for( int i = 0; i < export_count; i++)
    {
      findex = ptr.read();
      length = ptr.read();
      fname = new byte[length];
      ptr.read(fname, 0, length);
      s = new String(fname, 0, length);
      if( s.length() == funcName.length() && s.equals(funcName) ) 
      {
        // found.
        return findex;
      }
    }
    return -1;
  }
  
  private void debug(String s)
  {
    if(debug) System.out.println(s);
  }
}
