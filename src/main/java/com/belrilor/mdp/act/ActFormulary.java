package com.belrilor.mdp.act;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Formulary;
import com.belrilor.mdp.art.FormularyStrengthCode;
import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.IntHashtableImpl;
import com.belrilor.mdp.impl.IntVectorImpl;
import com.belrilor.mdp.util.ChunckedZipInputStream;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.util.StringUtils;
import com.belrilor.mdp.util.WeightedStringComparator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the parsing of a formulary plan file and the
 * information in it.
 * 
 * A plan file starts with a header of RECORD_HEADER_SIZE bytes that holds the
 * status of unlisted drugs and the number of brand records. The header is
 * followed by an index of four byte record offsets, one per brand record
 * index, and then by the brand records themselves. Each brand record lists the
 * strength codes of the brand with their status and note offsets; the texts
 * of strength codes and notes are kept in the string pool file.
 *  See FormularyStrengthCode
 */

public class ActFormulary extends Formulary {

    /**
     * The name of the extension for a formulary plan file
     */
    public static final String PLAN_EXTENSION = ".pln";
    public static final int RECORD_HEADER_SIZE = 255;

    /**
     * If there is an update... we break the image name by this value.Then the
     * first part becomes the image to render and the next part become its HTML
     * subject
     */
    public static final String STATUS_UPDATE = "/0000.";

    /**
     * If there is an update... we point to the anchor by this value. Then the
     * above string points to this string
     */
    public static final String ANCHOR_UPDATE = "frmhelp.htm";

    /**
     * Name of the string pool file holding the texts referenced by the plans
     */
    public static final String PLAN_STRING_POOL = "plan.fsp";

    /**
     * This string is use to delimit individual brand record indexes
     */
    public static final String BRAND_SEPERATOR = "|";

    /**
     * This function is use to format the plan name as an HTML heading
     * 
     * @param planName
     *            name of the plan
     * @return an HTML paragraph that contains the plan name
     *         
     */
    public static String formatedPlanName(String planName) {
        return "<p><font color=\"#152f57\"><b>" + planName + "</b></font></p>";
    }

    public void init(int unit) {
	switch (unit) {
	// Unit flag for the lazy load of the plan list; reinit passes the same value to reload after
	// plans are deleted.
	case 67108864:
	    loadPlans();
	    break;
	}
    }
    
