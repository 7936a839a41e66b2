/*
 * Replacement for the product's servers (content and update server, MedAlert, CME, release notes, the
 * e-mail, tracking and forgot-password requests), for this machine only: it listens on the loopback
 * address and answers from the files of its folder. The sign-in parts (UserValidationRequest,
 * DeviceDeregistrationRequest, ForgotPasswordRequest) are a stand-in that knows one account, the user
 * and password it was started with. The licence and registration server (/conduit/cm.aspx: serial
 * numbers, trials, transfers) is a stand-in that always refuses; it never produces unlock codes.
 *
 *   java stubs/server/com/belrilor/stubs/ReplacementServer.java PORT FOLDER USER PASSWORD
 *
 * Point the app's WebServer, StatServer, OtaServer and AccountServer settings at 127.0.0.1:PORT
 * (or localhost:PORT). Folder layout (every part is optional):
 *   titles/*.zip            title zips; creatorID/typeID/name from the zip's install.cfg or
 *                           dwtitle.cfg, version from its version.txt (else 0.0.0), date from its mtime
 *   free.txt                document ids (CCCCTTTT) of the free resources, one a line
 *   mandatory.txt           document ids (CCCCTTTT) whose offered update is mandatory, one a line
 *   reader/*.apk + reader/version.txt   a newer reader offered to UpdateRequests
 *   medalerts/<channel>.zip one MedAlert channel package per channel (a title zip as above)
 *   medalerts/channels.txt  channel order, one a line: "name" or "name sponsored" (else the zips by name)
 *   medalerts/specialties.txt  the alert specialties, one a line
 *   medalerts/opted.txt     the specialties the account opted in to (else all of specialties.txt)
 *   mdetail.properties      MDetail redirects: "rid/pr=url" or "rid=url"
 *   devicevars.properties   device vars: "CREATOR/name=value" or "name=value" (creator K000)
 *   cmestate.xml            CME state (<statechanged>...) offered through /conduit/gdr.aspx
 *   releasenotes/<version>.html
 *   mobile/<file>           the web pages at /mobile/<file> (Store, Feedback, Tools tabs)
 *   uploads/                written by the server: CME answers, e-mail requests, tracking uploads,
 *                           forgot-password requests
 */
