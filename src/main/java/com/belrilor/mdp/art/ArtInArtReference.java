/*
 * Parses an "artinart" link of the form CREATORID%TYPEID:remainder into a four-character creator
 * id, a four-character type id and kind-specific fields, then answers queries about which kind of
 * link it is. Each constructor hands the URL to init. init finds the first '%' and ':' and checks
 * the ids, then picks one branch by creator and type id: form, CME, audio, video, PDF, formulary
 * plan, call, attachment, open, redirect, mail, panel action, or a generic message link. For smart
 * links, init then looks up matching titles and title groups through TitleManager. The is...
 * predicates compare the parsed ids with the code constants, and the getters read shared fields
 * such as text, reference and keywords, whose meaning depends on which predicate holds.
 * getPanelAction later parses the panel topic on demand and caches the resulting ElementAction.
 */
package com.belrilor.mdp.art;

import com.belrilor.mdp.ui.branding.ElementAction;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.ElementParser;
import com.belrilor.mdp.util.KeyValueTokenizer;
import com.belrilor.mdp.util.StringParser;

import java.io.IOException;

/**
 * This class implements the logic to represent and manage an "ArtInArt"
 * reference subclass.
 */
public final class ArtInArtReference {
	/**
	 * The "artinart" protocol
	 */
	protected static final String PROTOCOL_AIA = "artinart:";

	/**
	 * Creator-id codes (CID_) are compared with the four characters before '%', and type-id codes
	 * (TID_) with the four characters after it; TID_PREFIX_ values are matched with startsWith, so
	 * a number may follow, as in OP10.
	 */
	protected static final String CID_MAIL = "MAIL"; //$NON-NLS-1$
	protected static final String CID_OPEN = "OPEN"; //$NON-NLS-1$
	protected static final String CID_VIDEO = "KVID"; //$NON-NLS-1$
	protected static final String CID_CME = "KCME"; //$NON-NLS-1$
	protected static final String CID_KPDF = "KPDF"; //$NON-NLS-1$
	protected static final String TID_PREFIX_CME_OPTION = "OP"; //$NON-NLS-1$
	protected static final String TID_PREFIX_CME_QUESTION = "QU"; //$NON-NLS-1$
	protected static final String TID_PREFIX_CME_SURVEY = "SQ"; //$NON-NLS-1$

	protected static final String CID_FORM = "FORM"; //$NON-NLS-1$
	protected static final String CID_MDETAIL = "MDET"; //$NON-NLS-1$
	protected static final String CID_AUDIO = "KAUD"; //$NON-NLS-1$
	protected static final String TID_SINGLE_ANSWER = "SIAN"; //$NON-NLS-1$
	protected static final String TID_FILL_IN_THE_BLANK = "FITB"; //$NON-NLS-1$
	protected static final String TID_BUTTON = "BUTN"; //$NON-NLS-1$
	protected static final String TID_ORDERED_MULTIPLE_ANSWER = "OLMA"; //$NON-NLS-1$
	protected static final String TID_REDIRECT = "REDR"; //$NON-NLS-1$
	protected static final String TID_OPEN_FORM = "FORM"; //$NON-NLS-1$
	protected static final String TID_OPEN_EPDF = "EPDF"; //$NON-NLS-1$
	protected static final String TID_UNORDERED_MULTIPLE_ANSWER = "ULMA"; //$NON-NLS-1$
	protected static final String TID_FREE_TEXT_ANSWER = "FTAN"; //$NON-NLS-1$
	/**
	 * The PIC and TNM prefixes count only when no creator id was given, because isQAReference and
	 * isTnmReference also require creatorId to be null.
	 */
	protected static final String TID_PREFIX_PIC = "PIC"; //$NON-NLS-1$
	protected static final String TID_PREFIX_TNM = "TNM"; //$NON-NLS-1$
	protected static final String CID_CALL = "CALL"; //$NON-NLS-1$

