// Stand-in for the DDX lab exchange service (an outside HTTPS service); not the real service.
package ddx;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves the DDX calls of the program over HTTPS on loopback, on practices, labs, cases and case
 * files kept in a data folder (ddx-data.txt, files/<case>/<name>). The main host's name starts
 * with "www."; a lab is reached at "<lab id>." + the rest of that name, told apart by the Host
 * header. Any signature is accepted; the application key names the account.
 * Lines of the data and seed files (fields separated by |):
 * practice|id|name|app key, lab|id|name|app key,
 * case|id|lab id|practice id|status|add date|update date|external patient id|first name|last name|
 * date of birth|gender|procedure code|procedure name|note|token,
 * file|case id|name|created|originator|description|mime type; a seed line upload|case id|path copies
 * a file into the case.
 */
public class DDXServer {

	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final File m_Folder;
	private final List<String[]> m_Rows = new ArrayList<String[]>();
	private HttpsServer m_Server;

	public DDXServer(File folder) throws IOException {
		m_Folder = folder;
		new File(folder, "files").mkdirs();
		File data = new File(folder, "ddx-data.txt");
		if (data.exists())
			for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
				if (!line.isBlank())
					m_Rows.add(line.split("\\|", -1));
	}

	/** Adds the seed's rows whose kind and ID are not held yet, and copies its uploads. */
	public synchronized void seed(File seedFile) throws IOException {
		for (String line : Files.readAllLines(seedFile.toPath(), StandardCharsets.UTF_8)) {
			String[] r = line.split("\\|", -1);
			if (line.isBlank() || line.startsWith("#"))
				continue;
			if (r[0].equals("upload")) {
				File src = new File(r[2]);
				if (find("file", r[1], src.getName()) == null)
					storeFile(r[1], src.getName(), Files.readAllBytes(src.toPath()), "lab", "application/octet-stream");
			} else if (find(r[0], r[1], null) == null)
				m_Rows.add(r);
		}
		save();
	}

	public void start(int port, SSLContext ssl) throws IOException {
		m_Server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_Server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		m_Server.createContext("/", this::handle);
		m_Server.setExecutor(Executors.newCachedThreadPool());
		m_Server.start();
	}

