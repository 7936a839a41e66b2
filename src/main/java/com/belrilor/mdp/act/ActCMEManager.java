/*
 * Keeps the CME unit list and a per-title release list in two binary files opened through
 * DataSource. The unit file is read lazily when init is asked for unit 256, and commit writes it
 * back only when that flag is set in initFlags. Both files start with a four-letter signature and
 * a zero version, then a count and that many records. A failed read falls back to an empty array,
 * and write failures are only printed.
 */
package com.belrilor.mdp.act;

import com.belrilor.mdp.art.CMEManager;
import com.belrilor.mdp.art.CMETitleInfo;
import com.belrilor.mdp.art.CMEUnit;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.Version;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ActCMEManager extends CMEManager {

    static final String CME_GDB = "cmeUnits.dat";
    static final String CME_LST = "cmeTitles.lst";

    ActCMEManager() {
    }

    /**
     * Returns true without writing when the units were never loaded, so a list that was never read
     * is not written over the file; otherwise the result is the success of storeUnits.
     */
    public boolean commit() {
        // Flag 256: the CME units have been loaded
        return (initFlags & 0x100) == 256
                ? storeUnits()
                : true;
    }

    /**
     * Only unit 256 is lazy here; any other value throws.
     */
    protected void init(int unit) {
        switch (unit) {
            case 256:
                loadUnits();
                return;
            default:
                throw new RuntimeException(this.getClass()
                        + ": Unexpected lazy initialization: " + unit);
        }
    }

    /**
     * The control topic must be an ActTopic, or the cast throws ClassCastException.
     */
    protected CMEUnit createCmeUnit(Topic controlTopic) {
        return new ActCMEUnit((ActTopic)controlTopic);
    }

    private void loadUnits() {
        InputStream is = null;
        try {
            is = DataSource.getInstance().openInputStream(
                    2,
                    "CMEUNITS",
                    CME_GDB);
            readUnits(new DataInputStream(is));
        } catch (Exception e) {
            System.out.println("ActCMEManager.loadUnits: " + e);
            setCMEUnits(new CMEUnit[0]);
        } finally {
            DataSource.close(is);
        }
    }

    private boolean storeUnits() {
        OutputStream os = null;
        try {
            os = DataSource.getInstance().openOutputStream(
                    2,
                    "CMEUNITS",
                    CME_GDB);
            writeUnits(new DataOutputStream(os));
            return true;
        } catch (Exception e) {
            System.out.println("ActCMEManager.storeUnits: " + e);
        } finally {
            DataSource.close(os);
        }
        return false;
    }

    private void readUnits(DataInputStream dis) throws IOException {
        // The four signature bytes must spell KCME and the version must be 0; either mismatch
        // throws and ends the load.
        byte[] signature = new byte[4];
        dis.read(signature);
        if (!"KCME".equals(new String(signature))) {
            throw new IOException("Wrong signature for CME database: "
                    + new String(signature));
        }
        int version = dis.readInt();
        if (version != 0) {
            throw new IOException("Wrong version for CME database: " + version);
        }
        // Records follow the count in file order and are parsed by the ActCMEUnit stream
        // constructor.
        int n = dis.readInt();
        CMEUnit[] units = new CMEUnit[n];
        for (int i = 0; i < n; i++) {
            ActCMEUnit cmeUnit = new ActCMEUnit(dis);
            units[i] = cmeUnit;
        }
        setCMEUnits(units);
    }

    private void writeUnits(DataOutputStream dos) throws IOException {
        CMEUnit[] units = getCMEUnits();
        // With no units nothing at all is written, not even the signature.
        if (units == null || units.length == 0) {
            return;
        }
        int n = units.length;
        dos.write('K');
        dos.write('C');
        dos.write('M');
        dos.write('E');
        dos.writeInt(0);
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            // Every unit must be an ActCMEUnit, as those made by createCmeUnit and readUnits are.
            ActCMEUnit unit = (ActCMEUnit)units[i];
            unit.write(dos);
        }
    }

    protected CMETitleInfo[] loadTitleInfo() {
        InputStream is = null;
        try {
            is = DataSource.getInstance().openInputStream(
                    2,
                    "CMEUNITS",
                    CME_LST);
            return readTitleInfo(new DataInputStream(is));
        } catch (Exception e) {
            System.out.println("ActCMEManager.loadTitleInfo: " + e);
        } finally {
            DataSource.close(is);
        }
        // The caller gets an empty array rather than null when the list cannot be read.
        return new CMETitleInfo[0];
    }

    protected void storeTitleInfo(Title[] titles) {
        OutputStream os = null;
        try {
            os = DataSource.getInstance().openOutputStream(
                    2,
                    "CMEUNITS",
                    CME_LST);
            writeTitleInfo(new DataOutputStream(os), titles);
        } catch (Exception e) {
            System.out.println("ActCMEManager.storeTitleInfo: " + e);
        } finally {
            DataSource.close(os);
        }
    }

    private CMETitleInfo[] readTitleInfo(DataInputStream dis)
            throws IOException {
        byte[] signature = new byte[4];
        dis.read(signature);
        if (!"KCTI".equals(new String(signature))) {
            throw new IOException("Wrong signature for CME title info database: "
                    + new String(signature));
        }
        int version = dis.readInt();
        if (version != 0) {
            throw new IOException(
                    "Wrong version for CME title info database: " + version);
        }
        int n = dis.readInt();
        CMETitleInfo[] titleInfo = new CMETitleInfo[n];
        for (int i = 0; i < n; i++) {
            // Each record is document id, version string and release time in epoch milliseconds.
            String documentId = dis.readUTF();
            String versionString = dis.readUTF();
            long millis = dis.readLong();
            titleInfo[i] = new CMETitleInfo(
                    documentId,
                    new Version(versionString),
                    new Date(millis));
        }
        return titleInfo;
    }

    private void writeTitleInfo(DataOutputStream dos, Title[] titles)
            throws IOException {
        int n = titles.length;
        dos.write('K');
        dos.write('C');
        dos.write('T');
        dos.write('I');
        dos.writeInt(0);
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            Title title = titles[i];
            // The version is stored as Version formats it, and readTitleInfo parses it back with
            // the same class.
            Version version = new Version(title.getVersion());
            dos.writeUTF(title.getDocumentId());
            dos.writeUTF(version.toString());
            // Every title needs a release time, since it is dereferenced here.
            dos.writeLong(title.getReleaseTime().getTime());
        }
    }
}
