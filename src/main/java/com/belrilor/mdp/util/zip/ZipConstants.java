package com.belrilor.mdp.util.zip;

/**
 * ZIP file header signatures and lengths.
 */

interface ZipConstants
{
   // public DOS header for zip entries

   public static final int LOCSIG = 0x4034b50;

   // fixed size of an entry in the zip file

   public static final int LOCHDR = 30;

   // header for each entry in zip directory

   public static final int CENSIG = 0x02014b50;

   // fixed size of an entry in the zip directory

   public static final int CENHDR = 46;

   // header that tags the end of records after some number of local
   // headers and an equal number of corresponding header records

   public static final int ENDSIG = 0x06054b50;

   // fixed size of the trailing record

   public static final int ENDHDR = 22;

   // signature for data descriptor blocks - a record of values that is
   // written after the entry data

   public static final int EXTSIG = 0x08074b50;

   // length of the extension block

   public static final int EXTHDR = 16;
}
