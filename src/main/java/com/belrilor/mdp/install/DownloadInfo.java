/*
 * Holds the creator and type ids, version, release date, licence data and free-product tag data
 * for one product to be downloaded. The document id is the creator id followed by the type id.
 * Licence queries such as the expiration date, unlock code and serial number delegate to the
 * optional ProductInfo and yield null when it is absent. serialize and readFromDataStream exchange
 * a versioned record in which each optional field is preceded by a presence flag.
 */
package com.belrilor.mdp.install;

import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.Scramble;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.security.UnlockCode;
import com.belrilor.mdp.util.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds product, version and licensing information for a product
 * that will be downloaded.
 */
public class DownloadInfo {

	private DownloadInfo() { }

	/**
	 * Version, release date and free-product fields stay unset; only the licence source and the
	 * ids are taken.
	 */
	public DownloadInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
		creatorId = productInfo.getCreatorId();
		typeId = productInfo.getTypeId();
	}
	public DownloadInfo(String creatorId, String typeId, String tagLine, String tagUrl, String pushDateString) {
		this.creatorId = creatorId;
		this.typeId = typeId;
		setFreeProduct(tagLine, tagUrl, pushDateString);
	}

	public DownloadInfo(Title title) {
		creatorId = title.getCreatorId();
		typeId = title.getTypeId();
		version = new Version(title.getVersion());
		releaseDate = title.getReleaseDate();
	}

	/**
	 * The product is marked free even if the date is missing or unparseable; in that case the
	 * previous pushDate is kept.
	 */
	public void setFreeProduct(String tagLine, String tagUrl, String pushDateString) {
		this.tagLine = tagLine;
		this.tagUrl = tagUrl;
		if (pushDateString != null) {
			Calendar cal = DateUtils.parseDottedDate(pushDateString);
			if (cal != null) {
				pushDate = cal.getTime();
			}
		}
		freeProduct = true;
	}

	public void setVersion(String version) {
		this.version = new Version(version);
	}
	public Version getVersion() {
		return this.version;
	}
	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
	public Date getReleaseDate() {
		return this.releaseDate;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public String getTypeId() {
		return typeId;
	}
	/**
	 * Plain concatenation, so creator "ABCD" with type "EFGH" gives "ABCDEFGH".
	 */
	public String getDocumentId() {
		return creatorId + typeId;
	}

	public Date getExpirationDate() {
		return productInfo == null ? null : productInfo.getExpirationDate();
	}

	/**
	 * The single code object is returned here only when its runtime type is UnlockCode;
	 * getSerialNumber applies the same test for SerialNumber.
	 */
	public UnlockCode getUnlockCode() {
		if (productInfo != null) {
			Scramble code = productInfo.getCode();
			if (code instanceof UnlockCode) {
				return (UnlockCode)code;
			}
		}
		return null;
	}

	public SerialNumber getSerialNumber() {
		if (productInfo != null) {
			Scramble code = productInfo.getCode();
			if (code instanceof SerialNumber) {
				return (SerialNumber)code;
			}
		}
		return null;
	}

	public String getTagLine() {
		return tagLine;
	}

	public String getTagUrl() {
		return tagUrl;
	}

	public Date getPushDate() {
		return pushDate;
	}
	public boolean isFree() {
		return freeProduct;
	}
	/**
	 * True when there is nothing to compare or this info has no licence. Otherwise the ProductInfo
	 * comparison decides, given this item's release date.
	 */
	public boolean isBetterThan(DownloadInfo compare) {
		return compare == null || productInfo == null
		? true
				: productInfo.isBetterThan(compare.productInfo, releaseDate);
	}

	public void setWillRenew(boolean willRenew) {
		this.willRenew = willRenew;
	}

	public boolean getWillRenew() {
		return willRenew;
	}

	// Serialiation
	static final byte VERSION = 1;

	/**
	 * creatorId and typeId are written unconditionally, and DataOutputStream.writeUTF throws on
	 * null, so both must be set before saving.
	 */
	public void serialize(DataOutputStream dos) throws IOException {
		dos.writeByte(VERSION);
		if (writeBooleanHasObject(dos, productInfo)) {
			productInfo.serialize(dos);
		}
		dos.writeUTF(creatorId);
		dos.writeUTF(typeId);
		if (writeBooleanHasObject(dos, version)) {
			dos.writeUTF(version.toString());
		}
		if (writeBooleanHasObject(dos, releaseDate)) {
			dos.writeLong(releaseDate.getTime());
		}
		if (writeBooleanHasObject(dos, pushDate)) {
			dos.writeLong(pushDate.getTime());
		}
		if (writeBooleanHasObject(dos, tagLine)) {
			dos.writeUTF(tagLine.toString());
		}
		if (writeBooleanHasObject(dos, tagUrl)) {
			dos.writeUTF(tagUrl.toString());
		}
		dos.writeBoolean(freeProduct);
		dos.writeBoolean(willRenew);
	}

	static public final DownloadInfo deserialize(DataInputStream dis) throws IOException {
		DownloadInfo item = new DownloadInfo();
		if (!item.readFromDataStream(dis)) {
			item = null;
		}
		return item;
	}

	/**
	 * Reads fields in exactly the order serialize writes them; any reordering on either side
	 * misaligns every later field.
	 */
	private boolean readFromDataStream(DataInputStream dis) throws IOException {
		// serialization version, currently unused
		dis.readByte();
		if (dis.readBoolean()) {
			productInfo = ProductInfo.deserialize(dis);
		}
		creatorId = dis.readUTF();
		typeId = dis.readUTF();
		if (dis.readBoolean()) {
			this.version = new Version(dis.readUTF());
		}
		if (dis.readBoolean()) {
			releaseDate = new Date(dis.readLong());
		}
		if (dis.readBoolean()) {
			pushDate = new Date(dis.readLong());
		}
		if (dis.readBoolean()) {
			tagLine = dis.readUTF();
		}
		if (dis.readBoolean()) {
			tagUrl = dis.readUTF();
		}
		freeProduct = dis.readBoolean();
		willRenew = dis.readBoolean();

		return true;
	}

	/**
	 * Writes the presence flag that the reader tests before reading an optional field.
	 */
	private boolean writeBooleanHasObject(DataOutputStream dos, Object object) throws IOException {
		boolean hasObject = (object != null);
		dos.writeBoolean(hasObject);
		return hasObject;
	}

	private String creatorId;
	private String typeId;
	private Version version;
	private Date releaseDate;
	private ProductInfo productInfo;
	private boolean freeProduct;
	private String tagLine;
	private String tagUrl;
	private Date pushDate;
	private boolean willRenew;
}