	/**
	 * Keys looked up in the key=value remainder after the colon; KEY_EMAILME is the exception,
	 * compared with the whole remainder text in isEmailMeReference.
	 */
	protected static final String KEY_EMAIL = "email"; //$NON-NLS-1$
	protected static final String KEY_EMAILME = "emailme"; //$NON-NLS-1$
	protected static final String KEY_PHONENO = "phoneno"; //$NON-NLS-1$
	protected static final String KEY_OPTIONS = "options"; //$NON-NLS-1$
	protected static final String KEY_URL = "url"; //$NON-NLS-1$
	protected static final String KEY_INCORRECT = "incorrect"; //$NON-NLS-1$
	protected static final String KEY_LABEL = "label"; //$NON-NLS-1$
	protected static final String KEY_ANSWER = "answer"; //$NON-NLS-1$
	protected static final String VALUE_SURVEYTEXT = "SURVEYTEXT"; //$NON-NLS-1$
	/**
	 * These message keys also serve as the platform selector passed to getResourceMissingMessage.
	 */
	public static final String KEY_MESSAGE = "message"; //$NON-NLS-1$
	public static final String KEY_IPHONEMESSAGE = "iphonemessage"; //$NON-NLS-1$
	public static final String KEY_RIMMESSAGE = "rimmessage"; //$NON-NLS-1$
	public static final String KEY_ANDROIDMESSAGE = "androidmessage"; //$NON-NLS-1$
	/**
	 * Searched anywhere in the URL with indexOf, and everything after it becomes topicUrl.
	 */
	protected static final String KEY_PANEL_ACTION = "panelaction="; //$NON-NLS-1$
	/**
	 * Title attributes giving a base URL that is joined to bare audio or video file names.
	 */
	protected static final String ATTRIBUTE_KEY_AUDIO = "AudioBase";
	protected static final String ATTRIBUTE_KEY_VIDEO = "VideoBase";
	/**
	 * PLAN is matched against the creator id; the other formulary codes are type ids checked under
	 * it.
	 */
	protected static final String KEY_FORMULARY_PLAN = "PLAN"; //$NON-NLS-1$
	protected static final String KEY_FORMULARY_PLAN_LIST = "LIST"; //$NON-NLS-1$
	protected static final String KEY_FORMULARY_MONOGRAPH = "MONO"; //$NON-NLS-1$
	protected static final String KEY_FORMULARY_BRAND = "BRND"; //$NON-NLS-1$
	protected static final String KEY_FORMULARY_BRAND_COVERAGE = "CVRG"; //$NON-NLS-1$

	/**
	 * Read only for MDET%REDR references.
	 */
	protected static final String KEY_REDIRECT_RID = "rid"; //$NON-NLS-1$
	protected static final String KEY_REDIRECT_PR = "pr"; //$NON-NLS-1$
	protected static final String KEY_REDIRECT_REQUESTFORMAT = "requestformat"; //$NON-NLS-1$
	protected static final String KEY_REDIRECT_LAUNCHTYPE = "launchtype"; //$NON-NLS-1$

	/**
	 * Keypad digits for the letters a to z, 26 entries indexed by ch - 'a' in
	 * convertAlphaToNumber.
	 */
	private char[] alphaNumbers = { '2', '2', '2', '3', '3', '3', '4', '4',
			'4', '5', '5', '5', '6', '6', '6', '7', '7', '7', '7', '8', '8',
			'8', '9', '9', '9', '9' };

	private Title title;
	private String creatorId, typeId;
	/**
	 * Shared slots whose meaning depends on the kind: text holds an answer, button label, media or
	 * PDF URL, phone number, email address or attachment; caption holds the "incorrect" message.
	 */
	private String text, caption;
	private String message;
	private String iphoneMessage;
	private String rimMessage;
	private String androidMessage;
	private boolean isSmartLinkReference;
	private TitleCategory category;
	/**
	 * Never null once init returns; empty unless smart-link resolution found matches.
	 */
	private Title[] titles;
	private TitleGroup[] titleGroups;
	/**
	 * The comma-split remainder, replaced by an empty array at the end of init unless a branch
	 * marked it as kept.
	 */
	private String[] keywords;
	/**
	 * Target for button, CME, audio, video, PDF and formulary links; every get...Reference getter
	 * returns this one field, so callers must check the kind first.
	 */
	private Reference reference;
	private boolean isValid;
	private String rid;

	private String pr;
	private String requestformat;
	private String launchType;

	/**
	 * Set when the remainder contains panelaction=, in which case topicUrl is replaced by the
	 * panel topic path that getPanelAction resolves.
	 */
	protected boolean isPanelAction;
	/**
	 * Base used to resolve relative links, or the panel topic path for panel actions.
	 */
	private String topicUrl;
	/**
	 * Cached result of getPanelAction; stays null until a parse succeeds.
	 */
	protected ElementAction action;

	/**
	 * Builds a reference for topicUrl from the title with no base URL; it is parsed only if that
	 * reference is an artinart one.
	 */
	public ArtInArtReference(Title title, String topicUrl) {
		this(title.createReference(topicUrl, null), null);
	}

	/**
	 * The topic's own URL becomes the base for resolving relative links.
	 */
	public ArtInArtReference(Topic topic, String topicUrl) {
		this(topic.getTitle().createReference(topicUrl, null), topic.getUrl());
	}

	public ArtInArtReference(Reference ref) {
		this(ref, null);
	}

