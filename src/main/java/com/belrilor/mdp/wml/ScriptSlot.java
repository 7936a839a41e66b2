/*
 * Holds one script value at a time (integer, double, boolean, string or date), marked by a
 * ScriptType tag, with an invalid tag for values that could not be produced. Typed setters store a
 * value and retag the slot. Getters convert from whatever is stored on each read without changing
 * the slot. The SlotTo methods convert in place and return the same slot for chaining. SlotMixedOp
 * brings two operands to one type before a binary operation, and the copy, move, free and replace
 * methods manage a slot's contents between operations. Type tests compare codes, so shared static
 * tags and newly built tags match each other.
 */
package com.belrilor.mdp.wml;

import com.belrilor.mdp.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Actual value slots used by this implementation. Normally similar to an union
 * object, but it has to be made into this rather hard coded implementation to keep
 * it succinct and abstract from the user.
 * 
 *  
 */

public class ScriptSlot 
{
  /**
   * These shared tags are assigned by the typed setters. Comparisons go through ScriptType.equals,
   * which checks codes, so a slot tagged with a new ScriptType of the same code matches them too.
   */
  static final  ScriptType intScriptType      = new ScriptType( ScriptType.scriptTypeInteger );
  static final  ScriptType doubleScriptType   = new ScriptType( ScriptType.scriptTypeDouble );
  static final  ScriptType boolScriptType     = new ScriptType( ScriptType.scriptTypeBoolean );
  static final  ScriptType strScriptType      = new ScriptType( ScriptType.scriptTypeString );
  static final  ScriptType invalidScriptType  = new ScriptType( ScriptType.scriptTypeInvalid );
  static final  ScriptType dateScriptType     = new ScriptType(ScriptType.scriptTypeDate);
  /**
   * Only the field named by the current tag is meaningful; the others keep whatever was last
   * stored or the defaults from initScriptSlot.
   */
  private int             intValue;             // int data
  private String          strValue;             // string data or pointer to string
                                                // data
  private double          doubleValue;          // float data
  private boolean         boolValue;             // boolean data
  private Date            dateValue;            // date object
  private ScriptType      type;
  
  /**
   * Resets every value field to zero, false or null and installs the given tag as-is; a null tag
   * leaves the slot untagged.
   */
  private void initScriptSlot(ScriptType tt)
  {
    intValue = 0;
    strValue = null;
    doubleValue = 0.0;
    boolValue = false;
    dateValue = null;
    type = tt;
  }

  /**
   * A new slot is invalid, so a later setType only relabels it without converting anything.
   */
  public ScriptSlot() 
  {
    initScriptSlot(new ScriptType(ScriptType.scriptTypeInvalid));
  }
  
  /**
   * Codes other than 0, 1, 2, 3 and 7 give an invalid slot, because the ScriptType constructor
   * maps them that way.
   */
  public ScriptSlot(int tt)
  {    
    initScriptSlot(new ScriptType(tt)); 
  }
  
  /**
   * The tag's code is copied into a new ScriptType, so a null argument gives an invalid slot.
   */
  public ScriptSlot(ScriptType tt) 
  {
    initScriptSlot(new ScriptType(tt)); 
  }

  /**
   * Each typed setter stores its value and retags the slot, but leaves the other value fields as
   * they were.
   */
  public void setIntValue(int value) {
    this.intValue = value;
    this.type = intScriptType;
  } 
  
  public void setBoolValue(boolean value) {
    this.boolValue = value;
    this.type = boolScriptType;
  } 

  public void setStringValue(String value) {
    this.strValue = value;
    this.type = strScriptType;
  } 
  
  /**
   * Reads four bytes big-endian as the bit pattern of a 32-bit IEEE float and widens it to double;
   * for example 0x3F 0x80 0x00 0x00 gives 1.0. Masking each shifted byte removes the sign
   * extension of negative bytes, and the array must hold at least four bytes.
   */
  public void setDoubleValue(byte[] value) {
    int bits = (value[0] << 24 & 0xff000000 ) | (value[1] << 16 & 0x00ff0000 ) |
                (value[2] << 8 & 0x0000ff00) | (value[3] & 0x000000ff);
    this.doubleValue = Float.intBitsToFloat(bits);
    this.type = doubleScriptType;
  }
  
