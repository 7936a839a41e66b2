/*
 * Tags a script value with an integer type code: integer 0, double 1, boolean 2, string 3, invalid
 * 4, array 5, object 6 and date 7. The int constructor keeps only codes 0 to 3 and 7, and the copy
 * constructor maps null to invalid.
 */
package com.belrilor.mdp.wml;

/**
 * 
 * This defines the script type used by this implementation. All the scripting
 * types supported by this implementation is defined by this class.
 * 
 *  
 */
public final class ScriptType 
{
  public static final int scriptTypeInteger  = 0;
  public static final int scriptTypeDouble   = (scriptTypeInteger + 1);
  public static final int scriptTypeBoolean  = (scriptTypeDouble + 1);
  public static final int scriptTypeString   = (scriptTypeBoolean + 1);
  public static final int scriptTypeInvalid  = (scriptTypeString + 1);
  public static final int scriptTypeArray    = (scriptTypeInvalid+1);
  public static final int scriptTypeObject   = (scriptTypeArray+1);
  public static final int scriptTypeDate   = (scriptTypeObject+1); 

  int scriptType;

  ScriptType(int stype)
  {
    switch(stype)
    {
      case 0:
        this.scriptType = ScriptType.scriptTypeInteger;
        break;

      case 1:
        this.scriptType = ScriptType.scriptTypeDouble;
        break;

      case 2:
        this.scriptType = ScriptType.scriptTypeBoolean;
        break;

      case 3:
        this.scriptType = ScriptType.scriptTypeString;
        break;
      case 7:
        this.scriptType = ScriptType.scriptTypeDate;
        break;

      // Any other code, array and object included, becomes invalid.
      default:
        this.scriptType = ScriptType.scriptTypeInvalid;
      break;
     
    }
  }
  
  ScriptType( ScriptType st)
  {
    if(st == null) this.scriptType = ScriptType.scriptTypeInvalid;
    else this.scriptType = st.scriptType;
  }
  
  /**
   * This overloads rather than overrides Object.equals, so only calls with a ScriptType argument
   * compare codes; a null argument gives false.
   */
  boolean equals(ScriptType st) 
  { 
    if (st == null)
      return false;
    return ( st.scriptType == this.scriptType); 
  }
  
  int getType() 
  { 
    return scriptType; 
  }
}