	/**
	 * isValid stays false when the reference is not artinart or init throws; the exception is
	 * printed, not rethrown, so callers must check isValid().
	 */
	public ArtInArtReference(Reference ref, String baseTopicUrl) {
		title = ref.getTitle();
		topicUrl = baseTopicUrl;
		isValid = false;
		if (ref.isArtInArt()) {
			try {
				init(ref, null);
				isValid = true;
			} catch (Exception e) {
				System.out
						.println("ArtInArtReference.<init(Reference, String)>: "
								+ e);
			}
		}
	}

	/**
	 * Errors from init reach the caller here instead of being printed; this constructor assigns
	 * neither title nor isValid.
	 */
	public ArtInArtReference(String url) throws Exception {
		init(null, url);
	}

	public Title getTitle() {
		return title;
	}

	/**
	 * @param aaReference
	 *            - Reference which provides artinart context.
	 * @param url
	 *            - any artinart topic url.
	 */
	private void init(Reference aaReference, String url) {
		// When a reference is given, its URL replaces the url argument.
		if (aaReference != null) {
			url = aaReference.getUrl();
		}

		// Index of the '%' that separates creator id from type id, or -1 when there is none.
		int popupPosition = url.indexOf('%');

		// Despite its name, this finds the colon that starts the remainder.
		int semicolonPosition = url.indexOf(':');
		if (semicolonPosition >= 4) {

			if (popupPosition > semicolonPosition) {
				popupPosition = -1; // treat '%' as part of option text, e.g.
				// MyURL:param1=100%,param2=test
			}
		}

		// A colon before index 4 cannot follow a full four-character creator id, so, for example,
		// "AB:x" puts the colon at 2 and throws.
		if (semicolonPosition >= 4) {
			if (popupPosition > semicolonPosition) {
				popupPosition = -1; // treat '%' as part of option text, e.g.
				// MyURL:param1=100%,param2=test
			}
		} else if (semicolonPosition >= 0) {
			throw new IllegalArgumentException("Invalid 'artinart' "
					+ "remainder specification: " + url);
		}

		// Parse the creator id
		if (popupPosition < 0 && url.length() >= 4) {
			// Title specified without a partition, e.g. illmndata:HNDBDATA.
			creatorId = url.substring(0, 4);
			// Without a '%', treating it as sitting at index 3 lets the type-id checks below
			// expect the type id right after the creator id; for "HNDBDATA", 3 + 5 equals the
			// length 8, giving typeId "DATA".
			popupPosition = 3;
		} else if (popupPosition == 4) {
			// Title specified with a partition, e.g. illmndata:HNDB%DATA.
			creatorId = url.substring(0, 4);
		} else if (popupPosition == 0) {
			// creatorId not specified; "illmndata:%DATA" format is okay.
		} else {
			// A '%' at positions 1 to 3 or past 4, or a URL shorter than four characters with no
			// '%', is rejected.
			throw new IllegalArgumentException("Invalid 'artinart' "
					+ "creatorId specification: " + url);
		}

		// Parse the type id
		if (semicolonPosition == popupPosition + 5) {
			// The type id is exactly the four characters between '%' and ':';
			// "FORM%SIAN:incorrect=No" has '%' at 4 and ':' at 9, giving "SIAN".
			typeId = url.substring(popupPosition + 1, (semicolonPosition));
		} else if (semicolonPosition < 0
				&& popupPosition + 5 == url.length()) {
			// With no colon, the URL must end exactly four characters after '%', as in "%DATA" (0
			// + 5 equals length 5).
			typeId = url.substring(popupPosition + 1);
		} else if (popupPosition != 0
				&& (popupPosition + 1 == url.length() || popupPosition + 1 == semicolonPosition)) {
			// typeId not specified; "illmndata:CREATORID%" format is okay.
			// illmndata:CREATORID%,key=value format is also okay
		} else {
			// Any other shape, such as a five-character type id or a lone '%' with neither id,
			// throws.
			throw new IllegalArgumentException("Invalid 'artinart' "
					+ "typeId specification: " + url);
		}

		// Start empty so these arrays are non-null even when no branch fills them.
		titles = new Title[0];
		titleGroups = new TitleGroup[0];

		// Parse the keywords and other url specifics based on uri type.
		boolean containsKeywords = false;
		// With no remainder, the link is a smart link unless its ids name one of the listed
		// special kinds; isEmailMeReference is false at this point because text is still null.
		if (semicolonPosition <= 0 || semicolonPosition + 1 >= url.length()) {
			isSmartLinkReference = !((isTnmReference() || isQAReference()
					|| isCmeReference() || isFormReference() || isAudioReference()
					|| isVideoReference() || isCallReference()
					|| isMailReference() || isEmailMeReference() || isEmailAttachmentReference()));
		} else {
			// This splits at every comma, including those inside key=value pairs; only the
			// option-list and smart-link paths set containsKeywords, so other branches have these
			// discarded at the end.
			keywords = StringParser.split(url.substring(semicolonPosition + 1),
					",");
			if (isFormReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));

				if (isSingleAnswer()) { // illmndata:FORM%SIAN
					caption = kvPairs.getValue(KEY_INCORRECT);
				} else if (isFillInTheBlankAnswer()) { // illmndata:FORM%FITB
					text = kvPairs.getValue(KEY_ANSWER);
				} else if (isButton()) { // illmndata:FORM%BUTN
					text = kvPairs.getValue(KEY_LABEL);
					caption = kvPairs.getValue(KEY_INCORRECT);
					String buttonUrl = kvPairs.getValue(KEY_URL);
					if (buttonUrl != null) {
						// The button target is resolved against topicUrl.
						reference = getTitle().createReference(buttonUrl,
								topicUrl);
					}
				} else if (isOrderedMultipleAnswer()
						|| isUnorderedMultipleAnswer()) {
					// OLMA/ULMA
					try {
						// Options are tokenized from the options value; if this throws,
						// containsKeywords stays false and keywords end up empty.
						StringParser optionParser = new StringParser(
								kvPairs.getValue(KEY_OPTIONS));
						keywords = optionParser.tokens();
						containsKeywords = true;
					} catch (Exception ex) {
					}
				}
			} else if (isCmeReference()) { // illmndata:CME%OP10:url=4.1
				// Only a lone keyword is used: url= or popup= gives a reference, otherwise the raw
				// keyword is kept as text, which isCmeSurveyText compares with SURVEYTEXT.
				if (keywords.length == 1) {
					reference = createReference(aaReference, keywords[0]);
					if (reference == null) {
						text = keywords[0];
					}
				}
			}

