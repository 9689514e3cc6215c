/*
 * Runs ExampleServlet in embedded Jetty on a free port and talks to it over HTTP, with a small JDK
 * HttpServer acting as a registered server where needed. Each test starts the servlet first and
 * only then writes web.ini and Config.properties, because the config must name the port the server
 * got; the servlet therefore must not read them before its first request. The tests cover the user
 * cookie, per-request state under concurrency, multipart upload, broadcasting to registered
 * servers, and HTTPS to a self-signed peer.
 */
package discovery.example;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import discovery.common.Messages;
import discovery.common.http.ServletBase;

public class ExampleServletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;
	private HttpServer peer;
	private int port;

	@After
	public void stop() throws Exception {
		if (server != null) server.stop();
		if (peer != null) peer.stop(0);
	}

	/**
	 * Starts the example with a resource folder of its own, whose base folder holds this config;
	 * {self} in it stands for the example's own address, known once it has started.
	 */
	private void startExample(String config) throws Exception {
		startExample(config, ExampleServlet.class);
	}

	private void startExample(String config, Class<? extends ServletBase> servlet) throws Exception {
		File web = tmp.newFolder("web");
		server = ExampleServlet.start(0, web.getPath(), servlet);
		// Port 0 lets Jetty pick a free port, and the real one is read from its first connector.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		new File(web, "WEB-INF").mkdir();
		// web.ini holds the base folder's path with a trailing slash, and that folder is where
		// Config.properties is written.
		Files.write(new File(web, "WEB-INF/web.ini").toPath(), (web.getPath() + "/").getBytes(StandardCharsets.UTF_8));
		// {self} is replaced by this server's own host and port, so a test can register the
		// servlet with itself.
		Files.write(new File(web, "Config.properties").toPath(),
			("type=DS\nname=test\nurl=http://localhost:" + port + "\n" + config.replace("{self}", "localhost:" + port)).getBytes(StandardCharsets.UTF_8));
	}

	/** A registered server of the test's own: it answers with the method and what it was sent. */
	private String startPeer(HttpServer server) throws IOException {
		peer = server;
		// Answers every path with the method and the raw query, or with the body when there is no
		// query, for example "POST msg=QUERY_DS&...".
		peer.createContext("/", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (ex.getRequestMethod() + " " + (query != null ? query : body)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		peer.start();
		return "localhost:" + peer.getAddress().getPort();
	}

	private HttpURLConnection open(String query) throws IOException {
		return (HttpURLConnection) new URL("http://localhost:" + port + "/msg" + query).openConnection();
	}

	private static String read(HttpURLConnection con) throws IOException {
		// Any status other than 200 fails the test here, before the body is read.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty strings, so there is one more part than there are
		// matches: "aXbX" split on X gives a, b and an empty string, which counts 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void handlesAMessageAndSetsTheUserCookie() throws Exception {
		startExample("");
		HttpURLConnection con = open("?msg=JOIN_DS&p=1");
		String body = read(con);
		assertTrue(body, body.startsWith("JOIN_DS {"));
		assertTrue(body, body.contains("p=1") && body.contains("CLIENT_ADDR=") && body.contains("name=test"));
		String cookie = con.getHeaderFields().get("Set-Cookie").toString();
		// A first request without a cookie is given an InternalUserID.
		assertTrue(cookie, cookie.contains("InternalUserID="));

		con = open("?msg=LEAVE_DS");
		con.setRequestProperty("Cookie", "InternalUserID=u42");
		body = read(con);
		// A cookie sent by the client shows up in the args, and no new one is set.
		assertTrue(body, body.startsWith("LEAVE_DS {") && body.contains("InternalUserID=u42"));
		assertFalse(String.valueOf(con.getHeaderFields().get("Set-Cookie")).contains("InternalUserID"));

		// An empty query is handled as MAIN.
		assertTrue(read(open("")).startsWith("MAIN {"));
		// no server under "register": the broadcast gathers nothing
		assertEquals("", read(open("?msg=FIND_DS")).trim());
	}

	/** Answers with the parameter "who" of its request; the first request waits for a second one. */
	public static class Concurrent extends ExampleServlet {
		private static final long serialVersionUID = 1L;
		static final CountDownLatch first = new CountDownLatch(1);
		static final CountDownLatch second = new CountDownLatch(1);

		@Override
		public String executeMessage(Messages msg, Map<String, String> args) throws IOException {
			// Request 1 signals it has started and then blocks until request 2 arrives or 10
			// seconds pass, so both requests are inside the servlet at once.
			if (args.get("who").equals("1")) {
				first.countDown();
				try {
					second.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			} else {
				second.countDown();
			}
			// The answer comes from the request held for the current call rather than from args,
			// so a request shared between threads would give the wrong number.
			return requestMap.get().getParameter("who");
		}
	}

	@Test
	public void concurrentRequestsKeepTheirOwnRequest() throws Exception {
		startExample("", Concurrent.class);
		FutureTask<String> first = new FutureTask<String>(() -> read(open("?msg=JOIN_DS&who=1")));
		new Thread(first).start();
		// Request 2 is sent only once request 1 is inside the servlet, and each must still read
		// its own parameter.
		assertTrue(Concurrent.first.await(10, TimeUnit.SECONDS));
		assertEquals("2", read(open("?msg=JOIN_DS&who=2")).trim());
		assertEquals("1", first.get().trim());
	}

	@Test
	public void savesAnUploadedFileAndNamesItInTheArgs() throws Exception {
		startExample("");
		String name = "upload-" + System.nanoTime() + ".txt";
		// The servlet is expected to save the upload under /tmp with the bare file name, so the
		// name is made unique and the file is deleted afterwards.
		File saved = new File("/tmp/" + name);
		HttpURLConnection con = open("");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUND");
		// The filename is a Windows path with escaped backslashes; only its last part names the
		// saved file and the upfile argument.
		String multipart = "--BOUND\r\nContent-Disposition: form-data; name=\"msg\"\r\n\r\nREGISTRATION_IS\r\n"
			+ "--BOUND\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"C:\\\\up\\\\" + name + "\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nuploaded text\r\n--BOUND--\r\n";
		try (OutputStream os = con.getOutputStream()) {
			os.write(multipart.getBytes(StandardCharsets.UTF_8));
		}
		try {
			String body = read(con);
			assertTrue(body, body.startsWith("REGISTRATION_IS {") && body.contains("upfile=" + name));
			assertEquals("uploaded text", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		} finally {
			saved.delete();
		}
	}

	@Test
	public void broadcastsToRegisteredServersAndLeavesOutRefusedOnes() throws Exception {
		int dead;
		// The socket is closed at once, leaving a port where nothing listens, which stands for a
		// registered server that refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			dead = socket.getLocalPort();
		}
		String other = startPeer(HttpServer.create(new InetSocketAddress("localhost", 0), 0));
		// There are four entries: the servlet itself, the peer twice and the dead port. Self
		// answers once with "QUERY_DS {", the peer answers twice, and the refused one adds
		// nothing.
		startExample("register=http://{self},http://" + other + ",http://" + other + ",http://localhost:" + dead + "\n");

		String body = read(open("?msg=FIND_DS"));
		assertEquals(body, 1, count(body, "QUERY_DS {"));
		assertEquals(body, 2, count(body, "POST msg=QUERY_DS&"));
		assertFalse(body, body.contains("ERROR") || body.contains("refused"));

		// SEND_METHOD=GET makes the broadcast send GET with a query string, and the parameter
		// itself is not passed on.
		body = read(open("?msg=FIND_DS&SEND_METHOD=GET"));
		assertEquals(body, 1, count(body, "QUERY_DS {"));
		assertEquals(body, 2, count(body, "GET msg=QUERY_DS&"));
		assertFalse(body, body.contains("ERROR") || body.contains("refused") || body.contains("SEND_METHOD"));
	}

	@Test
	public void reachesAServerWithASelfSignedCertificate() throws Exception {
		File keystore = new File(tmp.getRoot(), "peer.p12");
		// keytool from the running JDK makes an RSA key pair and a self-signed certificate for
		// localhost in a PKCS12 file in the test folder.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "peer", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "secret1".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret1".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are given, so the peer presents its self-signed certificate to every
		// client.
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		String secure = startPeer(https);

		// The credential line is what lets the broadcast reach this peer over HTTPS.
		startExample("credential=ALLOW_SELF_CREDENTIAL\nregister=https://" + secure + "\n");
		String body = read(open("?msg=FIND_DS"));
		assertTrue(body, body.startsWith("POST msg=QUERY_DS&"));
		// the servlet's connections accept the certificate, the process's others still refuse it
		assertThrows(SSLException.class, () -> ((HttpURLConnection) new URL("https://" + secure).openConnection()).getResponseCode());
	}
}
