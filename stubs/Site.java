/*
 * Stand-in for the site (www.harmonyvault.example), for trying and testing the program on this
 * machine. It is not the real site: it serves the files of one folder to one member.
 *
 *   java stubs/Site.java FOLDER EMAIL PASSWORD [COMMAND ...]
 *
 * It listens with HTTPS on port 443, with a key for www.harmonyvault.example that it makes with
 * keytool in stubs/site.jks (password "changeit") when none is there yet. The program reaches it
 * with -Djdk.net.hosts.file=stubs/hosts and trusts it with -Djavax.net.ssl.trustStore=stubs/site.jks.
 *
 * GET /secure/downloads.html: with a wrong or missing X-EMAIL / X-PASSWORD (Base64), a list with
 * only the command "login"; otherwise the COMMANDs given (e.g. "alert:::text", "page:::url",
 * "exit"), then "continue", then one download for each file of FOLDER not yet cleared. With
 * X-DOWNLOAD-STATUS "complete" and X-DOWNLOAD-ID, that download is cleared first.
 * GET /files/NAME (percent-encoded in dl_url): the file, with Content-Length and Content-MD5 (hex); "Range: bytes=N-" gets 206.
 * -Ddelay=MS holds each list back that long. Each request is printed on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Site {
	static final String HOST = "www.harmonyvault.example";
	static final String PASSWORD = "changeit";
	static final File KEYSTORE = new File("stubs/site.jks");

	static File folder;
	static String email, password;
	static String[] commands;
	static Set<String> cleared = new HashSet<>();

	public static void main(String[] args) throws Exception {
		folder = new File(args[0]);
		email = args[1];
		password = args[2];
		commands = Arrays.copyOfRange(args, 3, args.length);
		if (!KEYSTORE.exists()) {
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA",
					"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650",
					"-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
			if (process.waitFor() != 0) throw new Exception("keytool failed");
		}
		KeyStore key_store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream stream = new FileInputStream(KEYSTORE)) {
			key_store.load(stream, PASSWORD.toCharArray());
		}
		KeyManagerFactory key_managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		key_managers.init(key_store, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(key_managers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/secure/downloads.html", Site::list);
		server.createContext("/files/", Site::file);
		server.start();
		System.out.println("listening on https://" + HOST + "/ for " + folder);
	}

	static String header(HttpExchange exchange, String name) {
		String value = exchange.getRequestHeaders().getFirst(name);
		return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static synchronized void list(HttpExchange exchange) {
		try (exchange) {
			Thread.sleep(Long.getLong("delay", 0));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<downloads>\n");
			if (!email.equals(header(exchange, "X-EMAIL")) || !password.equals(header(exchange, "X-PASSWORD"))) {
				System.out.println("list: login refused");
				xml.append("<command>login</command>\n");
			} else {
				String id = header(exchange, "X-DOWNLOAD-ID");
				if ("complete".equals(header(exchange, "X-DOWNLOAD-STATUS")) && id != null) {
					System.out.println("complete: " + id);
					cleared.add(id);
				}
				for (String command : commands) {
					xml.append("<command>").append(escape(command)).append("</command>\n");
				}
				xml.append("<command>continue</command>\n");
				String[] names = folder.list();
				Arrays.sort(names);
				for (String name : names) {
					if (!new File(folder, name).isFile() || cleared.contains(name)) continue;
					String title = name.indexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
					xml.append("<download><dl_id>").append(escape(name)).append("</dl_id>")
						.append("<dl_url>https://").append(HOST).append("/files/").append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")).append("</dl_url>")
						.append("<display_title>").append(escape(title)).append("</display_title></download>\n");
				}
				System.out.println("list: " + Arrays.toString(names) + " less " + cleared);
			}
			xml.append("</downloads>\n");
			byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void file(HttpExchange exchange) {
		try (exchange) {
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (!file.isFile()) {
				System.out.println("file: " + file.getName() + " not found");
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", b));
			exchange.getResponseHeaders().set("Content-MD5", md5.toString());
			int start = 0;
			if (range != null && range.startsWith("bytes=")) {
				start = Integer.parseInt(range.substring(6, range.indexOf('-')));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
				exchange.sendResponseHeaders(206, bytes.length - start);
			} else {
				exchange.sendResponseHeaders(200, bytes.length);
			}
			System.out.println("file: " + file.getName() + (range == null ? "" : " " + range) + " from " + start);
			OutputStream body = exchange.getResponseBody();
			body.write(bytes, start, bytes.length - start);
		} catch (Exception e) {
			System.out.println("file: " + e);
		}
	}
}
