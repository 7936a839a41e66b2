/*
 * Scans markup text with Element.readNextElement and copies the raw text between the opening and
 * closing tags of title, var, result, script, comment and wmlscript into fields. The var blocks,
 * result, script and comment are then handed to the subclass's generateHtml, and its output is
 * stored and returned. The getters report what the latest parse left behind. result and script are
 * reset on each call, but title, comment, the WMLScript bytes and the embedded flag keep earlier
 * values unless the new text sets them. Subclasses supply HTML and WMLScript generation and can
 * use escapeEntities, clean and getResource as helpers.
 */
package com.belrilor.mdp.ui.browser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public abstract class FormParser {
	/**
	 * Separators and tokens for subclasses; parse itself uses only the TAG_ names,
	 * TOKENTYPE_EMBEDDED and the two CDATA marks.
	 */
	protected static final String SEPARATOR_FIELD = "|";
	protected static final String SEPARATOR_CHOICE = ":";
	protected static final String SEPARATOR_VALUE = "[]";
	protected static final String TOKEN_HEADING = "~";
	protected static final String TOKEN_NOLABEL = "-";
	protected static final String TOKEN_INLINE = ".";
	protected static final String TOKEN_HLINE = "---";
	protected static final String NUMENTITY_NBSP = "&#160;";
	protected static final String TOKENTYPE_CHOICE = "CHOICE";
	protected static final String TOKENTYPE_MCHOICE = "MCHOICE";
	protected static final String TOKENTYPE_FLOAT = "FLOAT";
	protected static final String TOKENTYPE_HIDDEN = "HIDDEN";
	protected static final String TOKENTYPE_READONLY = "READONLY";
	protected static final String TOKENTYPE_EMBEDDED = "EMBEDDED!";
	protected static final String TAG_TITLE = "title";
	protected static final String TAG_VAR = "var";
	protected static final String TAG_RESULT = "result";
	protected static final String TAG_SCRIPT = "script";
	protected static final String TAG_WMLSCRIPT = "wmlscript";
	protected static final String TAG_CATEGORY = "category";
	protected static final String TAG_COMMENT = "comment";
	protected static final String CDATA_START_MARK = "<![CDATA[";
	protected static final String CDATA_END_MARK = "]]>";

	private String title;
	private String comment;
	private String result;
	private String html;
	private String script;
	private byte[] WMLScriptData;
	private boolean embedded = false;

	private String[] varDefs = null;

	
	public String getTitle() {
		return title;
		}

	public String getComment() {
		return comment;
		}

	public String getResult() {
		return result;
		}

	public String getContent() {
		return html;
		}

	/**
	 * Returns the same field as getResult.
	 */
	public String getResultName() {
		return result;
		}

	public boolean isJavaScript() {
		return (script != null);
		}

	public boolean isWMLScript() {
		return (WMLScriptData != null);
		}

	public boolean isEmbedded() {
		return embedded;
		}
	
	protected String getScript() { 
		return(script); 
		}

	public byte[] getWMLScript() {
		return WMLScriptData;
		}

	public String[] getVarDefinition() {
		return varDefs;
		}

	public String parse(String text) throws Exception {
		String currentTag;
		Element elt = new Element();
		Vector vars = new Vector();
		int idx, nextIdx;
		int maxidx = text.length();
		// Offset just past the most recent opening tag of any kind; a closing tag takes text from
		// here to its own start, e.g. in "<title>Hi</title>" the opening tag sets mark to 7 and
		// the closing tag at 9 yields substring(7, 9) = "Hi".
		int mark = 0;
		result = null;
		script = null;

		for (idx = 0; idx < maxidx; idx = nextIdx) {
			nextIdx = elt.readNextElement(text, idx);
			// 1: element tag
			if (elt.type == 1) {
				currentTag = elt.tag.toLowerCase();
				if (TAG_TITLE.equals(currentTag)) {
					if (elt.isClosingTag()) {
						title = text.substring(mark, idx);
						} else {
						mark = nextIdx;
						}
					} else if (TAG_VAR.equals(currentTag)) {
					if (elt.isClosingTag()) {
						vars.addElement(text.substring(mark, idx));
						} else {
						mark = nextIdx;
						}
					} else if (TAG_RESULT.equals(currentTag)) {
					if (elt.isClosingTag()) {
						// Trimmed before the exact, case-sensitive comparison with "EMBEDDED!", so
						// surrounding whitespace still marks the form as embedded.
						result = (text.substring(mark, idx)).trim();

						if (result.equals(TOKENTYPE_EMBEDDED)) {
							embedded = true;
							}
						} else {
						mark = nextIdx;
						}
					} else if (TAG_SCRIPT.equals(currentTag)) {
					if (elt.isClosingTag()) {
						script = text.substring(mark, idx);
						} else {
						mark = nextIdx;
						}
					} else if (TAG_COMMENT.equals(currentTag)) {
					if (elt.isClosingTag()) {
						comment = text.substring(mark, idx);
						// A comment that is only whitespace is stored as null.
						if (comment.trim().length() == 0) {
							comment = null;
						}
					} else {
						mark = nextIdx;
					}
				} else if (TAG_WMLSCRIPT.equals(currentTag)) {
					if (elt.isClosingTag()) {
						String wmlData = text.substring(mark, idx);
						// Keeps only the text between the first CDATA start mark and the first
						// CDATA end mark, dropping the wrapper and anything outside it.
						wmlData = wmlData.substring(wmlData.indexOf(CDATA_START_MARK) +
								CDATA_START_MARK.length(),
								wmlData.indexOf(CDATA_END_MARK));
						WMLScriptData = generateWMLScript(wmlData);
					} else {
						mark = nextIdx;
					}
				}
			}
		}

		// Each var block's text in document order, exposed through getVarDefinition.
		varDefs = new String[vars.size()];
		int n = vars.size();

		for (int i = 0; i < n; i++) {
			varDefs[i] = vars.elementAt(i).toString();
			}

		// The result and script passed here are the fields as set by this call.
		html = generateHtml(vars, result, script, comment);

		return html;
		}

	/**
	 * Returns null for null input; otherwise replaces the five markup characters with named
	 * entities, e.g. a<b&c becomes a&lt;b&amp;c.
	 */
	protected String escapeEntities(String text) {
		String s = null;

		if (text != null) {
			StringBuffer buffer = new StringBuffer();
			char[] chars = text.toCharArray();
			char c;
			int n = chars.length;
			for (int i = 0; i < n; i++) {
				c = chars[i];
				if (c == '<') { 
					buffer.append("&lt;");
				} else if (c == '>') { 
					buffer.append("&gt;");
				} else if (c == '\"') { 
					buffer.append("&quot;");
				} else if (c == '\'') { // Apostrophe
					buffer.append("&apos;");
				} else if (c == '&') {    // Ampersand
					buffer.append("&amp;");
				} else {
					buffer.append(c);
				}
			}
			s = buffer.toString();
		}

		return s;
	}

	protected String clean(String s) {
		int pos;
		// Each numeric no-break-space entity becomes a plain space, e.g. "a&#160;b" gives "a b";
		// the search resumes at pos, which now holds the inserted space.
		for (pos = s.indexOf(NUMENTITY_NBSP); pos >= 0; pos = s.indexOf(NUMENTITY_NBSP, pos)) {
			s = s.substring(0, pos) + " " + s.substring(pos + NUMENTITY_NBSP.length());
		}
		return s;
	}


	/**
	 * Reads a classpath resource, resolved relative to this class, as UTF-8 text in 8196-char
	 * chunks; if any step throws, the exception is dropped and null is returned.
	 */
	protected String getResource(String fileName) {
		InputStream is = null;
		String s = null;
		try {
			is = getClass().getResourceAsStream(fileName);
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			char[] buffer = new char[8196];
			int bytesRead;

			StringBuffer sb = new StringBuffer();
			bytesRead = isr.read(buffer);
			// read returns -1 at end of stream, which ends the loop.
			while (bytesRead > 0) {
				sb.append(buffer, 0, bytesRead);
				bytesRead = isr.read(buffer);
			}

			s = sb.toString();
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return s;
	}


	/**
	 * vars holds the raw text of each var block as Strings, in document order.
	 */
	protected abstract String generateHtml(Vector vars, String result, String script, String comment);
	protected abstract byte[] generateWMLScript(String wmlScript) throws Exception;
}
