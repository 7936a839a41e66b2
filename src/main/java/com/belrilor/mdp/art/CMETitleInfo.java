package com.belrilor.mdp.art;

import java.util.Date;

/**
 * What the CMEManager remembers of a CME title it has processed: its document id, version and
 * release time. A title newer than this is processed again.
 */
public class CMETitleInfo {

	private String documentId;
	private Version version;
	private Date releaseTime;

	/**
	 * Nothing is checked or copied here; any argument may be null and the getters hand back
	 * exactly what was passed.
	 */
	public CMETitleInfo(String documentId, Version version, Date releaseTime) {
		this.documentId = documentId;
		this.version = version;
		this.releaseTime = releaseTime;
	}

	public String getDocumentId() {
		return documentId;
	}

	public Version getVersion() {
		return version;
	}

	public Date getReleaseTime() {
		return releaseTime;
	}
}
