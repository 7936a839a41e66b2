package com.belrilor.mdp.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * An entry of a ZIP stream read by ZipInputStream: the values of its local
 * header (completed by its data descriptor when it has one) and a stream of
 * its data. Stored entries are read as they are; deflated entries are
 * inflated on the fly.
 */
public class ZipEntry
{
   /** Compression method: the data is stored as is. */
   public static final int STORED = 0;

   /** Compression method: the data is deflated. */
   public static final int DEFLATED = 8;

   String name;
   /**
    * -1 marks a value not known yet, as with the sizes and the CRC of an entry with a data
    * descriptor before its data is read.
    */
   long size = -1;
   long compressedSize = -1;
   long crc = -1;
   /**
    * Stays -1 until setMethod; getInputStream then throws, as for any unsupported method.
    */
   int method = -1;
   int dosTime;
   byte[] extra;

   // the entry's raw (possibly compressed) data, as ZipInputStream set it
   private InputStream rawInputStream;
   // the entry's data as callers read it
   private InputStream inputStream;

   public ZipEntry(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public void setSize(long size)
   {
      this.size = size;
   }

   public long getCompressedSize()
   {
      return compressedSize;
   }

   public void setCompressedSize(long compressedSize)
   {
      this.compressedSize = compressedSize;
   }

   /**
    * @return the CRC-32 of the uncompressed data, as the ZIP stream gives
    *         it. For an entry with a data descriptor it is known once the
    *         entry's data has been read to the end.
    */
   public long getCrc()
   {
      return crc;
   }

   public void setCrc(long crc)
   {
      this.crc = crc;
   }

   public void setMethod(int method)
   {
      this.method = method;
   }

   /**
    * @param dosTime the modification time in MS-DOS form (date in the high
    *        16 bits, time in the low 16 bits).
    */
   public void setDOSTime(int dosTime)
   {
      this.dosTime = dosTime;
   }

   public void setExtra(byte[] extra)
   {
      this.extra = extra;
   }

   void setInputStream(InputStream rawInputStream)
   {
      this.rawInputStream = rawInputStream;
      // Clearing the cached stream makes the next getInputStream wrap the new raw stream and not
      // return the old one.
      this.inputStream = null;
   }

   /**
    * @return the entry's uncompressed data. The same stream is returned on
    *         every call; closing it skips the rest of the entry.
    * @throws IOException if the entry uses another method than stored or
    *         deflated.
    */
   public InputStream getInputStream() throws IOException
   {
      // Built once and cached, so repeated calls share one read position. Wrapping again would
      // lose the bytes the inflater has already buffered.
      if (inputStream == null)
      {
         if (method == DEFLATED)
            inputStream = new InflaterInputStream(rawInputStream, new Inflater(true));
         else if (method == STORED)
            inputStream = rawInputStream;
         else
            throw new IOException("ZipEntry: unsupported compression method "
               + method + " for " + name);
      }
      return inputStream;
   }
}
