/*
 * Reads ZIP entries one after another from a byte stream, parsing each local header into a
 * ZipEntry whose input stream covers that entry's data. getZipEntry closes the previous entry's
 * stream so the shared DataInputStream sits past its data, then scans for the next local header
 * signature and returns null at a central directory signature. Entries with flag bit 3 and a zero
 * compressed size get a DataDescriptorInputStream. That stream may consume the next entry's LOC
 * signature, and it reports this through justSawLocSig so the next scan is skipped.
 */
package com.belrilor.mdp.util.zip;

import com.belrilor.mdp.io.BufferedInputStream;
import com.belrilor.mdp.io.PartialInputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ZipInputStream  implements ZipConstants
{

   private InputStream is;
   private boolean closed = false;
   private ZipEntry lastZipEntry = null;
   private boolean justSawLocSig = false;
   private final DataInputStream dis;

   public ZipInputStream(InputStream is)
   {
      // Every entry stream and every signature scan reads from this one buffered stream, so
      // entries must be consumed in order.
      BufferedInputStream bis = new BufferedInputStream(is, 8 * 1024);
      dis = new DataInputStream(bis);
   }

   DataInputStream getDataInputStream()
   {
      return dis;
   }

   void justSawLocSig()
   {
      justSawLocSig = true;
   }

   int readLeShort(DataInput di, byte[] b) throws IOException
   {
      di.readFully(b, 0, 2);
      // Little-endian: the bytes 0x34, 0x12 give 0x1234.
      return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
   }

   long readLeInt(DataInput di, byte[] b) throws IOException
   {
      di.readFully(b, 0, 4);
      // The 0xffffffffL mask keeps a value whose last byte is 0x80 or more positive once it is
      // widened to long.
      return ((b[0] & 0xff)
         | ((b[1] & 0xff) << 8)
         | (((b[2] & 0xff)
         | ((b[3] & 0xff) << 8)) << 16))
         & 0xffffffffL;
   }

   long readLeIntUsingSingleByte(DataInput di, byte[] b)
      throws IOException
   {
      // Slides the four-byte window along by one byte, so a signature is found at any offset and
      // not only at multiples of four.
      b[0] = b[1];
      b[1] = b[2];
      b[2] = b[3];
      b[3] = di.readByte();
      return ((b[0] & 0xff)
         | ((b[1] & 0xff) << 8)
         | (((b[2] & 0xff)
         | ((b[3] & 0xff) << 8)) << 16))
         & 0xffffffffL;
   }

   public ZipEntry getZipEntry() throws IOException
   {
      if(closed)
      {
         throw new IOException("ZipInputStream.getZipEntry: The ZIP stream "
            + "is closed.");
      }

      // close last zip entry

      if(lastZipEntry != null)
      {
         lastZipEntry.getInputStream().close();
         lastZipEntry = null;
      }

      byte[] buf = new byte[4];

      if(!justSawLocSig)
      {

         // If neither signature ever appears, the scan ends when readByte throws EOFException at
         // the end of the stream.
         long sig = readLeInt(dis, buf);

         while(sig != LOCSIG)
         {
            if(sig == CENSIG)
            {
               // central directory reached: no more entries

               return null;
            }
            else
            {
               sig = readLeIntUsingSingleByte(dis, buf);
            }
         }
      }
      else
      {
         // The data descriptor stream already consumed the LOC signature, so parsing resumes at
         // the header fields.
         justSawLocSig = false;
      }

      lastZipEntry = readZipEntry(dis);
      return lastZipEntry;
   }

   private ZipEntry readZipEntry(DataInputStream dis)
      throws IOException
   {
      byte[] buf = new byte[4];
      /* version */
      readLeShort(dis, buf);
      int flags = readLeShort(dis, buf);
      int method = readLeShort(dis, buf);
      long dosTime = readLeInt(dis, buf);
      long crc = readLeInt(dis, buf);
      long compressedSize = readLeInt(dis, buf);
      long size = readLeInt(dis, buf);
      int nameLen = readLeShort(dis, buf);
      int extraLen = readLeShort(dis, buf);
      // The name bytes are decoded with the platform default charset.
      buf = new byte[nameLen];
      dis.readFully(buf);
      ZipEntry ze = new ZipEntry(new String(buf));
      ze.setMethod(method);
      // A DOS time of zero leaves the entry's time unset.
      if(dosTime != 0)
      {
         ze.setDOSTime((int) dosTime);
      }
      ze.setCrc(crc);
      ze.setCompressedSize(compressedSize);
      ze.setSize(size);

      buf = new byte[extraLen];
      dis.readFully(buf);

      if(extraLen > 0)
      {
         ze.setExtra(buf);
      }

      // we have to do data descriptor processing before the following
      // InputStream
      // starts caching.

      if((flags & 8) == 8 && compressedSize == 0)
      {
         ze.setInputStream(new DataDescriptorInputStream(this, ze));
      }
      else
      {
         // The entry's data length comes from the compressed size in the header.
         ze.setInputStream(new PartialInputStream(dis,
            ze.getCompressedSize(), true));
      }

      return ze;
   }

   public void close() throws IOException
   {
      if(lastZipEntry != null)
      {
         lastZipEntry.getInputStream().close();
         lastZipEntry = null;
      }

      synchronized(dis)
      {
         closed = true;
         dis.close();
      }
   }

   protected void finalize() throws IOException
   {
      if(!closed && dis != null)
      {
         close();
      }
   }
}