    /**
     * This function is used to load the plans from the file system into the
     * internal buffers
     */
    private void loadPlans() {
	ActDataInputStream is = null;
	try {
	    DataSource ds = title.getDataSource();
	    String documentId = title.getDocumentId();
	    int logFileMemoryType = title.getMemoryLocation();
	    
	    //list the files of the document
	    String[] filenames = ds.listFiles(logFileMemoryType, documentId,
		    "");
	    if (filenames != null) {
		for (int i = 0, n = filenames.length; i < n; i++) {
		    String fileName = filenames[i];

		    // skip to offset 10
		    int offset = 10;

		    // read the plan name
		    int plannNameLenght = 200;

		    // Only files ending in .pln are plans; every other file in the document folder is
		    // passed over.
		    if (fileName.endsWith(PLAN_EXTENSION)) {
			is = title.openDataInputStream(
				documentId, fileName);
			if (is != null) {
			    // The plan name is a fixed 200 character field that starts 10 bytes into the file.
			    is.skip(offset);
			    String planName = is
				    .readWinCEString(plannNameLenght);
			    // A later file with the same plan name replaces the earlier file name in the map,
			    // but the name is still added to planNames again.
			    plans.put(planName, fileName);
			    planNames.addElement(planName);
			}
		    }
		    // Closes the stream inside the loop and clears it, so the finally block only closes a
		    // stream left open by an exception.
		    if (is != null) {
			try {
			    is.close();
			    is = null;
			} catch (IOException ioe) {
			    ioe.printStackTrace();
			}
		    }
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (is != null) {
		DataSource.close(is);
	    }
	}

	if (planNames.size() > 0) {
	    // Plan names are ordered with WeightedStringComparator, not in file listing order.
	    planNames = sortVector(planNames);
	}
	// Marks the unit as done even if listing or reading failed, so a failed load is not retried
	// until reinit.
	initDone(67108864);
    }

    /**
     * @param fileName
     *            formulary file name
     * @return a <code>DataInputStream</code> from the fully qualified fileName
     */
    private DataInputStream getInputStream(String fileName) {
	DataInputStream is = null;
	try {
	    DataSource dataSource = DataSource.getInstance();
	    if (fileName != null) {
		InputStream fis = dataSource.openInputStream(title
			.getDocumentId(), fileName);
		if (fis != null) {
		    is = new DataInputStream(fis);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return is;
    }

    /**
     * Return a <code>DataInputStream</code> on the file of the given plan
     * 
     * @param planName
     *            A plan Name always found in the formulary file
     * @return A DataInputStream and refenced by this planName
     */
    private DataInputStream getPlanInputStream(String planName) {
	String planFileName = (String) plans.get(planName);
	return getInputStream(planFileName);
    }

    /**
     * Split a delimited string into its integer values
     * 
     * @param codeString
     *            String delimited by "|" that contains a list of codes
     * @return Return a <code>IntVectorImpl</code> filled with the individual codes
     */
    private IntVectorImpl getIntVector(String codeString) {
	Vector codeVector = StringParser.splitIntoVector(codeString,
		BRAND_SEPERATOR);
	IntVectorImpl codeIntVector = new IntVectorImpl(codeVector.size());
	for (int i = 0, n = codeVector.size(); i < n; i++) {
	    int recordIndex = Integer.parseInt((String) codeVector
		    .elementAt(i));
	    codeIntVector.addElement(recordIndex);
	}
	return codeIntVector;
    }

    /**
     * This function will generate an HTML content based on the template
     * The Template consist of an IMG tag with and update Tag and 
     * an anchor popup link with an update Tag
     * Both tags with an update Tag will be replaced by this function by the
     * specific status image and anchor popup name
     * 
     * @param planName
     *            plan that match the brend code
     * @param topicContentBytes
     *            contain the template of the formulary status
     * @param brandCodes
     *            indicate the brand codes which refere indirectly to the status
     *            we want
     * @param brandTable
     *            <code>IntHashtableImpl</code> that containe [brand
     *            code,Stutus] pair
     * @param statusForNotListedDrugs
     *            status of drug that are not listed in formulary depend on the
     *            plane file
     */

    private byte[] replaceTemplate(String planName, byte[] topicContentBytes,
	    IntVectorImpl brandCodes, IntHashtableImpl brandTable,
	    int statusForNotListedDrugs) {// brand records list

	// Built with the platform default charset, and getBytes at the end uses the same charset.
	String strText = new String(topicContentBytes);
	String brandStatus = "";
	

	// Each brand code replaces the first remaining status and anchor markers, so the template must
	// hold one marker pair per brand code, in the same order as brandCodes.
	for (int i = 0, n = brandCodes.size(); i < n; i++) {
	    int brandCode = brandCodes.elementAt(i);
	    
	    Integer status = (Integer) brandTable.get(brandCode);
	    
	    // Status -1 is stored for a record of size zero and is handled like a missing entry, as a
	    // not listed drug.
	    if ((status != null) && ((status.intValue()) != -1)) {

		brandStatus = Integer.toString(status.intValue());
		// A status of 3 turns "/0000." into "/3." in the image name and the anchor into "3.htm".
		String brandValue = "/" + brandStatus + ".";
		strText = StringUtils.replaceFirst(strText, STATUS_UPDATE,
			brandValue);

		String anchorValue = brandStatus + ".htm";
		strText = StringUtils.replaceFirst(strText, ANCHOR_UPDATE,
			anchorValue);

		
	    } else {// if the status is missing, that mean the drug is not
		    // listed

		String brandValue = "/"
			+ FormularyStrengthCode.notListedImageName + ".";
		strText = StringUtils.replaceFirst(strText, STATUS_UPDATE,
			brandValue);

		
		
		// The not listed anchor carries the plan's unlisted status, so different plans can link to
		// different help pages.
		String anchorValue = FormularyStrengthCode.notListedImageName
			+ statusForNotListedDrugs + ".htm";
		strText = StringUtils.replaceFirst(strText,
			ANCHOR_UPDATE, anchorValue);
		

	    }
	}
	
	// An empty template stays empty and gets no plan heading.
	if (strText.length() > 0) {
	    strText = formatedPlanName(planName) + strText;
	}
	return strText.getBytes();
    }

    /**
     * Looks up the status of each brand in a "|" separated list of brand record indexes and fills
     * the template. The file is read forward only, so the indexes are handled in sorted order.
     */
    protected byte[] getFormularyContentForSelectedPlan(byte[] topicContentBytes, String planName,
	    String brandCodes) {

	
	
	// individualBrandCode:index for each brand in the given order
	IntVectorImpl individualBrandCode = getIntVector(brandCodes);
	
	// sortedBrandCodes: sorted copy of the brand codes
	IntVectorImpl sortedBrandCodes = cloneVector(individualBrandCode);
	// Sorting lets the index and the records be read in one forward pass; individualBrandCode
	// keeps the caller's order for the template.
	sortedBrandCodes = sortVector(sortedBrandCodes);
	
	// brandTable:Dictionary that contains [brand code,Stutus] pair
	IntHashtableImpl brandTable = new IntHashtableImpl();
	IntVectorImpl offSet = new IntVectorImpl();
	// currentOffset tracks the absolute read position and must match every byte skipped or read.
	int currentOffset = 2;
	int skipBytes = currentOffset;// skip 2 unused bytes

	DataInputStream is = getPlanInputStream(planName);
	int defaultValue = 0;
	if (is != null) {
	    try {
		is.skipBytes(skipBytes);
		defaultValue = is.readInt();// represent the status of unlisted
					    // drugs
		currentOffset += 4;
		

		// get the brand records count
		int brandRecordsCount = is.readInt();
		currentOffset += 4;

		// skip to section 2 : index
		skipBytes = RECORD_HEADER_SIZE - currentOffset;
		// The record offset index starts right after the RECORD_HEADER_SIZE byte header.
		is.skipBytes(skipBytes);
		currentOffset += skipBytes;// should be 255

		int recOffset = 0;
		int prevBrandRecordIndex = -1;

		for (int i1 = 0; i1 < sortedBrandCodes.size(); i1++) {

		    int brandRecordIndex = new Integer(sortedBrandCodes
			    .elementAt(i1));

		    // Duplicate brand codes are sorted next to each other, so they reuse the offset
		    // already read and skip no bytes.
		    if (brandRecordIndex == prevBrandRecordIndex) {
			offSet.addElement(recOffset);/*
						         * if brands are the same ,
						         * the record offsets
						         * should be the same
						         */

		    } else {
			prevBrandRecordIndex = brandRecordIndex;
			// Each index entry is 4 bytes. For index 5 with 8 bytes of the index already consumed,
			// skip 20 - 8 = 12 bytes.
			skipBytes = (brandRecordIndex * 4)
				- (currentOffset - RECORD_HEADER_SIZE);

			// A negative skip means the entry is already behind the read position, and the
			// previous recOffset is reused.
			if (skipBytes >= 0) {
			    is.skipBytes(skipBytes);
			    recOffset = is.readInt();
			    currentOffset += skipBytes;

			    currentOffset += 4;
			}
			offSet.addElement(recOffset);

		    }
		}

	
		// Records start after the header and one 4 byte index entry per brand record. For 10
		// records that is 255 + 40 = 295.
		int basePoolAddresss = RECORD_HEADER_SIZE + brandRecordsCount
			* 4;

		// skip to section 3 : records
		skipBytes = basePoolAddresss - currentOffset;
		is.skipBytes(skipBytes);
		currentOffset += skipBytes;// should be 255+brand Record Counts
					   // * 4

		short recordSize = 0;
		
		byte status = -1;

		// read the record for each recOffset we have
		int prevBrandRecordIndex1 = -1;

		// offSet holds one entry per sorted brand code, in the same order, so index j also selects
		// sortedBrandCodes.elementAt(j).
		for (int j = 0, n = offSet.size(); j < n; j++) {

		    // each record starts with its size, the strength code
		    // count, then the offset and status of the first strength code
		    int currentBrandRecordIndex = offSet.elementAt(j);

		    // Brand codes that share a record offset get the status already read for it.
		    if (currentBrandRecordIndex == prevBrandRecordIndex1) {

			int brandCode = sortedBrandCodes.elementAt(j);
			brandTable.put(brandCode, new Integer(status));

		    } else {

			prevBrandRecordIndex1 = currentBrandRecordIndex;
			// Record offsets are relative to basePoolAddresss, so the skip is the offset minus how
			// far into the records the stream already is.
			skipBytes = (currentBrandRecordIndex)
				- (currentOffset - basePoolAddresss);

			if (skipBytes >= 0) {

			    is.skipBytes(skipBytes);
			    

			    recordSize = is.readShort();
			    skipBytes += 2;
			    currentOffset += skipBytes;

			} 

			// When skipBytes is negative, recordSize and status stay at the values of the previous
			// record.
			if (recordSize > 0) {
			    if (skipBytes >= 0) {
				is.readShort();
				skipBytes = 2;
			
				is.readInt();
				skipBytes += 4;
				// Only the status of the first strength code is used as the brand status; the
				// other strength codes are not read here.
				status = is.readByte();
				skipBytes++;

				currentOffset += 7;// 2 bytes for the strength
						   // code count + 4 bytes for
						   // the first strength code
						   // offset + 1 byte for its
						   // status
			    }

			    int brandCode = sortedBrandCodes.elementAt(j);
			    brandTable.put(brandCode, new Integer(status));

			} else {

			    int brandCode = sortedBrandCodes.elementAt(j);
			    status = -1;/* means Not listed */
			    brandTable.put(brandCode, new Integer(status));

			}
		    }
		}
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    } finally {
		if (is != null) {
		    try {
			is.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	}
	// On a read error or a missing plan file, the brand codes without a status are shown as not
	// listed, with unlisted status 0.
	return replaceTemplate(planName, topicContentBytes, individualBrandCode, brandTable,
		defaultValue);
    }

    /**
     * This function is use to read in consecutive order(increasing order of
     * offset) all string in the string pool
     * 
     * @param globalOffsets
     *            <code>IntHashtableImpl </code> witch will be updated by offset
     *            -> strings pairs in the string pool
     */

    private void readStringPool(IntHashtableImpl globalOffsets) {
	// Reads the pool texts in ascending offset order, because the pool stream is read forward.
	if (globalOffsets != null) {
	    int keyArrayLength = globalOffsets.size();
	    int keyArray[] = new int[keyArrayLength];
	    globalOffsets.keysToArray(keyArray);

	    // sort the global offsets in assending order
	    ArraysImpl.sort(keyArray, 0, keyArray.length);

	    DataInputStream is = getInputStream(PLAN_STRING_POOL);
	    ChunckedZipInputStream poolStream = null;
	    if (is != null) {
		poolStream = new ChunckedZipInputStream(is);
	    }

	    if ((keyArray != null) && (poolStream != null)) {

		for (int i = 0, n = keyArray.length; i < n; i++) {
		    int offset = keyArray[i];
		    // Offset -1 is passed over and gets no text.
		    if (offset != -1) {

			long longOffset = offset;
			try {
			    String text = poolStream
				    .readStringAtOffset(longOffset);
			    globalOffsets.put(offset, text);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }

		}
		poolStream.close();
	    }
	}
    }

    /**
     * This method loop and replace offsets for strings that is store in string
     * poll by theire according strings
     * 
     * @param globalOffsetHash
     *            <code>IntHashtableImpl</code> this will be loop through
     *            extracting the keys which are offsets that will be replaced by
     *            their according strings
     * 
     * @param scVector
     *            reference to the strength code vector for replacing the
     *            offsets by strings
     * 
     */
    private void setStringForOffset(IntHashtableImpl globalOffsetHash,
	    Vector scVector) {

	if ((globalOffsetHash != null) && (scVector != null)) {

	    int keyArrayLength = globalOffsetHash.size();
	    int keyArray[] = new int[keyArrayLength];
	    globalOffsetHash.keysToArray(keyArray);
	    // Every strength code gets every pooled offset; replace is expected to act only on the
	    // offsets it holds.
	    for (int i = 0; i < keyArrayLength; i++) {
		int offset = keyArray[i];
		String text = (String) globalOffsetHash.get(offset);

		// replace the offsets
		for (int j = 0, m = scVector.size(); j < m; j++) {
		    FormularyStrengthCode strengthCode = (FormularyStrengthCode) scVector
			    .elementAt(j);
		    if ((strengthCode != null) && (offset != -1)) {
			strengthCode.replace(offset, text);
		    }
		}
	    }
	}
    }

    /**
     * Builds the strength code details of one brand record. strengthCodes lists the strength code
     * offsets to show, separated by "|".
     */
    protected byte[] getFormularyContentForSelectedBrands(byte[] topicContentBytes,
            String planName, String brandCode, String strengthCodes) {

	int brandCodeIndex = Integer.parseInt(brandCode);// this brand record
							 // index
	
	IntVectorImpl strengthCodeOffsets = getIntVector(strengthCodes);
	strengthCodeOffsets = sortVector(strengthCodeOffsets);

	// brandTable:Dictionary that contains [strength code offset,index] pair
	IntHashtableImpl brandTable = new IntHashtableImpl();

	IntHashtableImpl globalOffsetHash = new IntHashtableImpl();
	Vector strengthCodeVector = new Vector();

	// skip the first two bytes
	int currentOffset = 2;
	int skipBytes = currentOffset;
	DataInputStream is = getPlanInputStream(planName);

	int defaultValue = 0;

	if (is != null) {
	    try {
		is.skipBytes(skipBytes);
	
		defaultValue = is.readInt();// represent the status of unlisted
					    // drugs

		currentOffset += 4;
		

		if (strengthCodeOffsets != null) {
		    for (int idx = 0, count = strengthCodeOffsets.size(); idx < count; idx++) {

			Integer offset = new Integer(strengthCodeOffsets
				.elementAt(idx));

			FormularyStrengthCode strengthCode = new FormularyStrengthCode();
			strengthCode.setStrengthOffset(offset.intValue());
			
			// Each requested strength code starts with the plan's unlisted status, and keeps it if
			// the record does not list it.
			strengthCode.setUnlistedStatus(defaultValue);

			// Maps each requested strength code offset to its place in strengthCodeVector, so the
			// record loop can find it.
			brandTable.put(offset.intValue(), new Integer(idx));

			strengthCodeVector.addElement(strengthCode);
			globalOffsetHash.put(offset.intValue(), "");

		    }
		}

		// get the brand records count
		int brandRecordsCount = is.readInt();
		currentOffset += 4;

		// skip to section 2 : index
		skipBytes = RECORD_HEADER_SIZE - currentOffset;// the record
							       // starts at
							       // offset 255
		is.skipBytes(skipBytes);
		currentOffset += skipBytes;// should be 255

		// get the recod offset of only the one record to be read
		skipBytes = (brandCodeIndex) * 4;// initiate skip bytes
		// Jumps straight to this brand's 4 byte index entry, so no other entry is read.
		is.skipBytes(skipBytes);
		int brandRecordOffset = is.readInt();
		// Absolute position after the entry is 255 + index * 4 + 4.
		currentOffset = skipBytes + 4 + RECORD_HEADER_SIZE;// 4 bytes for the offset

		// skip to section 3 : records
		skipBytes = (RECORD_HEADER_SIZE + brandRecordsCount * 4)
			- currentOffset;// should be 255+brand Record Counts * 4
		is.skipBytes(skipBytes);
		currentOffset += skipBytes;// should be 255+brand Record Counts *
					   // 4

		// read the record for the offset we have
		// record :: size + strength code count, then per strength
		// code its offset, status, note count and note offsets
		skipBytes = brandRecordOffset;
		// The record offset is relative to the start of the records section.
		is.skipBytes(skipBytes);
		currentOffset += skipBytes;

		// data
		short recordSize = is.readShort();
		skipBytes += 2;
		if (recordSize > 0) {
		    short strengthCodeCount = is.readShort();
		    skipBytes += 2;
	

		    // Each strength code entry is a 4 byte offset, a 1 byte status, a 1 byte note count
		    // and 4 bytes per note.
		    for (int k = 0, n = strengthCodeCount; k < n; k++) {
			int strengthCodeOffset = is.readInt();
			skipBytes += 4;
			byte status = is.readByte();
			skipBytes++;
			byte noteCount = is.readByte();
			skipBytes++;

			FormularyStrengthCode strengthCode = null;
			if (brandTable != null) {
			    Integer idx = (Integer) brandTable
				    .get(strengthCodeOffset);
			    if ((idx != null) && (idx.intValue() != -1)) {
				strengthCode = (FormularyStrengthCode) strengthCodeVector
					.elementAt(idx);
			    }
			}

			if (strengthCode != null) {
			    strengthCode.setStrengthOffset(strengthCodeOffset);
			    strengthCode.setStatus(status);
			}

			if (globalOffsetHash != null) {
			    // Strength codes that were not requested still have their text read from the pool,
			    // although only requested codes are shown.
			    globalOffsetHash.put(strengthCodeOffset, "");
			}
			// The byte count is signed, so a value above 127 gives a negative total and no notes
			// are read.
			int noteTotal = noteCount;
			for (int j = 0; j < noteTotal; j++) {

			    int noteOffset = is.readInt();
			    skipBytes += 4;
			    if (strengthCode != null) {
				strengthCode.addNoteOffset(noteOffset);
			    }
			    if (globalOffsetHash != null) {
				globalOffsetHash.put(noteOffset, "");
			    }
			}
			// skipBytes grows through the whole record, so currentOffset overshoots after the
			// first strength code. It is not used after this point.
			currentOffset = currentOffset + skipBytes;
		    }
		}

	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    } finally {
		if (is != null) {
		    try {
			is.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	}

	// read all the string in consecutive order in the string pool
	readStringPool(globalOffsetHash);

	// replace the offsets with the according string
	setStringForOffset(globalOffsetHash, strengthCodeVector);

	
	
	strengthCodeVector = FormularyStrengthCode.sort(strengthCodeVector);
	
	String htmlContent = "";
	for (int idx = 0, size = strengthCodeVector.size(); idx < size; idx++) {
	    FormularyStrengthCode sCode = (FormularyStrengthCode) strengthCodeVector
		    .elementAt(idx);
	    htmlContent += sCode.getHTML();
	}

	if (htmlContent.length() > 0) {
	    // A brand whose output is empty gets no heading and no rule.
	    htmlContent = formatedPlanName(planName) + htmlContent + "<hr>";
	}
	return htmlContent.getBytes();
	
    }
    
    /**
     * Deletes every plan on the device whose organisation id is not in the new list, then reloads
     * the plan list. The list is walked backwards, and deleting files does not change the vector
     * being walked.
     */
    public void syncFormularyPlans(Vector newplansOrgId) {
	if (isPlanAvailable()) {
	    // Returns null when no plans are loaded, and isPlanAvailable is checked first.
	    Vector plansOnDevice = getPlansOrgId();
	    Vector plansOnWeb = processForOrgId(newplansOrgId);
	    for (int i = (plansOnDevice.size() - 1); i >= 0; i--) {
		String onDevicePlanOrgId = (String) plansOnDevice.elementAt(i);
		if (!plansOnWeb.contains(onDevicePlanOrgId)) {
		    deletePlan(getPlanFileNameFromOrgId(onDevicePlanOrgId));
		}
	    }
	    reinit();
	}
    }

    /**
     * True only when the plan name is mapped to a file that can be opened.
     */
    public boolean isPlanExistByName(String planName) {
	boolean z = false;
	if (planName != null) {
	    DataInputStream is = getPlanInputStream(planName);
	    if (is != null) {
		try {
		    is.close();
		    z = true;
		} catch (IOException ioe) {
		    ioe.printStackTrace();
		}
	    }
	}
	return z;
    }
    
    /**
     * This function get the orgiganzation id which is the plan file name without the extension
     * 
     * @param plansOrgId :
     * <code>vector</code> intial vector that contain complete plan
     * file name
     * @return <code>vector</code> return the vector that contain the
     * organisation Id associated with each plan skipping the path and having one extension
     */

    private Vector processForOrgId(Vector plansOrgId) {
	Vector orgId = new Vector(plansOrgId.size());
	for (int i = (plansOrgId.size() - 1); i >= 0; i--) {
	    String plan = (String) plansOrgId.elementAt(i);
	    // Strips any path and the last four characters, for example "dir/123.pln" becomes "123".
	    // Entries are added in reverse order, which contains does not care about.
	    plan = plan.substring((plan.lastIndexOf('/') + 1), (plan.length() - 4));
	    orgId.addElement(plan);
	}
	
	return orgId;
    }
    
    /**
     * This method return a vector of the plans oranisation Id present on the
     * device
     * 
     * @return a vector of existing plans on the device
     */
    
    private Vector getPlansOrgId(){
	Vector plansOnDevice = getPlans();
	Vector plansOrgId = null;
	if (plansOnDevice.size() > 0) {
	    plansOrgId = new Vector(plansOnDevice.size());
	    for (int i = 0;i<plansOnDevice.size();i++) {
		String planName = (String) plansOnDevice.elementAt(i);
		String planFileName = (String) plans.get(planName);
		// Cuts at the first ".pln", so a name with ".pln" earlier in it gets a shorter id.
		planFileName = planFileName.substring(
			0, planFileName.indexOf(PLAN_EXTENSION));
		plansOrgId.addElement(planFileName );
	    }
	}
	
	return plansOrgId;
    }
    
    /**
     * This method append the plan file extension to a plan organisation Id
     * 
     * @param planOrgId : <code>String</code> Plan organisation ID
     * @return the Plan file name
     */
    
    private String getPlanFileNameFromOrgId(String planOrgId){
	return (planOrgId + PLAN_EXTENSION);
    }
    /**
     * This method deletes a plan from the underlaying data store
     * 
     * @param planName
     *            plan file name
     */
    private void deletePlan(String planName) {

	DataSource ds = DataSource.getInstance();
	ds.delete(title.getDocumentId(), planName);
    }
    
    /**
     * This method reinitilize the formulary
     */
    
    private void reinit() {

	if (plans != null) {
	    plans.clear();
	    // The collections are replaced only when they are not null.
	    plans = new Hashtable();
	}
	if (planNames != null) {
	    planNames = new Vector();
	}
	init(67108864);
    }
    
    /**
     * This method isused sort a vector of strings
     * 
     * @param vector
     *            to sort
     * @return sorted vector
     */
    private Vector sortVector(Vector vector) {
	String[] stringArray = new String[vector.size()];
	vector.copyInto(stringArray);
	ArraysImpl
		.sort(stringArray, WeightedStringComparator.getInstance());

	// Sorts in place and returns the same vector, so callers may ignore the return value.
	vector.removeAllElements();

	for (int i = 0, n = stringArray.length; i < n; i++) {
	    vector.addElement(stringArray[i]);
	}
	return vector;
    }

    /**
     * This method isused sort a IntVectorImpl of integers
     * 
     * @param vector
     *            to sort
     * @return sorted vector
     */
    private IntVectorImpl sortVector(IntVectorImpl vector) {
	int[] intArray = new int[vector.size()];
	vector.copyInto(intArray);
	ArraysImpl.sort(intArray, 0, intArray.length);

	vector.removeAllElements();

	for (int i = 0, n = intArray.length; i < n; i++) {
	    vector.addElement(intArray[i]);
	}
	return vector;
    }

    /**
     * This method isused Return a copy of the <code>IntVectorImpl</code>.
     * 
     * @param vector
     *            to clone
     * @return cloned vector
     */
    private IntVectorImpl cloneVector(IntVectorImpl vector) {
	int[] intArray = new int[vector.size()];
	vector.copyInto(intArray);
	// A separate copy, so sorting it leaves the original order unchanged.
	IntVectorImpl clonedVector = new IntVectorImpl();
	for (int i = 0, n = intArray.length; i < n; i++) {
	    clonedVector.addElement(intArray[i]);
	}
	return clonedVector;
    }
    
    /**
     * Creates the formulary of the given title
     */

    public ActFormulary(ActTitle title) {
	super(title);
	this.title = title;
    }
    
    //reference to title
    private ActTitle title;
}
