package com.belrilor.android.ui;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Test helper: the sample title of TitleWriter with two topics added after t3.htm, and Main Index
 * entries that open them ("Coverage", "Requests"):
 * 7 u1.htm "Drug X Coverage", a single-tag formulary topic (attributes formulary=true,
 * brand_code=0) whose template takes the status of brand record 0 of the chosen plan;
 * 8 v1.htm "Requests", with an "Email me" link and an e-mail attachment link (two PDFs).
 * Two plan files: p1.pln "Alpha Plan" (brand 0 status 2) and p2.pln "Beta Plan" (status 5).
 */
public final class ToolTitles {
	public static final int U1 = 7, V1 = 8;
	static final String COVERAGE = "<p>Drug X <a href=\"frmhelp.htm\"><img src=\"../frm/0000.gif\"></a></p>";
	static final String REQUESTS = "<html><body><p><a href=\"artinart:OPEN%FORM:emailme\">Email me</a></p>"
			+ "<p><a href=\"artinart:OPEN%EPDF:Leaflet,leaflet.pdf,Dosing,dosing.pdf\">PDFs</a></p></body></html>";
	static final String[] PLANS = { "Alpha Plan", "Beta Plan" };
	static final int[] STATUS = { 2, 5 };

	private ToolTitles() {
	}

	public static File write(File dir) {
		File folder = TitleWriter.writeSample(dir);
		int n = TitleWriter.URLS.length;
		String[] urls = Arrays.copyOf(TitleWriter.URLS, n + 2);
		urls[U1] = "u1.htm";
		urls[V1] = "v1.htm";
		String[] names = Arrays.copyOf(TitleWriter.NAMES, n + 2);
		names[U1] = "Drug X Coverage";
		names[V1] = "Requests";
		int[] flags = { 0, TitleWriter.REC_PATTERN, TitleWriter.REC_PANEL, TitleWriter.REC_BINARY, 0, 0, 0, 0x200, 0 };
		byte[][] data = new byte[n + 2][];
		for (int i = 0; i < n; i++)
			data[i] = TitleWriter.PAGES[i] == null ? TitleWriter.GIF : TitleWriter.latin(TitleWriter.PAGES[i]);
		data[U1] = TitleWriter.latin(COVERAGE);
		data[V1] = TitleWriter.latin(REQUESTS);
		String base = TitleWriter.BASE;
		try {
			TitleWriter.write(folder, base + ".act", TitleWriter.act(0, urls, flags, data, true));
			TitleWriter.write(folder, base + ".ttl", TitleWriter.ttl(names));
			TitleWriter.write(folder, base + ".i00", TitleWriter.index("Main Index", 0, new String[0],
					new String[] { "Alpha", "Beta", "Coverage", "Gamma", "Requests" },
					new int[][] { { TitleWriter.T1 }, { TitleWriter.T2 }, { U1 }, { TitleWriter.T2, TitleWriter.T3 },
							{ V1 } }));
			// the hidden index after the three listed ones holds the attribute strings
			TitleWriter.write(folder, base + ".i03", TitleWriter.index("", 0, new String[0],
					new String[] { "brand_code=0", "formulary=true" }, new int[][] { {}, {} }));
			TitleWriter.write(folder, base + ".atr", atr(urls.length, U1, 3, new int[] { 0, 1 }));
			for (int i = 0; i < PLANS.length; i++)
				TitleWriter.write(folder, "p" + (i + 1) + ".pln", plan(PLANS[i], STATUS[i]));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return folder;
	}

	/** A non-indexed K2CK file where one topic has cookies (index number, entry ordinal). */
	static byte[] atr(int topics, int topic, int indexNumber, int[] ordinals) {
		TitleWriter.Buf b = new TitleWriter.Buf().b(TitleWriter.latin("K2CK")).pad(44).i(0).s(0).pad(14).i(0)
				.b(TitleWriter.latin("katr"));
		int list = 76 + 8 * topics;
		for (int i = 0; i < topics; i++)
			if (i == topic)
				b.i(list).s(0).s(ordinals.length);
			else
				b.i(-1).s(0).s(0);
		for (int ordinal : ordinals) {
			b.write(indexNumber);
			b.write(0);
			b.s(ordinal);
		}
		return b.toByteArray();
	}

	/**
	 * A formulary plan (ActFormulary): 2 unused bytes, the unlisted status, the brand record count,
	 * the name (200 bytes from offset 10), header up to 255; the record offsets; one brand record
	 * (size, strength count, first strength offset, its status).
	 */
	static byte[] plan(String name, int status) {
		TitleWriter.Buf b = new TitleWriter.Buf().s(0).i(1).i(1).fixed(name, 200).pad(45);
		b.i(0);
		b.s(8).s(1).i(0);
		b.write(status);
		return b.toByteArray();
	}
}
