/*
 * Runs the JDK's built-in HTTP server on a free loopback port, with an echo path, a failing path
 * and a Basic-protected path, and calls it through HttpRequestHelper. The tests cover GET with
 * headers and error bodies; PUT, POST and DELETE with file bodies; answers to an authentication
 * challenge; and HTTPS, where a keytool-made certificate is refused until the trust-store System
 * properties name a store holding it.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.http.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fr.brarivan.dsl.viewpoint.collab.common.internal.EquinoxTestHost;

public class HttpRequestHelperTest {

	/**
	 * Prefix of the System properties read for HTTPS; the HTTPS test sets its trust and passphrase
	 * keys.
	 */
	private static final String SETTING = "fr.brarivan.dsl.viewpoint.collab.https.jetty.ssl.context.";

	private static final String PASSPHRASE = "changeit";

	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		EquinoxTestHost.start();
		// Port 0 lets the system pick a free port, and url reads the real one back from the server
		// address.
		server = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * /echo answers the method, the X-Collab header and the body; /fail answers 500; /private needs
	 * the login alice.
	 */
	private static <S extends HttpServer> S serve(S httpServer) {
		// The echo answer joins method, header and body with spaces, so a request without a body
		// ends with a single space.
		httpServer.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestMethod() + " "
				+ exchange.getRequestHeaders().getFirst("X-Collab") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		httpServer.createContext("/fail", exchange -> answer(exchange, 500, "failure"));
		// BasicAuthenticator answers 401 to any request that lacks the login alice with the
		// password secret.
		httpServer.createContext("/private", exchange -> answer(exchange, 200, "welcome"))
				.setAuthenticator(new BasicAuthenticator("collab") {
					@Override
					public boolean checkCredentials(String user, String password) {
						return "alice".equals(user) && "secret".equals(password);
					}
				});
		httpServer.start();
		return httpServer;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		final byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String url(HttpServer httpServer, String scheme, String path) {
		return scheme + "://127.0.0.1:" + httpServer.getAddress().getPort() + path;
	}

	@Test
	public void callsAServiceAndKeepsTheBodyOfAnError() {
		final StringBuilder result = new StringBuilder();
		assertTrue(HttpRequestHelper.callHttpService(url(server, "http", "/echo"), Map.of("X-Collab", "alice"), result));
		assertEquals("GET alice ", result.toString());

		final StringBuilder error = new StringBuilder();
		// A 500 status gives false, but the answer body still lands in the builder.
		assertFalse(HttpRequestHelper.callHttpService(url(server, "http", "/fail"), Map.of(), error));
		assertEquals("failure", error.toString());

		final StringBuilder malformed = new StringBuilder();
		// A space is not allowed in a URI, so the call gives false and leaves the builder empty.
		assertFalse(HttpRequestHelper.callHttpService(url(server, "http", "/a b"), Map.of(), malformed));
		assertEquals("", malformed.toString());
	}

	@Test
	public void sendsFileBodiesAndDeletes() throws IOException {
		// A temp file with known text is the body of PUT and POST; DELETE is sent with no body.
		final Path body = Files.writeString(Files.createTempFile("collab", ".txt"), "content");
		final URI echo = URI.create(url(server, "http", "/echo"));
		final Map<String, String> header = Map.of("X-Collab", "bob");
		assertEquals("PUT bob content",
				HttpRequestHelper.sendHttpRequest("PUT", echo, null, header, Optional.of(body)).body());
		assertEquals("POST bob content",
				HttpRequestHelper.sendHttpRequest("POST", echo, null, header, Optional.of(body)).body());
		assertEquals("DELETE bob ",
				HttpRequestHelper.sendHttpRequest("DELETE", echo, null, header, Optional.empty()).body());
		// With the body file gone, sendHttpRequest gives null instead of throwing.
		Files.delete(body);
		assertNull(HttpRequestHelper.sendHttpRequest("PUT", echo, null, header, Optional.of(body)));
	}

	@Test
	public void answersTheServerWithTheAuthenticator() {
		final URI uri = URI.create(url(server, "http", "/private"));
		// The cast picks the overload that takes an Authenticator. With none, the server's 401
		// challenge comes back as the status.
		assertEquals(401, HttpRequestHelper.sendHttpRequest(uri, (Authenticator) null).statusCode());
		final Authenticator authenticator = new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("alice", "secret".toCharArray());
			}
		};
		assertEquals("welcome", HttpRequestHelper.sendHttpRequest(uri, authenticator).body());
	}

	private static void keytool(String... args) throws Exception {
		final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).start().waitFor());
	}

	@Test
	public void trustsAnHttpsServerThroughTheTrustSetting() throws Exception {
		final File folder = new File("target/https");
		folder.mkdirs();
		final File keyStore = new File(folder, "server.p12");
		final File certificate = new File(folder, "server.crt");
		final File trustStore = new File(folder, "trust.p12");
		// Files of an earlier run are deleted so that keytool starts from empty stores instead of
		// finding the server alias already there.
		for (File file : List.of(keyStore, certificate, trustStore)) {
			file.delete();
		}
		// Makes a self-signed key pair, exports its certificate, then imports it into a separate
		// trust store for the client.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext",
				"SAN=ip:127.0.0.1", "-keystore", keyStore.getPath(), "-storepass", PASSPHRASE);
		keytool("-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", PASSPHRASE, "-file",
				certificate.getPath());
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", certificate.getPath(), "-keystore",
				trustStore.getPath(), "-storepass", PASSPHRASE);

		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(keyStore, PASSPHRASE.toCharArray()), PASSPHRASE.toCharArray());
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		// The server only presents its key, so no trust managers or random source are given and
		// the defaults apply.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		final HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		serve(httpsServer);
		try {
			final StringBuilder untrusted = new StringBuilder();
			// The self-signed certificate is not in the default trust, so the call gives false.
			assertFalse(HttpRequestHelper.callHttpService(url(httpsServer, "https", "/echo"), Map.of(), untrusted));

			// Names the trust store as a file URI with its passphrase; with these set, the same
			// helper call succeeds.
			System.setProperty(SETTING + "trust", trustStore.toURI().toString());
			System.setProperty(SETTING + "passphrase", PASSPHRASE);
			final StringBuilder result = new StringBuilder();
			assertTrue(HttpRequestHelper.callHttpService(url(httpsServer, "https", "/echo"), Map.of("X-Collab", "tls"),
					result));
			assertEquals("GET tls ", result.toString());
		} finally {
			// Cleared and the server stopped in finally, so other tests see the default trust even
			// after a failure.
			System.clearProperty(SETTING + "trust");
			System.clearProperty(SETTING + "passphrase");
			httpsServer.stop(0);
		}
	}
}