  public void setDoubleValue(double value) {
    this.doubleValue = value;
    this.type = doubleScriptType;
  }
  
  /**
   * The bytes are decoded with the platform charset and parsed as MMDDYYYY. A string of the wrong
   * length throws before the field or the tag changes.
   */
  public void setDateValue(byte[] value) throws Exception {
    this.dateValue = getDateFromMMDDYYYYString(new String(value));
    this.type = dateScriptType;
  }

  public void setDateValue(Date date) {
    this.dateValue = date;
    this.type = dateScriptType;
  }

  /**
   * Converts from the current tag on each call and leaves the slot as it is. Doubles truncate
   * toward zero (-2.7 gives -2), booleans give 1 or 0, dates give whole seconds since the epoch
   * cut to int, and an invalid slot gives 0.
   */
  public int getIntValue() throws Exception 
  {
    int intReturnValue; 
    if( this.type.equals(intScriptType) ) {
      intReturnValue = this.intValue;
    } else if( this.type.equals(doubleScriptType) ) {
      intReturnValue = (int)this.doubleValue;
    } else if( this.type.equals(boolScriptType) ) {
      if( this.boolValue == true ) {
        intReturnValue = 1;
      } else {
        intReturnValue = 0;
      }
    } else if( this.type.equals(strScriptType) ) {
      // need to check this out more..
      try 
      {
        intReturnValue = Integer.parseInt(strValue);
      } catch (NumberFormatException e) {
        e.printStackTrace();      
        // A string that does not parse prints its stack trace and returns the invalid type code,
        // 4, instead of throwing.
        intReturnValue = invalidScriptType.getType();
      }
    }
    else if(this.type.equals(dateScriptType)) {
      long setval = (dateValue.getTime()/1000);
      intReturnValue = (int)setval;
      
    }
    else if (this.type.equals(invalidScriptType) ) {
      intReturnValue = 0;      
    } else {      
      // Reached for a tag code outside the six covered by the static tags.
      throw new Exception("getIntValue(): Unknown data type");
    }
    return intReturnValue;
  }
  
  /**
   *  Returns the type code of this slot.
   */
  public final int getType() { return type.getType(); }

  /**
   * Builds MMDDYYYY text. Calendar field 2 is the zero-based month, so 1 is added, and field 5 is
   * the day of the month; each is padded to two digits, then field 1, the year, is appended
   * unpadded. Month index 2 and day 5 give 0305 followed by the year. The result is also printed
   * to standard output.
   */
  private String parseDateToString(Date date) 
  {
     Calendar cal = Calendar.getInstance();
     cal.setTime(date);
     String sDate = "";
     if (cal.get(2) + 1 < 10)
        sDate = "0" + (cal.get(2) + 1);
     else
        sDate = "" + (cal.get(2) + 1);
     if (cal.get(5) < 10)
         sDate = sDate + "0" + cal.get(5);
     else
        sDate = sDate + cal.get(5);
     sDate = sDate + cal.get(1);
     System.out.println(sDate);
    return sDate;
  }
  
  /**
   * Renders the stored value as text without changing the slot. Dates use the MMDDYYYY form that
   * getDateFromMMDDYYYYString reads back, and an invalid or unknown tag gives the literal text
   * invalid type.
   */
  public String getStringValue() throws Exception {
    
    String stringReturnValue; 

    if(this.type.equals(strScriptType)) {

      stringReturnValue = strValue;

    } else if(this.type.equals(intScriptType)) {
      stringReturnValue = Integer.toString(this.intValue);
    
    } else if(this.type.equals(doubleScriptType)) {
      stringReturnValue = Double.toString(doubleValue);

    } else if(this.type.equals(dateScriptType)) {
              stringReturnValue = parseDateToString(dateValue);
            
         
    } else if(this.type.equals(boolScriptType)) {
      if(boolValue == false)
        stringReturnValue = "false";
      else
        stringReturnValue = "true";
      }
    else {
      stringReturnValue = "invalid type";
    }
    return stringReturnValue;
  }
  