			else if (isAudioReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));

				// A "../" path becomes both reference and text; http, https and rtsp URLs are used
				// as is; a bare name is joined to the AudioBase attribute with one '/', so base
				// "media" and "clip.mp3" give "media/clip.mp3". Otherwise text stays null.
				String audioURL = kvPairs.getValue(KEY_URL);
				reference = null;
				if (audioURL != null) {
					if (audioURL.startsWith("../")) {
						reference = getTitle().createReference(audioURL,
								topicUrl);
						text = audioURL;
					} else {
						String baseMediaURL = getTitle().getAttribute(
								ATTRIBUTE_KEY_AUDIO, null);
						if (baseMediaURL != null && !isMediaWebUrl(audioURL)) {
							/**
							 * Find out if need a '/' at the end of the base url
							 * in order to properly form the final url
							 */
							if (baseMediaURL.endsWith("/"))
								text = baseMediaURL + audioURL;
							else
								text = baseMediaURL + "/" + audioURL;
						} else if (isMediaWebUrl(audioURL)) {
							text = audioURL;
						}
					}
				}
			} else if (isVideoReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));

				// Same resolution as audio, with the VideoBase attribute as the base.
				String audioURL = kvPairs.getValue(KEY_URL);
				reference = null;
				if (audioURL != null) {
					if (audioURL.startsWith("../")) {
						reference = getTitle().createReference(audioURL,
								topicUrl);
						text = audioURL;
					} else {
						String baseMediaURL = getTitle().getAttribute(
								ATTRIBUTE_KEY_VIDEO, null);
						if (baseMediaURL != null && !isMediaWebUrl(audioURL)) {
							/**
							 * Find out if need a '/' at the end of the base url
							 * in order to properly form the final url
							 */
							if (baseMediaURL.endsWith("/"))
								text = baseMediaURL + audioURL;
							else
								text = baseMediaURL + "/" + audioURL;
						} else if (isMediaWebUrl(audioURL)) {
							text = audioURL;
						}
					}
				}
			} else if (isKpdfReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));

				// PDFs have no base attribute; only "../" paths and http or https URLs are kept,
				// not rtsp.
				String audioURL = kvPairs.getValue(KEY_URL);
				reference = null;
				if (audioURL != null) {
					if (audioURL.startsWith("../")) {
						reference = getTitle().createReference(audioURL,
								topicUrl);
						text = audioURL;
					} else if (isWebUrl(audioURL)) {
						text = audioURL;
					}
				}
			} else if (isFormularyPlanReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));

				// Unlike the audio and video branches, an empty url value is ignored here.
				String audioURL = kvPairs.getValue(KEY_URL);
				reference = null;
				if (audioURL != null && audioURL.length() > 0) {
					if (audioURL.startsWith("../")) {
						reference = getTitle().createReference(audioURL,
								audioURL);
						text = audioURL;
					} else if (isWebUrl(audioURL)) {
						text = audioURL;
					}
				}
			} else if (isCallReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));

				// A missing phoneno leaves text null, so getPhoneNumber returns null.
				text = kvPairs.getValue(KEY_PHONENO); // $NON-NLS-1$
				if (text != null) {
					text = convertAlphaToNumber(text);
				}
			} else if (isEmailAttachmentReference()) {
				// The whole remainder is the attachment; this branch must come before
				// isOpenReference because OPEN%EPDF would also match that one.
				text = url.substring(semicolonPosition + 1);
			} else if (isOpenReference()) {
				// isEmailMeReference later compares this raw remainder with "emailme", ignoring
				// case.
				text = url.substring(semicolonPosition + 1);
			} else if (isMDetailReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));
				// Each redirect value is null when its key is absent.
				rid = kvPairs.getValue(KEY_REDIRECT_RID);
				pr = kvPairs.getValue(KEY_REDIRECT_PR);
				requestformat = kvPairs.getValue(KEY_REDIRECT_REQUESTFORMAT);
				launchType = kvPairs.getValue(KEY_REDIRECT_LAUNCHTYPE);

			} else if (isMailReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));
				// A missing email key leaves text null.
				text = kvPairs.getValue(KEY_EMAIL); // $NON-NLS-1$
			} else if (url.indexOf(KEY_PANEL_ACTION) > -1) {
				// A missing creator id comes from the first four characters of the owning title's
				// document id, and a missing type id defaults to DATA, so getPanelAction can
				// rebuild the document id as creatorId + typeId.
				if (creatorId == null || creatorId.length() == 0) {
					String partitionedTitleId = aaReference.getTitle()
							.getDocumentId();
					creatorId = partitionedTitleId.substring(0, 4);
				}

				if (typeId == null || typeId.length() == 0) {
					typeId = "DATA";
				}

				isPanelAction = true;
				// Everything after "panelaction=", including any later pairs, becomes topicUrl.
				topicUrl = url.substring(url.indexOf(KEY_PANEL_ACTION)
						+ KEY_PANEL_ACTION.length());
			} else if (!isTnmReference()) {
				KeyValueTokenizer kvPairs = new KeyValueTokenizer(url
						.substring(semicolonPosition + 1));
				message = kvPairs.getValue(KEY_MESSAGE);
				iphoneMessage = kvPairs.getValue(KEY_IPHONEMESSAGE);
				rimMessage = kvPairs.getValue(KEY_RIMMESSAGE);
				androidMessage = kvPairs.getValue(KEY_ANDROIDMESSAGE);
				String audioURL = kvPairs.getValue(KEY_URL);
				if (audioURL != null && audioURL.length() > 0) {
					if (audioURL.startsWith("../")) {
						text = audioURL;
					} else {
						text = audioURL;
					}
				}
				isSmartLinkReference = true;
			}

		}

		// A creator id that names a category yields all topic-link titles in it; otherwise init
		// falls back to one title or the creator's title group.
		if (isSmartLinkReference) {
			TitleManager tm = TitleManager.getInstance();
			category = tm.getCategory(creatorId);

			if (category == null) { // form:illmndata:CREATORID%DATA
				Title singleTitle = null;
				TitleGroup singleTgroup = null;
				if (creatorId == null) { // form:illmndata:%DATA
					// With no creator id, the owning title's creator id is joined to typeId; an
					// owner creator HNDB and "%DATA" look up "HNDBDATA".
					singleTitle = tm.getTitle(aaReference.getTitle()
							.getCreatorId() + typeId);
				} else if (typeId == null) { // form:illmndata:CREATORID%
					// With no type id, "DATA" is assumed for the title while the creator's whole
					// group is also fetched; below, the group wins when found.
					singleTitle = tm.getTitle(creatorId + "DATA"); //$NON-NLS-1$
					singleTgroup = tm.getTitleGroupByCreatorId(creatorId);
				} else { // form:illmndata:CREATORID%DATA
					singleTitle = tm.getTitle(creatorId + typeId);
				}

				if (singleTitle != null) {
					// It is possible that the creator does not have topic links
					// (as determined by the category
					// attributes), yet the link is non- null and the link
					// contains text, e.g.
					// illmdrdata:480STH%DATA:drug=dmso,url=../repositoryMedia/Plav-drmessage.xml#ListReminder
					// Test for this case and reject when there is not a
					// supplied text.
					if (!singleTitle.allowsTopicLinking() && text == null) {
						// Dropping the title leaves titles empty unless a group was found.
						singleTitle = null;
					}
				}
				// Create titles and titleGroups that correspond to single
				// creatorId.
				if (singleTgroup != null) {
					// The group's titles take priority over the single title.
					titles = singleTgroup.getTitles();
					titleGroups = new TitleGroup[] { singleTgroup };
				} else if (singleTitle != null) {
					titles = new Title[] { singleTitle, };
					// The lone title is wrapped in its own group so getTitleGroups reports it too.
					titleGroups = new TitleGroup[] { new TitleGroup(singleTitle) };
				}
			} else {
				titles = tm.getTopicLinkTitlesByCategory(category);
				titleGroups = tm.getTopicLinkGroupsByCategory(category);
			}

			// Smart links always keep their keywords.
			containsKeywords = true;
		}

		// TitleManager lookups may return null; these are turned into empty arrays so getTitles
		// and getTitleGroups never return null after init.
		if (titles == null) {
			titles = new Title[0];
		}
		if (titleGroups == null) {
			titleGroups = new TitleGroup[0];
		}
		// Keywords are dropped unless a branch set containsKeywords; this also covers the
		// no-remainder case, where keywords were never split.
		if (!containsKeywords | (keywords == null)) {
			keywords = new String[0];
		} else { // ensure there are no blanks at ends of keywords
			for (int i = 0; i < keywords.length; i++) {
				keywords[i] = keywords[i].trim();
			}
		}
	}

	/**
	 * Accepts "url=PATH" or "popup=PATH" with the key in any case, prefixing popup paths with
	 * "popup:" and resolving against topicUrl; "URL=4.1" gives createReference("4.1", topicUrl).
	 * Anything else, including a leading '=', gives null.
	 */
	protected Reference createReference(Reference parent, String arg) {
		int equalsPosition = arg.indexOf('=');
		if (equalsPosition > 0) { // cannot be zero-length name!
			String urlType = arg.substring(0, equalsPosition).toLowerCase();
			if (urlType.equals("url")) { //$NON-NLS-1$
				return parent.getTitle().createReference(
						arg.substring(equalsPosition + 1), topicUrl);
			}
			if (urlType.equals("popup")) { //$NON-NLS-1$
				return parent.getTitle().createReference(
						"popup:" + arg.substring(equalsPosition + 1),
						topicUrl);
			}
		}
		return null; // invalid or unspecified by the developer
	}

	public boolean isOpenReference() {
		return CID_OPEN.equals(creatorId);
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isPanelAction() {
		return isPanelAction;
	}

	public boolean isMDetailReference() {
		// True only for MDET%REDR, the one kind whose rid, pr, requestformat and launchType are
		// filled.
		return CID_MDETAIL.equals(creatorId)
				&& TID_REDIRECT.equals(typeId);
	}

	public boolean isEmailAttachmentReference() {
		return isOpenReference()
				&& TID_OPEN_EPDF.equals(typeId);
	}

	public String getRid() {
		return rid;
	}

	public String getPr() {
		return pr;
	}

	public String getRequestformat() {
		return requestformat;
	}

	public String getLaunchType() {
		return launchType;
	}

	/**
	 * Looks up the title named creatorId + typeId, finds the topic at topicUrl and parses its
	 * first section into an action. If any step misses, it returns null and retries on the next
	 * call; an IOException is printed.
	 */
	public ElementAction getPanelAction(ElementFactory factory) {
		if (action == null) {
			String url = topicUrl;
			if (url.length() != 0) {
				TitleManager titleManager = TitleManager.getInstance();
				if (titleManager != null) {
					String documentId = creatorId + typeId;
					Title title = titleManager.getTitle(documentId);

					if (title != null) {
						Topic topic = title.getTopic(url);

						if (topic != null) {
							byte[] topicBytes = topic.getSection(0);

							if (topicBytes != null) {
								ElementParser parser = new ElementParser(
										title.getDocumentId(), "", factory); //$NON-NLS-1$

								try {
									action = parser.parseXmlTopic(topicBytes);
								} catch (IOException ioe) {
									ioe.printStackTrace();
								}
							}
						}
					}
				}
			}

		}

		return action;
	}

	public boolean isAudioReference() {
		return CID_AUDIO.equals(creatorId);
	}

	public boolean isVideoReference() {
		return CID_VIDEO.equals(creatorId);
	}

	public boolean isKpdfReference() {
		return CID_KPDF.equals(creatorId);
	}

	public Reference getKpdfReference() {
		return reference;
	}

	public String getKpdfUrl() {
		// text is shared between kinds, so each URL getter returns it only when the kind matches.
		return isKpdfReference() ? text : null;
	}

	public String getAudioUrl() {
		return isAudioReference() ? text : null;
	}

	public String getVideoUrl() {
		return isVideoReference() ? text : null;
	}

	public Reference getAudioReference() {
		return reference;
	}

	public Reference getVideoReference() {
		return reference;
	}

	public Reference getFormularyPlanReference() {
		return reference;
	}

	public boolean isQAReference() {
		// A QA link has no creator id and a type id starting with PIC.
		return creatorId == null && typeId.startsWith(TID_PREFIX_PIC);
	}

	// Form references

	public boolean isFormReference() {
		return CID_FORM.equals(creatorId);
	}

	// Single answer reference

	public boolean isSingleAnswer() {
		// && binds tighter than ||, so this holds for FORM%SIAN or for any QA link.
		return (isFormReference() && TID_SINGLE_ANSWER.equals(typeId) || isQAReference());
	}

	public String getAnswerCaption() {
		// Falls back to "Incorrect..." when no incorrect= value was parsed.
		return caption == null ? "Incorrect..." : caption; //$NON-NLS-1$
	}

	// Fill-in-the-blank answer reference

	public boolean isFillInTheBlankAnswer() {
		// Checks the type id only, so FITB under any creator id counts; the button and
		// multiple-answer checks work the same way.
		return TID_FILL_IN_THE_BLANK.equals(typeId);
	}

	public String getFillInTheBlankAnswer() {
		return isFillInTheBlankAnswer() ? text : null;
	}

	public boolean checkFillInTheBlankAnswer(String answer) {
		return false;
	}

	// Button reference

	public boolean isButton() {
		return TID_BUTTON.equals(typeId);
	}

	public String getButtonText() {
		return isButton() ? text : null;
	}

	public Reference getButtonReference() {
		return reference;
	}

	// Multiple answer reference

	public boolean isOrderedMultipleAnswer() {
		return TID_ORDERED_MULTIPLE_ANSWER.equals(typeId);
	}

	public boolean isUnorderedMultipleAnswer() {
		return TID_UNORDERED_MULTIPLE_ANSWER.equals(typeId);
	}

	public String[] getMultipleAnswers() {
		// Holds the parsed options for OLMA and ULMA; for other kinds it is empty or holds
		// smart-link keywords.
		return keywords;
	}

	public boolean checkMultipleAnswers(String answers) {
		return false;
	}

	// Free text answer reference

	public boolean isFreeTextAnswer() {
		return TID_FREE_TEXT_ANSWER.equals(typeId);
	}

	// CME references

	public boolean isCmeReference() {
		return CID_CME.equals(creatorId);
	}

	public boolean isCmeOption() {
		// These CME checks look only at the type-id prefix, not at the creator id.
		return (typeId != null) ? typeId.startsWith(TID_PREFIX_CME_OPTION)
				: false;
	}

	public boolean isCmeQuestion() {
		return (typeId != null) ? typeId.startsWith(TID_PREFIX_CME_QUESTION)
				: false;
	}

	public boolean isCmeSurvey() {
		return (typeId != null) ? typeId.startsWith(TID_PREFIX_CME_SURVEY)
				: false;
	}

	public boolean isCmeSurveyText() {
		// True when the single CME keyword was not url= or popup= and equals SURVEYTEXT exactly.
		return VALUE_SURVEYTEXT.equals(text);
	}

	public int getCmeSequence() {
		int i = -1;
		try {
			// Parses the digits after the two-letter prefix, so "OP10" gives 10; a null, short or
			// non-numeric type id gives -1.
			i = Integer.parseInt(typeId.substring(2));
		} catch (Exception ex) {
		}
		return i;
	}

	/**
	 * @return - Reference as specified by the developer; otherwise null.
	 */
	public Reference getCmeReference() {
		return reference;
	}

	/**
	 * Returns the platform specific message for the given platform key if one
	 * was supplied, otherwise the generic message.
	 */
	public String getResourceMissingMessage(String keyPlatform) {
		// A platform key whose message is absent, or an unknown key, falls back to the generic
		// message; rimmessage with no rim value returns message.
		return (KEY_IPHONEMESSAGE.equals(keyPlatform) && iphoneMessage != null) ? iphoneMessage
				: ((KEY_RIMMESSAGE.equals(keyPlatform) && rimMessage != null) ? rimMessage
						: ((KEY_ANDROIDMESSAGE.equals(keyPlatform) && androidMessage != null) ? androidMessage
								: message));
	}

	// TNM references

	public boolean isTnmReference() {
		return ((creatorId == null) && typeId.startsWith(TID_PREFIX_TNM));
	}

	// Smart link references

	public boolean isCallReference() {
		// Call and mail creator ids are compared ignoring case, unlike the other kinds.
		return CID_CALL.equalsIgnoreCase(creatorId);
	}

	public String getPhoneNumber() {
		return isCallReference() ? text : null;
	}

	public boolean isMailReference() {
		return CID_MAIL.equalsIgnoreCase(creatorId);
	}

	public String getEmailAddress() {
		return isMailReference() ? text : null;
	}

	public String getEmailAttachment() {
		return isEmailAttachmentReference() ? text : null;
	}

	public boolean isSmartLinkReference() {
		return isSmartLinkReference;
	}

	public boolean hasKeywords() {
		// Safe to call once init has run, because keywords is non-null from then on.
		return keywords.length > 0;
	}

	public Title[] getTitles() {
		return titles;
	}

	public TitleGroup[] getTitleGroups() {
		return titleGroups;
	}

	public TitleCategory getCategory() {
		return category;
	}

	public String[] getKeywords() {
		return keywords;
	}

	public boolean isOpenFormReference() {
		return (isOpenReference() && TID_OPEN_FORM.equals(typeId));
	}

	public boolean isEmailMeReference() {
		// text is lower-cased first, so "EmailMe" matches.
		return (isOpenFormReference() && (text != null && text.toLowerCase()
				.equals(KEY_EMAILME)));
	}

	// ----------- Formulary References -------------//
	public boolean isFormularyPlanReference() {
		return KEY_FORMULARY_PLAN.equals(creatorId);
	}

	public boolean isFormularyPlanListReference() {
		return isFormularyPlanReference()
				&& KEY_FORMULARY_PLAN_LIST.equals(typeId);
	}

	public boolean isFormularyMonographReference() {
		return isFormularyPlanReference()
				&& KEY_FORMULARY_MONOGRAPH.equals(typeId);
	}

	public boolean isFormularyBrandReference() {
		return isFormularyPlanReference()
				&& KEY_FORMULARY_BRAND.equals(typeId);
	}

	public boolean isFormularyBrandCoverageReference() {
		return isFormularyPlanReference()
				&& KEY_FORMULARY_BRAND_COVERAGE.equals(typeId);
	}

	// ----------- Overrides @see java.lang.Object -------------//

	@Override
	public String toString() {
		// Rebuilds CREATOR%TYPE, leaving a missing id blank, then adds a kind-specific part and
		// the keywords after ':'. Values are written without their keys except url= and popup=.
		StringBuffer sb = new StringBuffer();
		if (creatorId != null) {
			sb.append(creatorId);
		}
		sb.append('%');
		if (typeId != null) {
			sb.append(typeId);
		}
		if (isSingleAnswer()) {
			if (caption != null) {
				sb.append(':');
				sb.append(caption);
			}
		} else if (isFillInTheBlankAnswer()) {
			sb.append(':');
			sb.append(text);
		} else if (isButton()) {
			sb.append(':');
			sb.append(text);
			if (reference != null) {
				sb.append(',');
				if (reference.isPopup()) {
					sb.append("popup="); //$NON-NLS-1$
				} else {
					sb.append("url="); //$NON-NLS-1$
				}
				sb.append(reference.getTopicUrl());
			}
			if (caption != null) {
				sb.append(',');
				sb.append(caption);
			}
		} else if (isCmeOption()) {
			if (reference != null) {
				sb.append(':');
				if (reference.isPopup()) {
					sb.append("popup="); //$NON-NLS-1$
				} else {
					sb.append("url="); //$NON-NLS-1$
				}
				sb.append(reference.getTopicUrl());
			} else if (text != null) {
				sb.append(':');
				sb.append(text);
			}
		}
		if (keywords.length != 0) {
			sb.append(':');
			for (int i = 0; i < keywords.length; i++) {
				sb.append(keywords[i]);
				if ((i + 1) < keywords.length) {
					sb.append(',');
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Converts the letters of a phone number to their keypad digits, e.g.
	 * '1-800-FLOWERS' to '1-800-3569377'.
	 */
	public String convertAlphaToNumber(String s) {
		// Letters are matched in either case and every other character is kept; 'F' becomes 'f',
		// index 5, giving '3'.
		char chars[] = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = Character.toLowerCase(chars[i]);
			if ((ch >= 'a') && (ch <= 'z')) {
				chars[i] = alphaNumbers[ch - 'a'];
			}
		}
		return new String(chars);
	}

	public String getUrl() {
		return text;
	}

	/**
	 * Returns true if the URL is pointing to a location on the web
	 */
	private boolean isWebUrl(String url) {
		// The scheme is matched ignoring case; rtsp does not count here.
		return (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:"));
	}

	/**
	 * Returns true if the URL is pointing to a location on the web for media
	 * streaming
	 */
	private boolean isMediaWebUrl(String url) {
		// Like isWebUrl, but rtsp streams also count.
		return (url.toLowerCase().startsWith("http:")
				|| url.toLowerCase().startsWith("https:") || url.toLowerCase()
				.startsWith("rtsp:"));
	}

}