package com.belrilor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReplacementServer {
	private static final DateTimeFormatter DOTTED = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final String REFUSAL = "err=3&errstr=This server registers no serial numbers, trials or transfers.";

	private final File folder;
	private final String user;
	private final String password;
	private final HttpServer server;
	private final AtomicInteger uploadCount = new AtomicInteger();
	private ExecutorService executor;
	private boolean verbose;

	/** A title or channel zip as the server announces it. */
	static final class Product {
		File file;
		String creatorId, typeId, name = "", tagLine, version = "0.0.0", date;
		long deviceSize;

		String documentId() {
			return creatorId + typeId;
		}
	}

	public ReplacementServer(int port, File folder, String user, String password) throws IOException {
		this.folder = folder;
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: java ReplacementServer.java PORT FOLDER USER PASSWORD");
			System.exit(2);
		}
		ReplacementServer s = new ReplacementServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		s.verbose = true;
		s.start();
		System.out.println("ReplacementServer on 127.0.0.1:" + s.getPort() + " serving " + s.folder.getAbsolutePath());
	}

	// ---- dispatch

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		int status;
		try {
			if ("POST".equals(method)) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String xml = new String(body, StandardCharsets.UTF_8);
				switch (path) {
				case "/ota/ota.aspx": status = ota(ex, xml); break;
				case "/conduit/gdt.aspx": status = deviceData(ex, xml); break;
				case "/conduit/gdr.aspx": status = dataRequest(ex, xml); break;
				case "/stat/stat.aspx": status = unreadAlerts(ex, xml); break;
				case "/td.aspx": status = tracking(ex, body, xml); break;
				case "/android/fp/": status = forgotPassword(ex, xml); break;
				default: status = send(ex, 404, "text/plain", "Not found");
				}
			} else if ("GET".equals(method)) {
				status = "/conduit/cm.aspx".equals(path) ? send(ex, 200, "text/plain", REFUSAL) : get(ex, path);
			} else
				status = send(ex, 405, "text/plain", "Method not allowed");
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain", "Server error: " + e);
		}
		if (verbose)
			System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
	}

	private int ota(HttpExchange ex, String xml) throws IOException {
		String root = root(xml);
		switch (root) {
		case "UpdateRequest": return sendXml(ex, updateReply(xml, host(ex)));
		case "FreeProductsRequest": return sendXml(ex, freeProductsReply());
		case "AlertNativeInitialRequest": return sendXml(ex, alertReply(host(ex), true));
		case "AlertNativeRequest": return sendXml(ex, alertReply(host(ex), false));
		case "AlertChannelOrderRequest": return sendXml(ex, "<AlertChannelOrderResponse>" + channelOrder() + "</AlertChannelOrderResponse>");
		case "AlertSpecialtiesRequest": return sendXml(ex, "<AlertSpecialtiesResponse>" + specialties() + "</AlertSpecialtiesResponse>");
		case "MDetailRedirectRequest": return sendXml(ex, mdetailReply(xml));
		case "UserValidationRequest":
		case "DeviceDeregistrationRequest": return sendXml(ex, accountReply(xml));
		case "EmailMeRequest": store("emailme", ".xml", xml.getBytes(StandardCharsets.UTF_8)); return sendXml(ex, "<ErrorValue>0</ErrorValue>");
		case "EmailAttachmentsRequest": store("emailattachment", ".xml", xml.getBytes(StandardCharsets.UTF_8)); return sendXml(ex, "<ErrorValue>0</ErrorValue>");
		default: return send(ex, 400, "text/plain", "Unknown request <" + root + ">");
		}
	}

	// ---- product updates

	private String updateReply(String xml, String host) {
		Map<String, Product> titles = titles();
		List<String> mandatory = lines(new File(folder, "mandatory.txt"));
		StringBuilder sb = new StringBuilder("<UpdateResponse>\n");
		for (String p : all(xml, "Product")) {
			Product t = titles.get(text(p, "creatorID") + text(p, "typeID"));
			if (t == null)
				continue;
			sb.append("<Product><creatorID>").append(esc(t.creatorId)).append("</creatorID><typeID>").append(esc(t.typeId))
				.append("</typeID><version>").append(esc(t.version)).append("</version><date>").append(t.date).append("</date>");
			if (t.tagLine != null)
				sb.append("<tagline>").append(esc(t.tagLine)).append("</tagline>");
			if (mandatory.contains(t.documentId()))
				sb.append("<mandatory/>");
			sb.append("<subset><description>").append(esc(t.name)).append("</description><server>").append(esc(host))
				.append("</server><file>/titles/").append(urlName(t.file.getName())).append("</file><filesize>")
				.append(t.file.length()).append("</filesize><devicesize>").append(t.deviceSize)
				.append("</devicesize></subset></Product>\n");
		}
		File apk = firstFile(new File(folder, "reader"), ".apk");
		String readerVersion = readText(new File(folder, "reader/version.txt"));
		if (xml.contains("<reader") && apk != null && readerVersion != null) {
			sb.append("<creader_android><version>").append(esc(readerVersion)).append("</version><server>").append(esc(host))
				.append("</server><file>/reader/").append(urlName(apk.getName())).append("</file><filesize>").append(apk.length())
				.append("</filesize><devicesize>").append(apk.length()).append("</devicesize></creader_android>\n");
		}
		return sb.append("</UpdateResponse>").toString();
	}

	private String freeProductsReply() {
		Map<String, Product> titles = titles();
		StringBuilder sb = new StringBuilder("<FreeProductsResponse>\n");
		for (String id : lines(new File(folder, "free.txt"))) {
			Product t = titles.get(id);
			if (t == null)
				continue;
			sb.append("<product><creatorID>").append(esc(t.creatorId)).append("</creatorID><typeID>").append(esc(t.typeId)).append("</typeID>");
			if (t.tagLine != null)
				sb.append("<tagline>").append(esc(t.tagLine)).append("</tagline>");
			sb.append("<pushdate>").append(t.date).append("</pushdate></product>\n");
		}
		return sb.append("</FreeProductsResponse>").toString();
	}

	/** The title zips by document id; of several zips of one title the highest version wins. */
	private Map<String, Product> titles() {
		Map<String, Product> map = new LinkedHashMap<>();
		for (File f : files(new File(folder, "titles"), ".zip")) {
			Product p = readZip(f);
			if (p != null && (!map.containsKey(p.documentId()) || compareVersions(p.version, map.get(p.documentId()).version) > 0))
				map.put(p.documentId(), p);
		}
		return map;
	}

	private static Product readZip(File f) {
		Product p = new Product();
		p.file = f;
		p.date = DOTTED.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()));
		try (ZipFile zip = new ZipFile(f)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry ze = e.nextElement();
				if (ze.isDirectory())
					continue;
				p.deviceSize += Math.max(0, ze.getSize());
				String name = ze.getName().startsWith("WinCe/") ? ze.getName().substring(6) : ze.getName();
				if (name.equals("install.cfg"))
					readInstallCfg(read(zip, ze), p);
				else if (name.equals("dwtitle.cfg"))
					readDwTitleCfg(read(zip, ze), p);
				else if (name.equals("version.txt")) {
					String v = new String(read(zip, ze), StandardCharsets.ISO_8859_1).trim();
					if (v.length() > 0)
						p.version = v.split("\\s+")[0];
				}
			}
		} catch (IOException e) {
			System.out.println("ReplacementServer: cannot read " + f + ": " + e);
			return null;
		}
		return (p.creatorId == null || p.documentId().length() != 8) ? null : p;
	}

	private static byte[] read(ZipFile zip, ZipEntry ze) throws IOException {
		try (InputStream in = zip.getInputStream(ze)) {
			return in.readAllBytes();
		}
	}

	/** install.cfg: little-endian ints, fixed 4-byte ids, int-length strings (data-format.md 2.2). */
	private static void readInstallCfg(byte[] data, Product p) {
		try {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int version = b.getInt();
			if (version < 1 || version > 2)
				return;
			String creatorId = fixed(b, 4);
			b.getInt();
			String typeId = fixed(b, 4);
			p.creatorId = creatorId;
			p.typeId = typeId.isEmpty() ? "DATA" : typeId;
			fixed(b, 4);
			b.getInt();
			leString(b);
			leString(b);
			p.name = leString(b);
			for (int n = (version > 1) ? b.getInt() : 0; n > 0; n--) {
				String attribute = leString(b);
				if (attribute.startsWith("TagLine="))
					p.tagLine = attribute.substring(8);
			}
		} catch (RuntimeException e) {
			// a short file keeps what was read
		}
	}

	/** dwtitle.cfg: big-endian ints, int-length ISO strings (data-format.md 4). */
	private static void readDwTitleCfg(byte[] data, Product p) {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			in.readInt();
			String creatorId = isoString(in);
			String typeId = isoString(in);
			p.creatorId = creatorId;
			p.typeId = typeId.isEmpty() ? "DATA" : typeId;
			isoString(in);
			p.name = isoString(in);
			for (int n = in.readInt(); n > 0; n--) {
				String key = isoString(in), value = isoString(in);
				if (key.equals("TagLine"))
					p.tagLine = value;
			}
		} catch (IOException e) {
			// a short file keeps what was read
		}
	}

	private static String fixed(ByteBuffer b, int n) {
		byte[] bytes = new byte[n];
		b.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("\\x00+$", "");
	}

	private static String leString(ByteBuffer b) {
		byte[] bytes = new byte[b.getInt()];
		b.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("\\x00+$", "");
	}

	private static String isoString(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0 || len > 655350)
			throw new IOException("String too large");
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(number(i < x.length ? x[i] : "0"), number(i < y.length ? y[i] : "0"));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- MedAlert

	/**
	 * The channel zips, announced as /medalerts/<channel>/<channel>.zip: the initial reply gives the
	 * file as "<channel>/<channel>.zip" under the filepath, the update reply the file alone (the app
	 * puts the channel name between).
	 */
	private String alertReply(String host, boolean initial) {
		File dir = new File(folder, "medalerts");
		StringBuilder sb = new StringBuilder(initial ? "<AlertNativeInitialResponse>\n" : "<AlertNativeResponse>\n");
		if (initial) {
			sb.append("<alertspecialties>").append(specialties()).append("</alertspecialties>\n<optedspecialties>");
			List<String> opted = new File(dir, "opted.txt").exists() ? lines(new File(dir, "opted.txt")) : lines(new File(dir, "specialties.txt"));
			for (String s : opted)
				sb.append("<specialty>").append(esc(s)).append("</specialty>");
			sb.append("</optedspecialties>\n<alertchannelorder>").append(channelOrder()).append("</alertchannelorder>\n");
		} else {
			sb.append("<specialties><lastmodifiedon>").append(stamp(new File(dir, "specialties.txt"))).append("</lastmodifiedon></specialties>\n");
			sb.append("<channelorder><lastmodifiedon>").append(channelOrderStamp()).append("</lastmodifiedon></channelorder>\n");
		}
		sb.append("<server>").append(esc(host)).append("</server><filepath>/medalerts</filepath>\n");
		for (File f : files(dir, ".zip")) {
			Product p = readZip(f);
			if (p == null)
				continue;
			String channel = channelName(f);
			sb.append("<product><creatorID>").append(esc(p.creatorId)).append("</creatorID><typeID>").append(esc(p.typeId))
				.append("</typeID><name>").append(esc(channel)).append("</name><description>").append(esc(p.name))
				.append("</description><subset><filelist><file>").append(initial ? urlName(channel) + "/" : "")
				.append(urlName(f.getName())).append("</file><filesize>").append(f.length()).append("</filesize><devicesize>")
				.append(p.deviceSize).append("</devicesize><version>").append(esc(p.version)).append("</version><date>")
				.append(p.date).append("</date></filelist></subset></product>\n");
		}
		return sb.append(initial ? "</AlertNativeInitialResponse>" : "</AlertNativeResponse>").toString();
	}

	private String specialties() {
		File file = new File(folder, "medalerts/specialties.txt");
		StringBuilder sb = new StringBuilder();
		for (String s : lines(file))
			sb.append("<specialty>").append(esc(s)).append("</specialty>");
		return sb.append("<lastmodifiedon>").append(stamp(file)).append("</lastmodifiedon>").toString();
	}

	private String channelOrder() {
		File dir = new File(folder, "medalerts");
		List<String> order = lines(new File(dir, "channels.txt"));
		if (order.isEmpty())
			for (File f : files(dir, ".zip"))
				order.add(channelName(f));
		StringBuilder sb = new StringBuilder();
		for (String line : order) {
			String[] parts = line.split("\\s+");
			sb.append("<channel><name>").append(esc(parts[0])).append("</name>");
			if (parts.length > 1 && parts[1].equalsIgnoreCase("sponsored"))
				sb.append("<sponsored/>");
			sb.append("</channel>");
		}
		return sb.append("<lastmodifiedon>").append(channelOrderStamp()).append("</lastmodifiedon>").toString();
	}

	/** The order changes with channels.txt, or with the set of channel zips when there is none. */
	private String channelOrderStamp() {
		File dir = new File(folder, "medalerts");
		File order = new File(dir, "channels.txt");
		return order.exists() ? stamp(order) : stamp(dir);
	}

	private static String channelName(File zip) {
		return zip.getName().substring(0, zip.getName().length() - 4);
	}

	private int unreadAlerts(HttpExchange ex, String xml) throws IOException {
		int count = 0;
		if (knownAccount(text(xml, "Email"), text(xml, "password"))) {
			String today = DOTTED.format(Instant.now().atZone(ZoneId.systemDefault()));
			for (File f : files(new File(folder, "medalerts"), ".zip")) {
				Product p = readZip(f);
				if (p != null && today.equals(p.date))
					count++;
			}
		}
		return sendXml(ex, "<UnreadAlerts>" + count + "</UnreadAlerts>");
	}

	// ---- MDetail, account, device vars, CME

	private String mdetailReply(String xml) {
		String rid = text(xml, "rid"), pr = text(xml, "pr");
		Properties map = properties(new File(folder, "mdetail.properties"));
		String url = map.getProperty(rid + "/" + pr, map.getProperty(String.valueOf(rid)));
		if (url == null)
			return "<MDetailRedirectResponse><errorlevel>1</errorlevel><errormessage>This program is not available.</errormessage></MDetailRedirectResponse>";
		return "<MDetailRedirectResponse><errorlevel>0</errorlevel><url>" + esc(url) + "</url></MDetailRedirectResponse>";
	}

	/** ErrorValue 1 is what ProductCheck.parseSuccessValue reads as "validation failed". */
	private String accountReply(String xml) {
		if (knownAccount(text(xml, "Email"), text(xml, "password")))
			return "<Response><success/></Response>";
		return "<Response><failed/><ErrorValue>1</ErrorValue><errormsg>Your username or password is not valid.</errormsg></Response>";
	}

	private boolean knownAccount(String email, String pw) {
		return email != null && email.equalsIgnoreCase(user) && password.equals(pw);
	}

	private int forgotPassword(HttpExchange ex, String xml) throws IOException {
		String email = text(xml, "Email");
		if (!"ForgotPasswordRequest".equals(root(xml)))
			return send(ex, 400, "text/plain", "Unknown request <" + root(xml) + ">");
		if (email == null || !email.equalsIgnoreCase(user))
			return sendXml(ex, "<ForgotPasswordResponse><errorlevel>1</errorlevel><errormessage>No account is registered with this e-mail address.</errormessage></ForgotPasswordResponse>");
		store("forgotpassword", ".xml", xml.getBytes(StandardCharsets.UTF_8));
		return sendXml(ex, "<ForgotPasswordResponse><errorlevel>0</errorlevel></ForgotPasswordResponse>");
	}

	private int deviceData(HttpExchange ex, String xml) throws IOException {
		String root = root(xml);
		if ("OutData".equals(root)) {
			store("cme", ".xml", xml.getBytes(StandardCharsets.UTF_8));
			return sendXml(ex, "<ErrorValue>0</ErrorValue>");
		}
		if (!"DeviceVarsRequest".equals(root))
			return send(ex, 400, "text/plain", "Unknown request <" + root + ">");
		Properties vars = properties(new File(folder, "devicevars.properties"));
		StringBuilder sb = new StringBuilder("<DeviceVars>\n");
		for (String key : vars.stringPropertyNames()) {
			int slash = key.indexOf('/');
			sb.append("<var><creatorID>").append(esc(slash > 0 ? key.substring(0, slash) : "K000")).append("</creatorID><varName>")
				.append(esc(key.substring(slash + 1))).append("</varName><varValue>").append(esc(vars.getProperty(key)))
				.append("</varValue></var>\n");
		}
		return sendXml(ex, sb.append("</DeviceVars>").toString());
	}

	private int dataRequest(HttpExchange ex, String xml) throws IOException {
		if (!"DataRequest".equals(root(xml)))
			return send(ex, 400, "text/plain", "Unknown request <" + root(xml) + ">");
		if (!new File(folder, "cmestate.xml").isFile())
			return sendXml(ex, "<DataResponse/>");
		return sendXml(ex, "<DataResponse><InData><creatorID>K2GF</creatorID><url>/conduit/cmestate.xml</url></InData></DataResponse>");
	}

	/** Metric batches come as application/octet-stream, topic tracking as a TopicTrackingRequest. */
	private int tracking(HttpExchange ex, byte[] body, String xml) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/octet-stream"))
			store("metrics", ".bin", body);
		else if ("TopicTrackingRequest".equals(root(xml)))
			store("topictracking", ".xml", body);
		else
			return send(ex, 400, "text/plain", "Unknown request <" + root(xml) + ">");
		return sendXml(ex, "<ErrorValue>0</ErrorValue>");
	}

	private synchronized void store(String kind, String suffix, byte[] data) throws IOException {
		File dir = new File(folder, "uploads");
		dir.mkdirs();
		File f;
		do
			f = new File(dir, kind + "-" + System.currentTimeMillis() + "-" + uploadCount.incrementAndGet() + suffix);
		while (f.exists());
		Files.write(f.toPath(), data);
	}

	// ---- GET of announced files

	private int get(HttpExchange ex, String path) throws IOException {
		String[] s = path.substring(1).split("/");
		File file = null;
		String type = "application/octet-stream";
		if (s.length == 2 && s[0].equals("titles") && s[1].endsWith(".zip")) {
			file = new File(folder, "titles/" + s[1]);
			type = "application/zip";
		} else if (s.length == 3 && s[0].equals("medalerts") && s[2].equals(s[1] + ".zip")) {
			file = new File(folder, "medalerts/" + s[2]);
			type = "application/zip";
		} else if (s.length == 2 && s[0].equals("reader") && s[1].endsWith(".apk")) {
			file = new File(folder, "reader/" + s[1]);
			type = "application/vnd.android.package-archive";
		} else if (s.length == 4 && s[0].equals("and") && s[1].equals("releasenotes") && s[3].equals("releasenotes.html")) {
			file = new File(folder, "releasenotes/" + s[2] + ".html");
			type = "text/html; charset=utf-8";
		} else if (s.length == 2 && s[0].equals("mobile")) {
			file = new File(folder, "mobile/" + s[1]);
			type = "text/html; charset=utf-8";
		} else if (path.equals("/conduit/cmestate.xml")) {
			file = new File(folder, "cmestate.xml");
			type = "text/xml; charset=utf-8";
		}
		if (file == null || !file.isFile() || Arrays.asList(s).contains(".."))
			return send(ex, 404, "text/plain", "Not found");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(file)) {
			in.transferTo(out);
		}
		return 200;
	}

	// ---- helpers

	private String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return (host == null || host.isEmpty()) ? "127.0.0.1:" + getPort() : host;
	}

	private static int sendXml(HttpExchange ex, String xml) throws IOException {
		return send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml + "\n");
	}

	private static int send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}

	/** The name of the first element, after the prolog, comments and doctype. */
	static String root(String xml) {
		Matcher m = Pattern.compile("<([A-Za-z_][\\w.:-]*)").matcher(xml.replaceAll("(?s)<\\?.*?\\?>|<!--.*?-->|<![^>]*>", ""));
		return m.find() ? m.group(1) : "";
	}

	/** The raw contents of every <tag>...</tag>; the app sends some values unescaped, so this is lenient. */
	static List<String> all(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + "\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
		List<String> list = new ArrayList<>();
		while (m.find())
			list.add(m.group(1));
		return list;
	}

	static String text(String xml, String tag) {
		List<String> list = all(xml, tag);
		return list.isEmpty() ? null : list.get(0).trim().replace("&lt;", "<").replace("&gt;", ">")
			.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String urlName(String name) {
		StringBuilder sb = new StringBuilder();
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			char c = (char)(b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || ".-_".indexOf(c) >= 0)
				sb.append(c);
			else
				sb.append(String.format("%%%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static String stamp(File f) {
		return f.exists() ? STAMP.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault())) : "";
	}

	private static List<File> files(File dir, String suffix) {
		File[] list = dir.listFiles((d, name) -> name.endsWith(suffix));
		List<File> files = new ArrayList<>();
		if (list != null)
			for (File f : list)
				if (f.isFile())
					files.add(f);
		files.sort(null);
		return files;
	}

	private static File firstFile(File dir, String suffix) {
		List<File> files = files(dir, suffix);
		return files.isEmpty() ? null : files.get(0);
	}

	/** The non-empty lines of a text file, trimmed; '#' starts a comment line. */
	private static List<String> lines(File f) {
		List<String> lines = new ArrayList<>();
		if (f.isFile()) {
			try {
				for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
					if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
						lines.add(line.trim());
			} catch (IOException e) {
				System.out.println("ReplacementServer: cannot read " + f + ": " + e);
			}
		}
		return lines;
	}

	private static String readText(File f) {
		List<String> lines = lines(f);
		return lines.isEmpty() ? null : lines.get(0);
	}

	private static Properties properties(File f) {
		Properties p = new Properties();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				System.out.println("ReplacementServer: cannot read " + f + ": " + e);
			}
		}
		return p;
	}
}
