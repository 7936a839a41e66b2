/*
 * Holds the file suffixes of titles and categories and checks a control key. isControlValid builds
 * a 16-byte key from the product id and encodes a fixed control string with TEAV under that key.
 * It accepts the given bytes only if they equal the result byte for byte.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.security.TEAV;

import java.io.UnsupportedEncodingException;

public class ActUtils {

    public static final String ACT_SUFFIX = ".act";
    public static final String CFG_SUFFIX = ".cfg";
    public static final String IDX_SUFFIX = ".idx";
    public static final String TAG_SUFFIX = ".tag";
    public static final String TITLE_SUFFIX = ".ttl";
    public static final String TOC_SUFFIX = ".toc";
    public static final String ATTR_SUFFIX = ".atr";
    public static final String RPDB_SUFFIX = ".rpdb";

    /**
     * List of publications suffixes.
     */
    public static final String[] TITLE_SUFFIXES =
    {CFG_SUFFIX, ACT_SUFFIX, IDX_SUFFIX, TITLE_SUFFIX, TAG_SUFFIX, TOC_SUFFIX,
     ATTR_SUFFIX, ".htm", ".gif", ".lst", ".dat", ".out", RPDB_SUFFIX, ".ntf", ".pdf"};

    /**
     * List of category suffixes.
     */
    public static final String[] CATEGORY_SUFFIXES =
    {".000", ".drg", ".fct", ".icd", ".cmp", ".prc", ".dir",
     ".cal", ".clc", ".dic"};
    
    
    private static final String controlString = "\0(c) Acmesoft 02";


    /*
     * Derives a 16 byte key from the product id, repeating its characters
     * with an increasing offset.
     */
    private static final byte[] getControlStringKey(String prodId) {
        char[] kc1 = prodId.toCharArray();
        byte[] kc2 = new byte[16];
        int j = 0;
        int k = 0;
        for (int i = 0; i < 16; i++) {
            if (j >= kc1.length) {
                // Each time the product id runs out, its chars repeat with an offset 97 higher.
                // "AB" gives A, B, A+97, B+97, A+194 and so on, each cast to a byte. An empty id
                // throws ArrayIndexOutOfBoundsException.
                k += 97;
                j = 0;
            }
            kc2[i] = (byte)(kc1[j] + k);
            j++;
        }
        return kc2;
    }


    public static boolean isControlValid(String prodId, byte[] controlKey) {
        try {
            TEAV teav = new TEAV(getControlStringKey(prodId));
            byte[] text = teav.encode(controlString.getBytes("ISO-8859-1"));
            // A length mismatch returns false; a null controlKey throws NullPointerException.
            if (text.length == controlKey.length) {
                for (int i = 0; i < controlKey.length; i++) {
                    if (controlKey[i] != text[i]) {
                        return false;
                    }
                }
                return true;
            }
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

}