  /**
   * Date and invalid slots throw here, and a string that Double.parseDouble rejects passes its
   * NumberFormatException on to the caller.
   */
  public double getDoubleValue() throws Exception {
    
    double doubleReturnValue;
    
    if(this.type.equals(doubleScriptType)) {
    
      doubleReturnValue = doubleValue; 
    
    } else if(this.type.equals(intScriptType)) {
      doubleReturnValue = (double)intValue;

    } else if(this.type.equals(strScriptType)) {
      // causes below exception if value is not exactly x.y format
      // must check code below for better checking on this. 
      doubleReturnValue = Double.parseDouble(strValue);
    
    } else if(this.type.equals(boolScriptType)) {
      
      if(boolValue == false) {
        doubleReturnValue = (double)0;
      } else {
        doubleReturnValue = (double)1;
      }
    
    } else {
      throw new Exception("getDoubleValue(): Unknown data type");
    }
    return doubleReturnValue;
  }
  
  
  /**
   * Accepts seven or eight characters; a seven-character input such as 1DDYYYY becomes 01DDYYYY,
   * so a one-digit month parses. Non-digits make Integer.parseInt throw, and month, day and year
   * go to DateUtils.makeDate exactly as parsed.
   */
  private Date getDateFromMMDDYYYYString(String dateString) throws Exception {

    // If length is 7, the month has a single digit
    String operationString = dateString;
    if(dateString.length() == 7) {
        operationString = "0"+dateString;
    }
    int day, month, year;
    if(operationString.length() != 8)
      throw new Exception("getDateValue(): cannot convert to date");
    
      
      month = Integer.parseInt(operationString.substring(0,2));
      day = Integer.parseInt(operationString.substring(2,4));
      year = Integer.parseInt(operationString.substring(4));
      
      return DateUtils.makeDate(year,month,day).getTime();
  }
  
  /**
   * Strings are parsed as MMDDYYYY. Integers are read as seconds since the epoch and widened to
   * long before scaling, so 60 gives 60000 milliseconds with no int overflow. Other tags throw.
   */
  public Date getDateValue() throws Exception {
    
    Date dateReturnValue;
    
    if(this.type.equals(strScriptType)) {
      dateReturnValue = getDateFromMMDDYYYYString(strValue);
    } else if(this.type.equals(dateScriptType)) {
      dateReturnValue = dateValue;
    }
    else if(this.type.equals(intScriptType)) {    
      dateReturnValue = new Date((long)intValue*1000);      
    } else {
      throw new Exception("getDateValue(): Unknown data type");
    }    
    return dateReturnValue;
  }
  
  /**
   * Finite state machine implementation to cast the slot to Boolean.
   */
  public ScriptSlot SlotToBoolean()
  {
    // Doubles and integers become true when non-zero. A string is true only for a case-insensitive
    // true; any other text or null gives false, and the string is dropped. Dates and invalid slots
    // fall to the default and become invalid.
    switch(getType())
    {
      case ScriptType.scriptTypeBoolean: 
        break;

      case ScriptType.scriptTypeDouble:
        type = new ScriptType(ScriptType.scriptTypeBoolean);
        if(doubleValue == 0.0) boolValue = false;
        else boolValue = true;
        break;    
        
      case ScriptType.scriptTypeInteger: 
        type = new ScriptType(ScriptType.scriptTypeBoolean);
        if(intValue == 0) boolValue = false;
        else boolValue = true;
        break;
        
      case ScriptType.scriptTypeString:
        type = new ScriptType(ScriptType.scriptTypeBoolean);
        if(strValue != null && strValue.equalsIgnoreCase("true")) boolValue = true;
        else boolValue = false;           
        strValue = null;
        break;
        
      default: 
        type = new ScriptType(ScriptType.scriptTypeInvalid);
        break;
    }
    return this;
  }
  
