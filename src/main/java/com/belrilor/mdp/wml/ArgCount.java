/*
 * Wraps one integer argument count, which the constructor sets through the setter and the getter
 * reads back.
 */
package com.belrilor.mdp.wml;

class ArgCount
{
  private int  argCount;

  public ArgCount(int argCount) throws Exception 
  {
    
    setArgCount(argCount);
  }
  
  public int getArgCount() {
    return argCount;
  }
  
  public void setArgCount( int argCount) throws Exception 
  {
    if( this.argCount < 0 ) 
    {
      throw new IllegalArgumentException("ArgCount cannot be less than zero");
    }
    
    this.argCount = argCount;
  }  
}
