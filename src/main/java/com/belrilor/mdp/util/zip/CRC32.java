package com.belrilor.mdp.util.zip;

/**
 * CRC32 computes a running cyclic redundency checksum value for a  series of bytes.
 */

public class CRC32
{

   /**
    * Bit-reversed form of the standard CRC-32 polynomial, used because the register shifts right
    * and takes bytes low bit first.
    */
   private static final int key = 0xedb88320;
   
   private static int[] table = new int[256];

   static
   {
      for(int i = 0; i < 256; i++)
      {
         int temp = i;
         for(int j = 0; j < 8; j++)
         {
            if((temp & 0x01) == 1)
            {
               temp >>>= 1;
               temp ^= key;
            }
            else
            {
               temp >>>= 1;
            }
         }
         table[i] = temp;
      }
   }
   
   private int register;

   /**
    * Constructor. sets the initial state of the checksum to zero.
    */
   public CRC32()
   {
      reset();
   }

   /**
    * Resets the stored checksum to zero. Called by constructor.
    */
   public void reset()
   {
      // The register starts at all ones, so a zero-length input gives getValue() of 0; the
      // Javadoc's "zero" refers to that result, not the register.
      register = 0xffffffff;
   }

   /**
    * Returns the current checksum as a long.
    *
    * @return the checksum
    */
   public long getValue()
   {
      // The register is inverted on output, and masking with 0xffffffffL keeps the result unsigned
      // in 0 to 0xffffffff instead of sign-extending to a negative long.
      return ((long) (~register)) & 0xffffffffL;
   }

   /**
    * Incorporate the byte b into the CRC checksum
    */
   public void update(byte b)
   {
         // The & 0xff drops the sign extension of b, so the table index always stays within 0 to
         // 255.
         register = (register >>> 8) ^ (table[(register ^ b) & 0xff]);
   }

   /**
    * Incorporate sequence of bytes into CRC checksum.
    */
   public void update(byte[] bytes, int start, int length)
   {
      int i = start;
      // No bounds check is done here; a start or length past the array end makes the loop throw
      // ArrayIndexOutOfBoundsException.
      int n = (start + length);
      while(i < n)
      {
         byte b = bytes[i++];
         register = (register >>> 8) ^ (table[(register ^ b) & 0xff]);
      }
   }

   /**
    * Incorporate sequence of bytes into CRC checksium.
    */
   public void update(byte[] bytes)
   {
      update(bytes, 0, bytes.length);
   }
}