  /**
   * Finite state machine implementation to cast the slot to Integer
   */
  public ScriptSlot SlotToInteger()
  {
      // Strings that are null, empty or rejected by Integer.parseInt make the slot invalid through
      // SlotReplace, which also clears every value. Dates become whole seconds since the epoch,
      // truncated to int.
      switch(getType())
      {
        case ScriptType.scriptTypeInteger: break;
        
        case ScriptType.scriptTypeDouble:
          type = new ScriptType(ScriptType.scriptTypeInteger);
          intValue = (int)doubleValue;
          break;
        
        case ScriptType.scriptTypeBoolean:
          type = new ScriptType(ScriptType.scriptTypeInteger);
          if(boolValue) intValue = 1;
          else intValue = 0;
          break;

        case ScriptType.scriptTypeString:
          // The tag is switched to integer before parsing, and SlotReplace overwrites it with
          // invalid if the parse fails.
          type = new ScriptType(ScriptType.scriptTypeInteger);
          if (strValue != null && strValue.length() > 0)
          {
            try 
            {
              intValue = Integer.parseInt(strValue);
            }
            catch (Exception e)
            {
              SlotReplace(invalidScriptType, 0);
            }
          }
          else
          {
            SlotReplace(invalidScriptType, 0);
          }
          break;
          
        case ScriptType.scriptTypeDate:
          type = new ScriptType(ScriptType.scriptTypeInteger);
          long val = (dateValue.getTime() / 1000);
          intValue = (int)val;
          break;
          
        case ScriptType.scriptTypeInvalid: 
        default: type = new ScriptType(ScriptType.scriptTypeInvalid);
                 break;
      }
      return this;
  }
  
  /**
   * Finite state machine implementation to cast the slot to 
   * String
   */
  public ScriptSlot SlotToString()
  {
      // Integers, doubles and booleans get their Java text form and dates get MMDDYYYY text. The
      // old numeric field is left in place, so only the tag says which field counts.
      switch(getType())
      {
        case ScriptType.scriptTypeInteger:
          type = new ScriptType(ScriptType.scriptTypeString);
          strValue = Integer.toString(intValue);
          break;
        
        case ScriptType.scriptTypeDouble:
          type = new ScriptType(ScriptType.scriptTypeString);
          strValue = Double.toString(doubleValue);
          break;

        case ScriptType.scriptTypeBoolean:
          type = new ScriptType(ScriptType.scriptTypeString);
          if( boolValue == false ) strValue = "false";
          else strValue = "true";
          break;
          
        case ScriptType.scriptTypeString: break;
          
        case ScriptType.scriptTypeDate:
          type = new ScriptType(ScriptType.scriptTypeString);
          strValue = parseDateToString(dateValue);
          break;          
                   
        case ScriptType.scriptTypeInvalid:
        default: type = new ScriptType(ScriptType.scriptTypeInvalid);
                 break;
      }
      return this;
  }
  
  /**
   *  Finite state machine implementation to cast the slot to 
   *  Double
   */
  public ScriptSlot SlotToDouble()
  {
      // Integers widen exactly and booleans give 0.0 or 1.0. A string must parse with
      // Double.parseDouble or the slot becomes invalid, and dates fall to the default and become
      // invalid.
      switch(getType())
      {
        case ScriptType.scriptTypeDouble: break;
        
        case ScriptType.scriptTypeInteger:
          type = new ScriptType(ScriptType.scriptTypeDouble);
          doubleValue = intValue;
          break;

        case ScriptType.scriptTypeBoolean:
          type = new ScriptType(ScriptType.scriptTypeDouble);
          if(boolValue == false) doubleValue = 0.0;
          else doubleValue = 1.0;
          break;
          
        case ScriptType.scriptTypeString:
          type = new ScriptType(ScriptType.scriptTypeDouble);
          // value that is not x.y format makes the slot invalid
          if (strValue != null && strValue.length() > 0)           
          {
            try
            {
              doubleValue = Double.parseDouble(strValue);
            }
            catch (Exception e)
            {
              SlotReplace(invalidScriptType, 0);
            }
          }
          else
            SlotReplace(invalidScriptType, 0);
          break;                   
          
        case ScriptType.scriptTypeInvalid:
        default: type = new ScriptType(ScriptType.scriptTypeInvalid);
        break;   
      }
      return this;
  }
  
