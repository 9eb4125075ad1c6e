package oidc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Jwks;
import io.jsonwebtoken.security.RsaPublicJwk;

/**
 * A stand-in for an OpenID Connect provider, a sign-in service that is not rebuilt here. It holds its
 * own RSA key pair and, on 127.0.0.1 with a free port, serves its JWKS document at /jwks and a user
 * info endpoint at /userinfo, which answers the claims of the Bearer access token it signed (401
 * otherwise). It signs tokens for given claims, as its token endpoint would hand them to a client.
 */
public class OpenIdProviderStub implements AutoCloseable {

	private KeyPair keyPair;

	private RsaPublicJwk publicJwk;

	private final HttpServer server;

	public OpenIdProviderStub() throws IOException {
		rotateKey();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/jwks", exchange -> answer(exchange, 200, "{\"keys\":[" + Jwks.json(publicJwk) + "]}"));
		server.createContext("/userinfo", this::userInfo);
		server.start();
	}

	/**
	 * Replaces the signing key, and the JWKS with it, by a new one with another key id.
	 */
	public void rotateKey() {
		keyPair = Jwts.SIG.RS256.keyPair().build();
		publicJwk = Jwks.builder().key((RSAPublicKey) keyPair.getPublic()).idFromThumbprint().build();
	}

	/**
	 * @return the URL of the given path on this provider, e.g. url("/jwks")
	 */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * @return a token holding the given claims, signed with RS256 by this provider's key
	 */
	public String sign(Map<String, ?> claims) {
		return Jwts.builder().header().keyId(publicJwk.getId()).and().claims(claims).signWith(keyPair.getPrivate())
				.compact();
	}

	/**
	 * @return the at_hash claim of an RS256 ID token issued with the given access token
	 */
	public String atHash(String accessToken) throws NoSuchAlgorithmException {
		final byte[] hash = MessageDigest.getInstance("SHA-256").digest(accessToken.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, hash.length / 2));
	}

	private void userInfo(HttpExchange exchange) throws IOException {
		final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		try {
			if (authorization == null || !authorization.startsWith("Bearer ")) {
				throw new JwtException("No Bearer token");
			}
			final Map<String, ?> claims = Jwts.parser().verifyWith(keyPair.getPublic()).build()
					.parseSignedClaims(authorization.substring("Bearer ".length())).getPayload();
			answer(exchange, 200, new Gson().toJson(claims));
		} catch (JwtException | IllegalArgumentException e) {
			answer(exchange, 401, "{\"error\":\"invalid_token\"}");
		}
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
