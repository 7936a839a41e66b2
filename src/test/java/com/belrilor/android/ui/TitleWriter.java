package com.belrilor.android.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes a small ACT title, ZTSTDATA ("Sample Title"), in the byte format the app's
 * readers (ActTitle, ActTopic, ActToc, ActIndex, ActInteractionMap) read; see the format comment
 * of ActIndex.
 * <p>
 * Topics, sorted by URL (ordinal: URL, display name, record flags):
 * 0 ab.htm "A-B Interaction" (monograph of the Drug A / Drug B interaction),
 * 1 calc.htm "Sum Calculator" (PATTERN 0x20, a form for FormActivity/AndroidFormParser),
 * 2 home.xml "Home panel" (PANEL 0x4000, the HomePanel of install.cfg),
 * 3 logo.gif "Logo" (BINARY 0x2000, a 1x1 GIF shown by t1),
 * 4 t1.htm "Introduction" (links t2.htm and t3.htm#end, image logo.gif),
 * 5 t2.htm "Details" (links t1.htm and calc.htm),
 * 6 t3.htm "Summary" (anchor "end").
 * <p>
 * TOC "Contents": Introduction (child Details), Summary. Section tags: one, "Text"/"T".
 * Indices: 0 "Main Index" (Alpha: t1; Beta: t2; Gamma: t2, t3), 1 "Findings", a check-box index
 * (Cough: t1, t2; Fever: t2, t3; Rash: t3), 2 "Drugs", an interaction-map index with
 * IMmapfile=ztst.map (Drug A: t1; Drug B: t2; Drug C: t3; A and B interact, monograph ab.htm,
 * severity 2, significance 1; C interacts with nothing). Since the title has indices, every
 * record of ztst.act is zlib-compressed; the map file's records are raw, as the map reader wants.
 */
public final class TitleWriter {
	public static final String DOC_ID = "ZTSTDATA";
	public static final String DISPLAY_NAME = "Sample Title";
	public static final String BASE = "ztst";
	public static final String VERSION = "1.0.0";
	/** The name of the home panel item that opens the title (show_resource_action). */
	public static final String PANEL_ITEM = "Open Sample Title";

	/**
	 * Sorted as act() requires. The index matches NAMES, PAGES, the flags in writeSample and the
	 * AB..T3 ordinals, so reordering one means reordering all of them.
	 */
	public static final String[] URLS = { "ab.htm", "calc.htm", "home.xml", "logo.gif", "t1.htm", "t2.htm", "t3.htm" };
	public static final String[] NAMES = { "A-B Interaction", "Sum Calculator", "Home panel", "Logo", "Introduction",
			"Details", "Summary" };
	public static final int AB = 0, CALC = 1, HOME = 2, LOGO = 3, T1 = 4, T2 = 5, T3 = 6;

	static final int REC_PATTERN = 0x20, REC_SINGLETAG = 0x200, REC_SEEALSO = 0x800, REC_BINARY = 0x2000,
			REC_PANEL = 0x4000, REC_POPUP = 0x8000;
	/** The DRM flag of the .act header (ActTitle.ATTR_DRM). */
	public static final int TITLE_DRM = 0x0004;
	static final int IX_CHECKBOX = 0x0002, IX_MAP = 0x0010;
	/** No topic: a TOC heading without a link. */
	static final int NO_ORDINAL = 0xFFFF;

	/** The smallest GIF: one transparent pixel. */
	static final byte[] GIF = hex("47494638396101000100800000000000ffffff21f90401000000002c00000000010001000002024401003b");

	static final String HOME_XML = "<panel_element>\n"
			+ "  <tab_element>\n"
			+ "    <name>Home</name>\n"
			+ "    <display_element>\n"
			+ "      <name>" + PANEL_ITEM + "</name>\n"
			+ "      <description>Opens the sample title</description>\n"
			+ "      <show_resource_action><doc_id>" + DOC_ID + "</doc_id></show_resource_action>\n"
			+ "    </display_element>\n"
			+ "  </tab_element>\n"
			+ "</panel_element>\n";

	/**
	 * The form of calc.htm, as FormParser reads it: each var is name|label|type|help|value|choices
	 * (all six fields needed); the script is the body of the page's __calculate__(obj), which
	 * first sets a variable per input (__getInputValue__, numbers for numeric text); a plain value
	 * it returns is shown in div_txtResult after the result label (script.js). Inputs 2 and 3 give 5.
	 */
	static final String CALC_FORM = "<title>Sum Calculator</title>\n"
			+ "<var>a|First value|FLOAT|The first number|2|</var>\n"
			+ "<var>b|Second value|FLOAT|The second number|3|</var>\n"
			+ "<result>Sum</result>\n"
			+ "<script>\n"
			+ "return Number(a) + Number(b);\n"
			+ "</script>\n"
			+ "<comment>Adds the two values.</comment>\n";

	/**
	 * In ordinal order. The null entry is LOGO, whose record is the GIF bytes.
	 */
	static final String[] PAGES = {
			"<html><body><h2>A-B Interaction</h2><p>Drug A and Drug B interact.</p></body></html>",
			CALC_FORM,
			HOME_XML,
			null,
			"<html><body><h2>Introduction</h2><p><img src=\"logo.gif\"> See <a href=\"t2.htm\">the details</a>"
					+ " and <a href=\"t3.htm#end\">summary</a>.</p></body></html>",
			"<html><body><h2>Details</h2><p>Back to the <a href=\"t1.htm\">introduction</a>."
					+ " Try the <a href=\"calc.htm\">calculator</a>.</p></body></html>",
			"<html><body><h2>Summary</h2><p>The summary.</p><p><a name=\"end\">The end</a>.</p></body></html>" };

	private TitleWriter() {
	}

	/**
	 * Writes the sample title into dir/ZTSTDATA/ (made if missing) and returns that folder.
	 */
	public static File writeSample(File dir) {
		return writeSample(dir, new Variant());
	}

	/** The URL and ordinal of the topic that Variant.sections() adds, and its section 1 topic. */
	public static final String SECTIONS_URL = "x/s.htm", NOTES_URL = "x/1s.htm";
	/**
	 * 7 and 8 follow the seven sample topics. "x/1s.htm" sorts before "x/s.htm" because '1' < 's',
	 * and 'x' sorts after 't'.
	 */
	public static final int NOTES = 7, SECTIONS = 8;

	/**
	 * Changes to the sample for the cases a test needs; a new Variant changes nothing.
	 */
	public static final class Variant {
		int titleFlags;
		final java.util.List<String> attributes = new java.util.ArrayList<>();
		boolean sections;
		String homeXml;

		final java.util.List<String[]> panels = new java.util.ArrayList<>();

		/**
		 * One more panel topic (PANEL flag; POPUP for a popup_element, as show_popup_action wants). It follows the other
		 * topics, so its url must sort after them: start it with "y/".
		 */
		public Variant panel(String url, String xml) {
			panels.add(new String[] { url, xml });
			return this;
		}

		/** Another home panel (home.xml) in place of HOME_XML. */
		public Variant homePanel(String xml) {
			homeXml = xml;
			return this;
		}

		/** Flags of the .act header, e.g. 0x0004 DRM: the title stays locked without an unlock code. */
		public Variant titleFlags(int flags) {
			titleFlags = flags;
			return this;
		}

		/** One more install.cfg attribute, "key=value" (InitialIndex, SplashImage, legalPolicy, ...). */
		public Variant attribute(String keyValue) {
			attributes.add(keyValue);
			return this;
		}

		/**
		 * Two sections in .tag, "Text"/"T" and "Notes"/"N"; the sample's topics become single-tag
		 * topics, and a topic "Sections" (x/s.htm, Main Index entry "Sections") gets both: section 0
		 * with a See Also list (Introduction, Summary) and links to a web page, a phone number and a
		 * mail address; section 1 is the separate topic x/1s.htm.
		 */
		public Variant sections() {
			sections = true;
			return this;
		}
	}

	static final String SECTIONS_PAGE = "<html><body><h2>Sections</h2><p>The text section.</p>"
			+ "<p><a href=\"http://www.example.com/\">Web page</a></p>"
			+ "<p><a href=\"artinart:CALL:phoneno=5551234\">Call us</a></p>"
			+ "<p><a href=\"artinart:MAIL:email=info@example.com\">Mail us</a></p></body></html>";
	static final String NOTES_PAGE = "<html><body><p>The notes section.</p></body></html>";

	/**
	 * Writes the sample title with the changes of v into dir/ZTSTDATA/ and returns that folder.
	 */
	public static File writeSample(File dir, Variant v) {
		File folder = new File(dir, DOC_ID);
		try {
			Files.createDirectories(folder.toPath());
			write(folder, "install.cfg", installCfg(v.attributes));
			// One flag per ordinal of URLS.
			int[] flags = { 0, REC_PATTERN, REC_PANEL, REC_BINARY, 0, 0, 0 };
			byte[][] data = new byte[URLS.length][];
			for (int i = 0; i < data.length; i++)
				data[i] = PAGES[i] == null ? GIF : latin(i == HOME && v.homeXml != null ? v.homeXml : PAGES[i]);
			String[] urls = URLS, names = NAMES;
			String[] entries = { "Alpha", "Beta", "Gamma" };
			int[][] refs = { { T1 }, { T2 }, { T2, T3 } };
			if (v.sections) {
				for (int i = 0; i < flags.length; i++)
					flags[i] |= REC_SINGLETAG;
				urls = append(urls, NOTES_URL, SECTIONS_URL);
				names = append(names, "Sections (notes)", "Sections");
				// copyOf pads the new topics with flag 0 before their own flags are set.
				flags = Arrays.copyOf(flags, urls.length);
				flags[SECTIONS] = REC_SEEALSO;
				data = Arrays.copyOf(data, urls.length);
				data[NOTES] = latin(NOTES_PAGE);
				// The See Also list: a 16-bit count of 2, ordinals T1 and T3, then the page.
				data[SECTIONS] = new Buf().s(2).s(T1).s(T3).b(latin(SECTIONS_PAGE)).toByteArray();
				entries = append(entries, "Sections");
				// "Sections" sorts after "Gamma", so the Main Index entries stay sorted.
				refs = Arrays.copyOf(refs, 4);
				refs[3] = new int[] { SECTIONS };
			}
			for (String[] panel : v.panels) {
				urls = append(urls, panel[0]);
				// Panel topics use their url as display name.
				names = append(names, panel[0]);
				flags = Arrays.copyOf(flags, urls.length);
				// A popup_element page gets POPUP, anything else gets PANEL.
				flags[urls.length - 1] = panel[1].startsWith("<popup_element") ? REC_POPUP : REC_PANEL;
				data = Arrays.copyOf(data, urls.length);
				data[urls.length - 1] = latin(panel[1]);
			}
			write(folder, BASE + ".act", act(0, v.titleFlags, urls, flags, data, true));
			write(folder, BASE + ".ttl", ttl(names));
			write(folder, BASE + ".tag", v.sections ? tag("Text", "T", "Notes", "N") : tag("Text", "T"));
			write(folder, BASE + ".toc", toc());
			// A little-endian count of 3 listed indices; .i03 is the hidden one after them.
			write(folder, BASE + ".idx", new Buf().li(3).toByteArray());
			write(folder, BASE + ".i00", index("Main Index", 0, new String[0], entries, refs));
			write(folder, BASE + ".i01", index("Findings", IX_CHECKBOX, new String[0],
					new String[] { "Cough", "Fever", "Rash" }, new int[][] { { T1, T2 }, { T2, T3 }, { T3 } }));
			write(folder, BASE + ".i02", index("Drugs", IX_MAP, new String[] { "IMmapfile=" + BASE + ".map" },
					new String[] { "Drug A", "Drug B", "Drug C" }, new int[][] { { T1 }, { T2 }, { T3 } }));
			// the hidden index that follows the listed ones, an attribute file without attributes and
			// a notification file without notifications (116-byte header, count)
			write(folder, BASE + ".i03", index("", 0, new String[0], new String[0], new int[0][]));
			// One attribute entry per topic, counted after sections and panels are added.
			write(folder, BASE + ".atr", atr(urls.length));
			// 116 zero bytes, then a notification count of 0.
			write(folder, BASE + ".rpdb", new Buf().pad(116).i(0).toByteArray());
			write(folder, BASE + ".map", map());
			write(folder, "version.txt", latin(VERSION));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return folder;
	}

	static String[] append(String[] a, String... more) {
		String[] r = Arrays.copyOf(a, a.length + more.length);
		System.arraycopy(more, 0, r, a.length, more.length);
		return r;
	}

	/**
	 * Zips the files of a title folder with STORED entries at the zip's root, the way
	 * DownloadItem unpacks a download into the store's DOCID folder (it strips only a "WinCe/"
	 * prefix, and the docId comes from the download item) and the way the replacement server's
	 * titles/*.zip are read. Returns zip.
	 */
	public static File writeZip(File titleFolder, File zip) {
		File[] files = titleFolder.listFiles();
		// Sorted so the entry order is the same on every run. titleFolder must be an existing
		// directory, or listFiles gives null.
		Arrays.sort(files);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : files) {
				if (!f.isFile())
					continue;
				byte[] data = Files.readAllBytes(f.toPath());
				ZipEntry entry = new ZipEntry(f.getName());
				// For STORED entries ZipOutputStream needs size, compressed size and CRC before
				// putNextEntry; it throws ZipException without them.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCompressedSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return zip;
	}

	// install.cfg, version 2: little-endian ints, 4-byte ids, int-length strings, key=value attributes
	static byte[] installCfg(java.util.List<String> attributes) {
		Buf b = new Buf().li(2).fixed("ZTST", 4).li(0).fixed("DATA", 4).fixed("kfct", 4).li(0);
		b.ls(BASE).ls("").ls(DISPLAY_NAME);
		// HomePanel is always the first attribute, hence 1 + the extra ones.
		b.li(1 + attributes.size()).ls("HomePanel=home.xml");
		for (String a : attributes)
			b.ls(a);
		return b.toByteArray();
	}

	/**
	 * A K2K2 file: 80-byte header, 20-byte file entries, quick-URL table, string pool, records.
	 * The urls must be sorted and start with [0-9A-Za-z].
	 */
	static byte[] act(int format, String[] urls, int[] flags, byte[][] data, boolean compress) throws IOException {
		return act(format, 0, urls, flags, data, compress);
	}

	static byte[] act(int format, int titleFlags, String[] urls, int[] flags, byte[][] data, boolean compress)
			throws IOException {
		int n = urls.length;
		Buf pool = new Buf();
		int[] nameOffsets = new int[n];
		for (int i = 0; i < n; i++) {
			nameOffsets[i] = pool.size();
			pool.z(urls[i]);
		}
		// 62 slots: 10 digits, 26 upper-case and 26 lower-case letters. Each slot holds the first
		// ordinal whose url starts with that character; for example "t1.htm" goes to slot 't' -
		// 'a' + 36 = 55 with ordinal 4.
		int[] quick = new int[62];
		Arrays.fill(quick, NO_ORDINAL);
		Buf entries = new Buf(), records = new Buf();
		for (int i = 0; i < n; i++) {
			byte[] stored = compress ? deflate(data[i]) : data[i];
			// Record offsets are relative to the first record. Both stored and uncompressed
			// lengths are written.
			entries.i(nameOffsets[i]).s(urls[i].length()).s(flags[i]).i(records.size()).i(stored.length).i(data[i].length);
			records.b(stored);
			char c = urls[i].charAt(0);
			int slot = c <= '9' ? c - '0' : c <= 'Z' ? c - 'A' + 10 : c - 'a' + 36;
			if (quick[slot] == NO_ORDINAL)
				quick[slot] = i;
		}
		// 80-byte header + 20 per entry + 128 (62 quick slots of 2 bytes and the 4 bytes at the
		// end) + pool. For the plain sample: 80 + 140 + 128 + 55 = 403.
		int headerSize = 80 + 20 * n + 128 + pool.size();
		Buf b = new Buf().b(latin("K2K2")).i(headerSize).fixed(BASE, 32).s(format).s(titleFlags).pad(16);
		b.s(0).s(0).i(0).fixed("ZTST", 4).i(20240115).i(n);
		b.b(entries.toByteArray());
		for (int q : quick)
			b.s(q);
		b.s(0).s(0).b(pool.toByteArray()).b(records.toByteArray());
		return b.toByteArray();
	}

	// .ttl: "K2TL", names' table from offset 72 (absolute offset, size, 6 unused bytes), names
	static byte[] ttl(String[] names) {
		Buf b = new Buf().b(latin("K2TL")).pad(68);
		// Names start after the 72-byte header and the 12-byte entries; 7 names start at 156. Each
		// offset advances by the name length plus its NUL.
		int offset = 72 + 12 * names.length;
		for (String name : names) {
			b.i(offset).s(name.length()).s(0).i(0);
			offset += name.length() + 1;
		}
		for (String name : names)
			b.z(name);
		return b.toByteArray();
	}

	// .tag: section names and abbreviations (count, offset/size pairs, names, 2 bytes a section,
	// abbreviations as little-endian count + UTF-16LE), e.g. "Text", "T"
	static byte[] tag(String... nameAbbrevs) {
		int n = nameAbbrevs.length / 2;
		Buf b = new Buf().b(latin("K2TG")).pad(64).s(n);
		// 70 = 4 magic + 64 pad + 2 count, plus 4 bytes per section, so one section's name starts
		// at 74.
		int offset = 70 + 4 * n;
		for (int i = 0; i < n; i++) {
			b.s(offset).s(nameAbbrevs[2 * i].length());
			offset += nameAbbrevs[2 * i].length() + 1;
		}
		for (int i = 0; i < n; i++)
			b.z(nameAbbrevs[2 * i]);
		b.pad(2 * n);
		for (int i = 0; i < n; i++) {
			String a = nameAbbrevs[2 * i + 1];
			// The count is the low byte and then 0, a little-endian 16-bit value that holds only
			// lengths under 256.
			b.write(a.length());
			b.write(0);
			b.b(a.getBytes(StandardCharsets.UTF_16LE));
		}
		return b.toByteArray();
	}

	// .toc: 104-byte header, 16-byte entries depth-first (name offset, size, unused, topic, has
	// children, next sibling), names
	static byte[] toc() {
		String[] names = { "Introduction", "Details", "Summary" };
		int[] topics = { T1, T2, T3 };
		// Introduction has children (Details follows it depth-first), and its next sibling is
		// entry 2, Summary. 0 means none.
		int[] children = { 1, 0, 0 };
		int[] next = { 2, 0, 0 };
		Buf b = new Buf().b(latin("K2TC")).fixed(BASE, 32).s(1).s(0).pad(28).fixed("Contents", 32).s(0).s(names.length);
		int offset = 104 + 16 * names.length;
		for (int i = 0; i < names.length; i++) {
			b.i(offset).s(names[i].length()).s(0).i(topics[i]).s(children[i]).s(next[i]);
			offset += names[i].length() + 1;
		}
		for (String name : names)
			b.z(name);
		return b.toByteArray();
	}

	/**
	 * A K2IX index block (ActIndex): 48-byte header (name, flags, attribute count, entry count,
	 * entry table offset), attributes, 16-byte entries, names, int32 topic ordinals. The entries
	 * must be sorted by name.
	 */
	static byte[] index(String name, int flags, String[] attributes, String[] entries, int[][] refs) {
		Buf attrs = new Buf();
		for (String a : attributes)
			attrs.z(a);
		// 48-byte header; entry name and reference offsets count from the start of the block.
		int table = 48 + attrs.size();
		int namesStart = table + 16 * entries.length;
		Buf names = new Buf(), references = new Buf(), entryTable = new Buf();
		for (String e : entries)
			names.z(e);
		int refStart = namesStart + names.size();
		int nameOffset = namesStart;
		for (int i = 0; i < entries.length; i++) {
			// For the Main Index: names at 96, "Alpha\0Beta\0Gamma\0" is 17 bytes, and references
			// at 113, so Alpha's ordinals are at 113, Beta's at 117 and Gamma's at 121.
			entryTable.i(nameOffset).s(entries[i].length()).s(0).i(refs[i].length).i(refStart + references.size());
			nameOffset += entries[i].length() + 1;
			for (int r : refs[i])
				references.i(r);
		}
		Buf b = new Buf().b(latin("K2IX")).fixed(name, 32).s(flags).s(attributes.length).i(entries.length).i(table);
		return b.b(attrs.toByteArray()).b(entryTable.toByteArray()).b(names.toByteArray())
				.b(references.toByteArray()).toByteArray();
	}

	// .atr: a non-indexed K2CK cookie file, category "katr", no cookies for any topic, no index block
	static byte[] atr(int topics) {
		Buf b = new Buf().b(latin("K2CK")).pad(44).i(0).s(0).pad(14).i(0).b(latin("katr"));
		for (int i = 0; i < topics; i++)
			b.i(-1).s(0).s(0);
		return b.toByteArray();
	}

	/**
	 * The interaction map: a K2K2 file (format 0x8000, extended arrays) with one raw binary topic
	 * per Drugs entry: masks, interacting entry ordinals, referenced map topics, brand ordinals.
	 * A mask holds the monograph topic ordinal (bits 0-15), destination (bit 20), significance
	 * (24-26) and severity (27-28).
	 */
	static byte[] map() throws IOException {
		// Ordinal 0 | significance 1 << 24 | severity 2 << 27 = 0x11000000.
		int mono = AB | (1 << 24) | (2 << 27);
		// m0, m1 and m2 follow the Drugs entry order. m1 is the same interaction seen from Drug B,
		// with bit 20 set; m2 has none.
		byte[][] data = {
				new Buf().s(1).i(mono).s(1).s(1).s(0).s(0).toByteArray(),
				new Buf().s(1).i(mono | 0x100000).s(1).s(0).s(0).s(0).toByteArray(),
				new Buf().s(0).s(0).s(0).s(0).toByteArray() };
		int b = REC_BINARY;
		return act(0x8000, new String[] { "m0", "m1", "m2" }, new int[] { b, b, b }, data, false);
	}

	static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This writes zlib format, and closing finishes the stream before it is read.
		try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
			z.write(data);
		}
		return out.toByteArray();
	}

	static void write(File folder, String name, byte[] data) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(data);
		}
	}

	static byte[] latin(String s) {
		// One byte per character, so the length() values used as sizes above equal byte counts.
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] hex(String s) {
		// An odd-length string loses its last digit.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Bytes in the formats above: i/s big-endian, li little-endian, z NUL-terminated, ls int-length. */
	static final class Buf extends ByteArrayOutputStream {
		Buf i(int v) {
			// write keeps only the low 8 bits, so s writes the low 16 bits big-endian and i writes
			// the high half first.
			return s(v >>> 16).s(v);
		}

		Buf s(int v) {
			write(v >>> 8);
			write(v);
			return this;
		}

		Buf li(int v) {
			write(v);
			write(v >>> 8);
			write(v >>> 16);
			write(v >>> 24);
			return this;
		}

		Buf b(byte[] data) {
			write(data, 0, data.length);
			return this;
		}

		Buf pad(int n) {
			return b(new byte[n]);
		}

		Buf fixed(String s, int n) {
			// Cuts s to n bytes or pads it with NULs.
			return b(Arrays.copyOf(latin(s), n));
		}

		Buf z(String s) {
			b(latin(s));
			write(0);
			return this;
		}

		Buf ls(String s) {
			return li(s.length()).b(latin(s));
		}
	}
}