  /**
   *  Finite state machine implementation to cast the slot to 
   *  Date
   */
  public ScriptSlot SlotToDate()
  {
      // Integers are read as seconds since the epoch and multiplied by a long literal so the
      // product cannot overflow int; strings must be MMDDYYYY text. Booleans and doubles fall to
      // the default and become invalid.
      switch(getType())
      {
        case ScriptType.scriptTypeDate: 
          break;
        
        case ScriptType.scriptTypeInteger:
          type = new ScriptType(ScriptType.scriptTypeDate);
          dateValue = new Date(intValue*1000L);
          break;
         
        case ScriptType.scriptTypeString:
          type = new ScriptType(ScriptType.scriptTypeDate);
          if (strValue != null && strValue.length() > 0)
          {
            try 
            {
              dateValue = getDateFromMMDDYYYYString(strValue);
            }
            catch (Exception e)
            {
              SlotReplace(invalidScriptType, 0);
            }
          }
          else
          {
            SlotReplace(invalidScriptType, 0);
          }
          break;          
        
        case ScriptType.scriptTypeInvalid:
        default: type = new ScriptType(ScriptType.scriptTypeInvalid);
        break;   
      }
      return this;
  }

  /**
   * Takes src's tag object and only the value field that tag names. Strings are shared, since Java
   * strings are immutable, while dates get a new Date so the two slots do not share one. Any other
   * tag resets this slot to invalid, and src must carry a tag because the checks call equals on
   * it.
   */
  public void SlotCopy(ScriptSlot src) throws Exception
  {
    this.type = src.type;
    if (type.equals(strScriptType))
      strValue = src.strValue;
    else if (type.equals(intScriptType))
      intValue = src.intValue;
    else if (type.equals(doubleScriptType))
      doubleValue = src.doubleValue;
    else if (type.equals(boolScriptType))
      boolValue = src.boolValue;
    else if(type.equals(dateScriptType))
      dateValue = new Date(src.dateValue.getTime());
    else
      setInvalidType();
  }

  /**
   * This slot is cleared and filled from src before src is reset to invalid with zeroed values, so
   * afterwards the value is held only here.
   */
  public void SlotMove(ScriptSlot src) throws Exception
  {
    this.SlotFree();
    this.SlotCopy(src);
    src.SlotReplace(invalidScriptType, 0);
  }

  /**
   * Leaves the slot with no tag at all. getType and the SlotTo methods need a tag, so a freed slot
   * must get one, as SlotReplace gives it, before further use.
   */
  public void SlotFree()
  {
    initScriptSlot(null);
    type = null;
  }
  
  /**
   * Clears the slot, installs a copy of st, then stores add in the field that tag uses: an integer
   * as it is, a boolean true when non-zero, a double widened, a string as decimal text. For a date
   * or invalid tag only the tag is set and every value stays cleared.
   */
  public void SlotReplace( ScriptType st, int add)
  {
    this.SlotFree();
    this.type = new ScriptType(st);
    if (type.equals(intScriptType))
    {
      intValue = add;
    }
    else if (type.equals(boolScriptType))
    {
      if (add == 0)
        boolValue = false;
      else
        boolValue = true;
    }
    else if (type.equals(doubleScriptType))
    {
      doubleValue = (double)add;
    }
    else if (type.equals(strScriptType))
    {
      strValue = Integer.toString(add);
    }
    
  }
  /**
   * Appends the first len bytes decoded with the platform charset. A slot with no string yet gets
   * one and is retagged as string, while an existing string is extended without touching the tag.
   * A len of zero or less does nothing.
   */
  public void SlotStrAppend(byte[] str, int len)
  {
    if (len > 0)
    {
      if (strValue == null)
      {
        strValue = new String(str, 0, len);
        type = strScriptType;
      }
      else
      {
        strValue += new String(str, 0, len);
      }
    }
  }