	public void stop() {
		m_Server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			String sub = host == null ? "" : host.substring(0, Math.max(host.indexOf('.'), 0));
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/practice_portal/case_new")) {
				if (ex.getRequestMethod().equals("POST"))
					q.putAll(params(new String(body, StandardCharsets.UTF_8)));
				reply(ex, 200, "text/html", casePage(q, ex.getRequestMethod().equals("POST")).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/service/cases/case_file_get")) {
				byte[] file = fileGet(sub, q);
				if (file == null)
					reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, 200, "application/octet-stream", file);
			} else if (path.startsWith("/service/")) {
				String xml = service(sub, path, q, ex.getRequestHeaders().getFirst("Content-Type"), body);
				reply(ex, xml == null ? 404 : 200, "text/xml", (xml == null ? "no such call" : xml).getBytes(StandardCharsets.UTF_8));
			} else
				reply(ex, 200, "text/html", "<html><body>DDX</body></html>".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String service(String sub, String path, Map<String, String> q, String type, byte[] body) throws IOException {
		String[] app = null;
		for (String[] r : m_Rows)
			if ((r[0].equals("practice") || r[0].equals("lab")) && r[3].equals(q.get("ddx_app_key")))
				app = r;
		if (app == null)
			return error(401, "Unknown application key");
		boolean main = sub.equals("www");
		if (!main && find("lab", sub, null) == null)
			return error(404, "No lab " + sub);
		switch ((main ? "main:" : "lab:") + path) {
		case "main:/service/default/application_get_info":
			return "<response><id>" + x(app[3]) + "</id><parent_id>" + x(app[1]) + "</parent_id><role>" + app[0].toUpperCase()
					+ "</role><name>" + x(app[2]) + "</name></response>";
		case "main:/service/practice_portal/accounts_get":
			StringBuilder sb = new StringBuilder("<response><accounts>");
			for (String[] r : m_Rows)
				if (r[0].equals("lab"))
					sb.append("<account><id>").append(x(r[1])).append("</id><name>").append(x(r[2])).append("</name></account>");
			return sb.append("</accounts></response>").toString();
		case "main:/service/practice_portal/cases_get":
			return app[0].equals("lab") ? caseList(app[1], null, true, q) : caseList(null, app[1], false, q);
		case "lab:/service/cases/cases_get":
			return app[0].equals("lab") ? caseList(sub, null, true, q) : caseList(sub, app[1], false, q);
		case "lab:/service/cases/case_get":
			String[] c = labCase(sub, q);
			return c == null ? error(404, "No such case") : caseXml(c);
		case "main:/service/practice_portal/case_token_translate":
			for (String[] r : m_Rows)
				if (r[0].equals("case") && r[15].equals(q.get("token")) && !r[15].isEmpty())
					return caseXml(r);
			return error(404, "No case for the token yet");
		case "lab:/service/cases/case_file_replace":
			c = labCase(sub, q);
			if (c == null)
				return error(404, "No such case");
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			if (!part(c[1], body, boundary))
				return error(400, "No file part");
			c[6] = DATE.format(new Date());
			save();
			return "<response><okay>1</okay></response>";
		default:
			return null;
		}
	}

	/**
	 * The cases of the lab and practice (null: any) with the status, 10 a page. A lab sees them from
	 * the other side: their lab_id names the practice.
	 */
	private String caseList(String lab, String practice, boolean bLabView, Map<String, String> q) {
		int page = Integer.parseInt(q.getOrDefault("page", "1"));
		StringBuilder sb = new StringBuilder("<response><cases>");
		int n = 0;
		for (String[] r : m_Rows) {
			if (!r[0].equals("case") || lab != null && !r[2].equals(lab) || practice != null && !r[3].equals(practice)
					|| !r[4].equals(q.getOrDefault("status", r[4])))
				continue;
			if (n++ / 10 + 1 == page)
				sb.append("<case><id>").append(r[1]).append("</id><lab_id>").append(x(bLabView ? r[3] : r[2])).append("</lab_id><provider_id>")
						.append(x(r[3])).append("</provider_id><patient_external_id>").append(x(r[7]))
						.append("</patient_external_id><patient_first_name>").append(x(r[8])).append("</patient_first_name><patient_last_name>")
						.append(x(r[9])).append("</patient_last_name><status>").append(x(r[4])).append("</status><add_date>").append(r[5])
						.append("</add_date><update_date>").append(r[6]).append("</update_date></case>");
		}
		return sb.append("</cases></response>").toString();
	}

	private String caseXml(String[] c) {
		StringBuilder sb = new StringBuilder("<response><id>").append(c[1]).append("</id><lab_id>").append(x(c[2]))
				.append("</lab_id><practice_id>").append(x(c[3])).append("</practice_id><status>").append(x(c[4]))
				.append("</status><add_date>").append(c[5]).append("</add_date><update_date>").append(c[6])
				.append("</update_date><patient><external_id>").append(x(c[7]))
				.append("</external_id><first_name>").append(x(c[8])).append("</first_name><last_name>").append(x(c[9]))
				.append("</last_name><dob>").append(x(c[10])).append("</dob><gender>").append(x(c[11]))
				.append("</gender></patient><files>");
		for (String[] r : m_Rows)
			if (r[0].equals("file") && r[1].equals(c[1]))
				sb.append("<file><src>").append(x(r[2])).append("</src><created>").append(r[3]).append("</created><originator>")
						.append(x(r[4])).append("</originator><description>").append(x(r[5])).append("</description><mime_type>")
						.append(x(r[6])).append("</mime_type></file>");
		sb.append("</files><procedures><procedure><code>").append(x(c[12])).append("</code><name>").append(x(c[13]))
				.append("</name></procedure></procedures><notes><note><note>").append(x(c[14])).append("</note></note></notes>");
		return sb.append("</response>").toString();
	}

	private synchronized byte[] fileGet(String sub, Map<String, String> q) throws IOException {
		String[] c = labCase(sub, q);
		String src = q.getOrDefault("src", "");
		if (c == null || find("file", c[1], src) == null)
			return null;
		return Files.readAllBytes(new File(new File(m_Folder, "files/" + c[1]), src).toPath());
	}

	/** The case of the request's ID if it is the lab's and the practice's. */
	private String[] labCase(String lab, Map<String, String> q) {
		String[] c = find("case", q.get("id"), null);
		return c != null && c[2].equals(lab) && c[3].equals(q.get("practice_id")) ? c : null;
	}

	/** Stores the multipart part "file" of the body in the case under its file name. */
	private boolean part(String caseID, byte[] body, String boundary) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String p : text.split("--" + boundary)) {
			int end = p.indexOf("\r\n\r\n");
			if (end < 0 || !p.contains("name=\"file\""))
				continue;
			String head = p.substring(0, end);
			int fn = head.indexOf("filename=\"");
			String name = new File(head.substring(fn + 10, head.indexOf('"', fn + 10))).getName();
			int ct = head.indexOf("Content-Type: ");
			String mime = ct < 0 ? "application/octet-stream" : head.substring(ct + 14).split("\r\n")[0].trim();
			byte[] data = p.substring(end + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			storeFile(caseID, name, data, "practice", mime);
			return true;
		}
		return false;
	}

