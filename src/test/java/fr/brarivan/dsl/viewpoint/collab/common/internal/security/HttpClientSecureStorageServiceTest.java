/*
 * Checks the client's credential store: one login and password per host:port, kept encrypted in
 * secure preferences and read back after reopening the file. It also covers filtering by login,
 * clearing per server, and encryption with a key taken from a System property. A server with no
 * entry is given the localhost:8080 entry until that fallback is cleared.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.junit.Test;

import fr.brarivan.dsl.viewpoint.collab.common.internal.EquinoxTestHost;

public class HttpClientSecureStorageServiceTest {

	@Test
	public void storesAndLoadsEncryptedCredentialsPerServer() throws Exception {
		final ISecurePreferences preferences = EquinoxTestHost.openStorage("client-credentials", true);
		final HttpClientSecureStorageService service = new HttpClientSecureStorageService(preferences);
		assertFalse(service.isHttpToolsCredentialsInitialized("server", 9090));
		// With nothing stored yet, the check is false and loading gives null rather than empty
		// credentials.
		assertNull(service.loadCredentialsFromSecureStorage("server", 9090, null));

		assertTrue(service.setCredentialsIntoSecureStorage("server", 9090, "alice", "secret".toCharArray()));
		assertTrue(service.isHttpToolsCredentialsInitialized("server", 9090));
		assertFalse(service.isHttpToolsCredentialsInitialized("server", 9091));
		// Read straight from the host:port node under the credentials node, the stored password
		// holds no plain text.
		final String stored = preferences.node(SecureStorageKeys.HTTP_CREDENTIALS).node("server:9090").get("password",
				null);
		assertNotEquals("secret", stored);
		assertFalse(stored.contains("secret"));
		service.close();

		// Reopening the same file without deleting it shows that the credentials survive close.
		final HttpClientSecureStorageService reopened = new HttpClientSecureStorageService(
				EquinoxTestHost.openStorage("client-credentials", false));
		final HttpCredentials credentials = reopened.loadCredentialsFromSecureStorage("server", 9090, "alice");
		assertEquals("alice", credentials.login());
		assertEquals("secret", String.valueOf(credentials.password()));
		// An empty login acts like null and matches any stored login; a different login gives
		// null.
		assertEquals("alice", reopened.loadCredentialsFromSecureStorage("server", 9090, "").login());
		assertNull(reopened.loadCredentialsFromSecureStorage("server", 9090, "bob"));
		assertNull(reopened.loadCredentialsFromSecureStorage("server", 9091, null));

		// Clearing reports whether an entry existed, so a second clear gives false.
		assertTrue(reopened.clearCredentialsIntoSecureStorage("server", 9090));
		assertFalse(reopened.clearCredentialsIntoSecureStorage("server", 9090));
		assertNull(reopened.loadCredentialsFromSecureStorage("server", 9090, "alice"));
		reopened.close();
	}

	@Test
	public void encryptsWithThePasswordOfTheSetting() throws Exception {
		final String setting = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.http.encryption.password";
		final HttpClientSecureStorageService service = new HttpClientSecureStorageService(
				EquinoxTestHost.openStorage("client-key", true));
		try {
			// Once the setting changes after saving, loading must not return the original
			// password: either nothing comes back or a different value.
			System.setProperty(setting, "one");
			service.setCredentialsIntoSecureStorage("server", 9090, "alice", "secret".toCharArray());
			assertEquals("secret", String.valueOf(service.loadCredentialsFromSecureStorage("server", 9090, null).password()));
			System.setProperty(setting, "two");
			final HttpCredentials otherKey = service.loadCredentialsFromSecureStorage("server", 9090, null);
			assertTrue(otherKey == null || !"secret".equals(String.valueOf(otherKey.password())));
		} finally {
			System.clearProperty(setting);
			service.close();
		}
	}

	@Test
	public void fallsBackOnLocalhostCredentialsUntilTheyAreCleared() throws Exception {
		final HttpClientSecureStorageService service = new HttpClientSecureStorageService(
				EquinoxTestHost.openStorage("client-fallbacks", true));
		// False when there is no fallback to clear.
		assertFalse(service.clearSecureStorageCredentialsFallbacks());
		service.setCredentialsIntoSecureStorage("server", 9090, "alice", "secret".toCharArray());
		service.setCredentialsIntoSecureStorage("localhost", 8080, "admin", "token".toCharArray());

		// A server with no entry gets the localhost:8080 credentials, while a server with its own
		// entry keeps it.
		final HttpCredentials fallback = service.loadCredentialsFromSecureStorage("other", 1234, null);
		assertEquals("admin", fallback.login());
		assertEquals("token", String.valueOf(fallback.password()));
		assertEquals("alice", service.loadCredentialsFromSecureStorage("server", 9090, null).login());

		assertTrue(service.clearSecureStorageCredentialsFallbacks());
		assertNull(service.loadCredentialsFromSecureStorage("other", 1234, null));
		// Clearing the fallbacks removes only the localhost entry; other servers keep theirs.
		assertFalse(service.isHttpToolsCredentialsInitialized("localhost", 8080));
		assertTrue(service.isHttpToolsCredentialsInitialized("server", 9090));
		service.close();
	}
}
