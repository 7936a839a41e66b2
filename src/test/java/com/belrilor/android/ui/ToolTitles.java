package com.belrilor.android.ui;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Test helper: the sample title of TitleWriter with four topics added after t3.htm, and Main Index
 * entries that open three of them ("Coverage", "Requests", "Workup"):
 * 7 u1.htm "Drug X Coverage", a single-tag formulary topic (attributes formulary=true,
 * brand_code=0) whose template takes the status of brand record 0 of the chosen plan, and a
 * brand popup link to
 * 8 u2.htm "Drug X Strengths", a formulary topic that also names strength code 0 (multum_code=0):
 * the plan's strength "10 mg" with its status and the note "Take with food" (from plan.fsp);
 * 9 v1.htm "Requests", with an "Email me" link and an e-mail attachment link (two PDFs);
 * 10 w1.htm "Workup", a flowchart shown in the WebView (attribute ShowFlowchartInWebKit=true): the
 * decision "Is it urgent?" whose one choice "Yes" leads to the information node "Treat now.".
 * Two plan files: p1.pln "Alpha Plan" (brand 0 status 2) and p2.pln "Beta Plan" (status 5).
 */
public final class ToolTitles {
	/**
	 * These ordinals follow TitleWriter's own topics, so they hold only while TitleWriter.URLS has
	 * seven entries and the four appended names land at 7 to 10.
	 */
	public static final int U1 = 7, U2 = 8, V1 = 9, W1 = 10;
	static final String COVERAGE = "<p>Drug X <a href=\"frmhelp.htm\"><img src=\"../frm/0000.gif\"></a></p>"
			+ "<p><a href=\"artinart:PLAN%BRND:url=../u2.htm\">Strengths</a></p>";
	static final String REQUESTS = "<html><body><p><a href=\"artinart:OPEN%FORM:emailme\">Email me</a></p>"
			+ "<p><a href=\"artinart:OPEN%EPDF:Leaflet,leaflet.pdf,Dosing,dosing.pdf\">PDFs</a></p></body></html>";
	static final String[] PLANS = { "Alpha Plan", "Beta Plan" };
	static final int[] STATUS = { 2, 5 };

	private ToolTitles() {
	}