	private void storeFile(String caseID, String name, byte[] data, String originator, String mime) throws IOException {
		File dir = new File(m_Folder, "files/" + caseID);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), data);
		String[] f = find("file", caseID, name);
		if (f == null)
			m_Rows.add(new String[] { "file", caseID, name, DATE.format(new Date()), originator, name, mime });
		else
			f[3] = DATE.format(new Date());
	}

	/** The case form the browser opens; posted, it makes an OPEN case that the token names. */
	private synchronized String casePage(Map<String, String> q, boolean post) throws IOException {
		if (post) {
			int id = 1;
			for (String[] r : m_Rows)
				if (r[0].equals("case"))
					id = Math.max(id, Integer.parseInt(r[1]) + 1);
			String now = DATE.format(new Date());
			m_Rows.add(new String[] { "case", Integer.toString(id), q.get("lab"), q.get("practice"), "OPEN", now, now,
					q.getOrDefault("external_id", ""), q.getOrDefault("first_name", ""), q.getOrDefault("last_name", ""),
					q.getOrDefault("dob", ""), q.getOrDefault("gender", ""), q.getOrDefault("code", ""),
					q.getOrDefault("procedure", ""), q.getOrDefault("note", ""), q.getOrDefault("token", "") });
			save();
			return "<html><body>Case " + id + " created.</body></html>";
		}
		StringBuilder sb = new StringBuilder("<html><body><form method=\"post\" action=\"case_new\">");
		for (Map.Entry<String, String> e : q.entrySet())
			sb.append(x(e.getKey())).append(": <input name=\"").append(x(e.getKey())).append("\" value=\"").append(x(e.getValue())).append("\"><br>");
		for (String kind : new String[] { "practice", "lab" }) {
			sb.append(kind).append(": <select name=\"").append(kind).append("\">");
			for (String[] r : m_Rows)
				if (r[0].equals(kind))
					sb.append("<option value=\"").append(x(r[1])).append("\">").append(x(r[2])).append("</option>");
			sb.append("</select><br>");
		}
		return sb.append("Procedure code: <input name=\"code\"><br>Procedure: <input name=\"procedure\"><br>Note: <input name=\"note\"><br>")
				.append("<input type=\"submit\" value=\"Create case\"></form></body></html>").toString();
	}

	private String[] find(String kind, String id, String name) {
		for (String[] r : m_Rows)
			if (r[0].equals(kind) && r[1].equals(id) && (name == null || r[2].equals(name)))
				return r;
		return null;
	}

	private void save() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] r : m_Rows)
			sb.append(String.join("|", r)).append('\n');
		Files.writeString(new File(m_Folder, "ddx-data.txt").toPath(), sb, StandardCharsets.UTF_8);
	}

	private static String error(int code, String message) {
		return "<response><error>" + code + "</error><error_message>" + x(message) + "</error_message></response>";
	}

	private static String x(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> params(String query) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty())
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** Arguments: port, data folder, [seed file]; the key store comes from javax.net.ssl.keyStore(Password). */
	public static void main(String[] args) throws Exception {
		DDXServer server = new DDXServer(new File(args[1]));
		if (args.length > 2)
			server.seed(new File(args[2]));
		char[] pw = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), pw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server.start(Integer.parseInt(args[0]), ssl);
		System.out.println("DDX stand-in on port " + args[0]);
	}
}