  /**
   * Casts this slot and arg1 to a common type for a mixed operation.
   */
  public ScriptType SlotMixedOp(ScriptSlot arg1)
  {
    // When either operand is a string the other is converted to string, except that a date arg1
    // paired with a string makes both integers. Otherwise booleans are promoted to integer, and an
    // integer meeting a double is widened to double. A date arg1 paired with an integer becomes
    // whole seconds.
    if (arg1.type.equals(strScriptType))
    {
      if (type.equals(strScriptType))
        return strScriptType;
      // SlotToString turns an invalid or unknown slot invalid, and that case falls through to the
      // shared failure path below.
      if (SlotToString().type.equals(strScriptType))
        return strScriptType;
    }
    else if (arg1.type.equals(intScriptType))
    {
      if (type.equals(strScriptType))
      {
        arg1.SlotToString();
        return strScriptType;
      }
      else if (type.equals(intScriptType))
      {
        return intScriptType;
      }
      else if (type.equals(boolScriptType))
      {
        SlotToInteger();
        return intScriptType;
      }
      else if (type.equals(doubleScriptType))
      {
        arg1.SlotToDouble();
        return doubleScriptType;
      }
    }
    else if (arg1.type.equals(boolScriptType))
    {
      if (type.equals(strScriptType))
      {
        arg1.SlotToString();
        return strScriptType;
      }
      else
      {
        // Outside the string case a boolean arg1 is promoted to integer first, and a double this
        // slot then carries it on to double.
        arg1.SlotToInteger();
        if (type.equals(intScriptType))
        {
          return intScriptType;
        }
        else if (type.equals(boolScriptType))
        {
          SlotToInteger();
          return intScriptType;
        }
        else if (type.equals(doubleScriptType))
        {
          arg1.SlotToDouble();
          return doubleScriptType;
        }
      }
    }
    else if (arg1.type.equals(doubleScriptType))
    {
      if (type.equals(strScriptType))
      {
        arg1.SlotToString();
        return strScriptType;
      }
      else
      {
        SlotToDouble();
        return doubleScriptType;
      }
    }
    else if(arg1.type.equals(dateScriptType))
      {
        if(type.equals(intScriptType))
          {
            arg1.SlotToInteger();
          return intScriptType;
        }
      else if (type.equals(strScriptType))
        {
        arg1.SlotToInteger();
        // This date-and-string pairing succeeds only if the string parses as an integer; otherwise
        // the failure path below invalidates both.
        if (this.SlotToInteger().type.equals(intScriptType))
          return intScriptType;
        }
      }
      // Every pairing that did not return above ends here: both operands are cleared and tagged
      // invalid, and an invalid tag is returned.
      arg1.SlotFree();
      this.SlotFree();
      arg1.type = new ScriptType(ScriptType.scriptTypeInvalid);
      this.type = new ScriptType(ScriptType.scriptTypeInvalid);
      return new ScriptType(ScriptType.scriptTypeInvalid);
  }
  
  /**
   * Function to cast the slot this to defined type.
   * Returns 0 on success and 10 if the type is not supported.
   */
  public int ScriptLibTypeCast(ScriptType t)
  {
    // Date and invalid targets are not supported and return 10 without touching the slot.
    // Supported casts return 0 even when the conversion itself left the slot invalid.
    switch(t.getType())
    {
      case ScriptType.scriptTypeBoolean: SlotToBoolean(); break;

      case ScriptType.scriptTypeDouble: SlotToDouble(); break;

      case ScriptType.scriptTypeInteger: SlotToInteger(); break;

      case ScriptType.scriptTypeString: SlotToString(); break;

      default: return 10;
      
    }
    return 0;
  }

  /**
   * Choosing invalid wipes all values. A slot that is already invalid is relabelled to st with no
   * conversion. Any other slot is converted in place through ScriptLibTypeCast, so a date target
   * leaves a valid slot unchanged. The slot must already carry a tag.
   */
  public void setType(int st)
  {
    if (st == ScriptType.scriptTypeInvalid)
    {
      setInvalidType();
    }
    else
    {
      if (this.type.getType() == ScriptType.scriptTypeInvalid)
        type = new ScriptType(st);
      else
      {
        ScriptLibTypeCast(new ScriptType(st));
      }
    }
  }
  
  
  /**
   * Follows the same rules as the int overload. SlotLoadConst in ScriptModule relies on the
   * relabel branch, since its slots start invalid, and then stores the value with a typed setter.
   */
  public void setType(ScriptType st)
  {
    if (st.getType() == ScriptType.scriptTypeInvalid)
    {
      setInvalidType();
    }
    else
    {
      if (this.type.getType() == ScriptType.scriptTypeInvalid)
        type = new ScriptType(st);
      else
      {
        ScriptLibTypeCast(st);
      }
    }
  }

  /**
   * Resets every value and tags the slot with the shared invalid tag.
   */
  public void setInvalidType()
  {
    initScriptSlot(invalidScriptType);
  }
}