	public static File write(File dir) {
		File folder = TitleWriter.writeSample(dir);
		int n = TitleWriter.URLS.length;
		String[] urls = TitleWriter.append(TitleWriter.URLS, "u1.htm", "u2.htm", "v1.htm", "w1.htm");
		String[] names = TitleWriter.append(TitleWriter.NAMES, "Drug X Coverage", "Drug X Strengths", "Requests", "Workup");
		// One flag per topic in urls order, eleven in all; adding a topic needs an entry here too,
		// or the array no longer matches urls.
		int[] flags = { 0, TitleWriter.REC_PATTERN, TitleWriter.REC_PANEL, TitleWriter.REC_BINARY, 0, 0, 0, 0x200, 0x200, 0, 0x40 };
		byte[][] data = new byte[urls.length][];
		for (int i = 0; i < n; i++)
			data[i] = TitleWriter.PAGES[i] == null ? TitleWriter.GIF : TitleWriter.latin(TitleWriter.PAGES[i]);
		data[U1] = TitleWriter.latin(COVERAGE);
		data[U2] = TitleWriter.latin("<p>Strengths</p>");
		data[V1] = TitleWriter.latin(REQUESTS);
		data[W1] = flowchart();
		String base = TitleWriter.BASE;
		try {
			TitleWriter.write(folder, base + ".act", TitleWriter.act(0, urls, flags, data, true));
			TitleWriter.write(folder, base + ".ttl", TitleWriter.ttl(names));
			TitleWriter.write(folder, base + ".i00", TitleWriter.index("Main Index", 0, new String[0],
					new String[] { "Alpha", "Beta", "Coverage", "Gamma", "Requests", "Workup" },
					new int[][] { { TitleWriter.T1 }, { TitleWriter.T2 }, { U1 }, { TitleWriter.T2, TitleWriter.T3 },
							{ V1 }, { W1 } }));
			// the hidden index after the three listed ones holds the attribute strings
			TitleWriter.write(folder, base + ".i03", TitleWriter.index("", 0, new String[0],
					new String[] { "ShowFlowchartInWebKit=true", "brand_code=0", "formulary=true", "multum_code=0" },
					new int[][] { {}, {}, {}, {} }));
			// Ordinals point into the hidden index written above: U1 {1, 2} gets brand_code=0 and
			// formulary=true, U2 adds multum_code=0, and W1 {0} gets ShowFlowchartInWebKit=true;
			// null topics have none.
			int[][] cookies = new int[urls.length][];
			cookies[U1] = new int[] { 1, 2 };
			cookies[U2] = new int[] { 1, 2, 3 };
			cookies[W1] = new int[] { 0 };
			// 3 because the attribute strings are the index written as .i03.
			TitleWriter.write(folder, base + ".atr", atr(3, cookies));
			for (int i = 0; i < PLANS.length; i++)
				TitleWriter.write(folder, "p" + (i + 1) + ".pln", plan(PLANS[i], STATUS[i]));
			// the strength pool in two zlib chunks, the note running from the first into the second
			TitleWriter.Buf pool = new TitleWriter.Buf();
			// Uncompressed lengths are 12 and 9. The pool reads "10 mg" at offset 0 and "Take with
			// food" at 6, which plan() uses.
			for (String chunk : new String[] { "10 mg\0Take w", "ith food\0" }) {
				byte[] z = TitleWriter.deflate(TitleWriter.latin(chunk));
				// Each chunk is stored as its uncompressed length, its compressed length, then the
				// zlib bytes.
				pool.i(chunk.length()).i(z.length).b(z);
			}
			TitleWriter.write(folder, "plan.fsp", pool.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return folder;
	}

	/** A non-indexed K2CK file: cookies[topic] lists entry ordinals of the index indexNumber (or null). */
	static byte[] atr(int indexNumber, int[][] cookies) {
		TitleWriter.Buf b = new TitleWriter.Buf().b(TitleWriter.latin("K2CK")).pad(44).i(0).s(0).pad(14).i(0)
				.b(TitleWriter.latin("katr"));
		TitleWriter.Buf lists = new TitleWriter.Buf();
		// Header is 4 + 44 + 4 + 2 + 14 + 4 + 4 = 76 bytes, then 8 bytes per topic; with 11 topics
		// the lists begin at 164.
		int start = 76 + 8 * cookies.length;
		for (int[] ordinals : cookies) {
			if (ordinals == null) {
				// Offset -1 with count 0 marks a topic that has no attributes.
				b.i(-1).s(0).s(0);
				continue;
			}
			b.i(start + lists.size()).s(0).s(ordinals.length);
			for (int ordinal : ordinals) {
				// Each list item is 4 bytes: the index number byte, a zero byte, then the entry
				// ordinal as a short.
				lists.write(indexNumber);
				lists.write(0);
				lists.s(ordinal);
			}
		}
		return b.b(lists.toByteArray()).toByteArray();
	}

	/**
	 * A flowchart (FlowchartEngine): counts; per node its type (2 decision, 1 information), choice
	 * count, default choice and first choice record; 10-byte choice records (text offset and
	 * length, option text offset and length, next node; a decision's choices are followed by its
	 * pre and post text); the string pool offset; the texts.
	 */
	static byte[] flowchart() {
		// Header: two zero shorts, 2 nodes, 4 choice records, and 26 text bytes, which is the
		// length of the string at the end.
		TitleWriter.Buf b = new TitleWriter.Buf().s(0).s(0).s(2).s(4).s(26);
		b.s(2).s(1).s(0).s(0);
		b.s(1).s(0).s(0).s(3);
		// "Yes" is bytes 13 to 15 of the texts, and the choice leads to node 1, the information
		// node.
		b.s(13).s(3).s(13).s(3).s(1);
		// Pre text "Is it urgent?" at 0, length 13. The next record, all -1, is an empty post
		// text.
		b.s(0).s(13).s(-1).s(-1).s(-1);
		b.s(-1).s(-1).s(-1).s(-1).s(-1);
		// "Treat now." at 16, length 10; this is the record the information node points to as its
		// first.
		b.s(16).s(10).s(-1).s(-1).s(-1);
		// 10 header bytes + 2 nodes × 8 + 4 records × 10 + this 2-byte field = 68, where the texts
		// begin.
		b.s(68);
		return b.b(TitleWriter.latin("Is it urgent?YesTreat now.")).toByteArray();
	}

	/**
	 * A formulary plan (ActFormulary): 2 unused bytes, the unlisted status, the brand record count,
	 * the name (200 bytes from offset 10), header up to 255; the record offsets; one brand record
	 * (size, strength count; the strength: its pool offset, status, note count, note pool offsets).
	 */
	static byte[] plan(String name, int status) {
		// 2 + 4 + 4 bytes put the name at offset 10; 10 + 200 + 45 = 255 ends the header.
		TitleWriter.Buf b = new TitleWriter.Buf().s(0).i(1).i(1).fixed(name, 200).pad(45);
		b.i(0);
		b.s(12).s(1).i(0);
		// The strength's status, 2 for p1.pln and 5 for p2.pln.
		b.write(status);
		b.write(1);
		// 6 is where "Take with food" starts in plan.fsp, right after "10 mg\0".
		b.i(6);
		return b.toByteArray();
	}
}
