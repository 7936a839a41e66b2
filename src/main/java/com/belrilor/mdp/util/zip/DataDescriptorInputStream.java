package com.belrilor.mdp.util.zip;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads entry data whose length is unknown until a trailing data descriptor, keeping a 16-byte
 * look-ahead so the descriptor's signature and values are never handed out as data.
 */
class DataDescriptorInputStream extends InputStream
{
   private byte[] buffer = new byte[16];
   private boolean atEnd = false;
   private int currentByte;
   private ZipInputStream zis;
   private ZipEntry ze;
   private final DataInputStream dis;
   private int bytesAvailable;
   private int length;

   DataDescriptorInputStream(ZipInputStream zis, ZipEntry ze)
      throws IOException
   {
      this.zis = zis;
      this.ze = ze;
      this.dis = zis.getDataInputStream();

      // check to see if the first four bytes are the data descriptor
      // signature of an empty entry

      long sig = zis.readLeInt(dis, buffer);
      // An entry with no data puts the descriptor signature straight after the header.
      if(sig == ZipConstants.EXTSIG) // 134695760
      {
         readDataDescriptor(dis);
         // the buffer starts out empty.
         atEnd = true;
         return;
      }

      // fill the look-ahead buffer one byte at a time, stopping at a data
      // descriptor signature

      for(int i = 4; i < 16; i++)
      {
         // Each new byte at index i completes a four-byte little-endian value from indexes i-3 to
         // i.
         sig = readLeIntUsingSingleByte(dis, buffer, i);
         if(sig == ZipConstants.EXTSIG) // 134695760
         {
            // read the data descriptor values that follow the signature
            readDataDescriptor(dis);

            // the bytes in the buffer before the signature are valid
            // data; they are read straight from the buffer

            bytesAvailable = i - 3;
            break;
         }
      }

      // no data descriptor signature: the last four bytes are the LOC
      // signature of the following entry, preceded by the descriptor values

      if(sig == ZipConstants.LOCSIG)
      {
         // The next entry's LOC signature is already consumed, so getZipEntry must not search for
         // it again.
         zis.justSawLocSig();

         // wrap the buffer in a DataInputStream and read it out
         readDataDescriptor(
            new DataInputStream(new ByteArrayInputStream(buffer)));
         atEnd = true;
      }
   }

   public int available()
   {
      // Returns 1 while data may remain, not a real byte count.
      return (atEnd) ? 0 : 1;
   }

   // this is a single byte version of ZipInputStream.readLeInt.  This
   // is used when peeking ahead in the buffer to determine if an EXT SIG
   // sequence is present

   private long readLeIntUsingSingleByte(DataInput di, byte[] b, int offset)
      throws IOException
   {
      if(b.length < 4)
      {
         throw new IOException(
            "DataDescriptorInputStream.readLeIntUsingSingleByte: "
               + "Not enough buffer space to read int.");
      }
      // Offsets below 3 would read before the buffer start.
      if((offset < 3) || (offset >= b.length))
      {
         throw new IOException(
            "DataDescriptorInputStream.readLeIntUsingSingleByte: "
               + "Invalid offset.");
      }
      b[offset] = di.readByte();

      return ((b[offset - 3] & 0xff)
         | ((b[offset - 2] & 0xff) << 8)
         | (((b[offset - 1] & 0xff)
         | ((b[offset] & 0xff) << 8)) << 16))
         & 0xffffffffL;
   }

   private void readDataDescriptor(DataInputStream d) throws IOException
   {
      byte[] b = new byte[4];
      ze.setCrc(zis.readLeInt(d, b));
      ze.setCompressedSize(zis.readLeInt(d, b));
      ze.setSize(zis.readLeInt(d, b));
   }

   public int read() throws IOException
   {
      if(atEnd)
      {
         System.out.println("ze.name="+ze.name+", ze.size="+ze.size+", length="+length+", ze.crc="+Integer.toHexString((int)ze.crc)+", ze.compresed="+ze.compressedSize);
         return -1;
      }
      if(bytesAvailable > 0)
      {
         // Bytes before a found signature are served from the front of the buffer.
         int b = buffer[currentByte++];
         if(--bytesAvailable == 0)
         {
            atEnd = true;
         }
         length++;
         return b & 0xff;
      }
      else
      {
         // shift buffer
         int b = buffer[0];
         // Slides the window left one byte; the oldest byte is returned as data and the new byte
         // fills the last slot.
         System.arraycopy(buffer, 1, buffer, 0, buffer.length - 1);

         // The last slot is checked with the three bytes before it, so signatures split across
         // reads are still found.
         long sig = readLeIntUsingSingleByte(dis, buffer, buffer.length - 1);
         if(sig == ZipConstants.EXTSIG) // 134695760
         {
            readDataDescriptor(dis);

            // the bytes before the signature are still entry data
            bytesAvailable = buffer.length - 4;
         }
         else if(sig == ZipConstants.LOCSIG)
         {
            zis.justSawLocSig();

            // wrap the buffer in a DataInputStream and read it out
            readDataDescriptor(
               new DataInputStream(new ByteArrayInputStream(buffer)));
            atEnd = true;
         }
         length++;
         return b & 0xff;
      }
   }

   public void close() throws IOException
   {
      // Drains the rest of the entry so the shared stream is left at the next header.
      while(!atEnd)
      {
         read();
      }
   }
}
