/*
 * Checks the server's user store on secure preferences. It covers the one-time admin token, users
 * with a default token and named tokens, validation with and without the admin flag, revocation
 * and deletion, and what survives close and reopen. It also covers full clearing, and an empty
 * root node that creates no admin.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Optional;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.junit.Test;

import fr.brarivan.dsl.viewpoint.collab.common.internal.EquinoxTestHost;

public class SecureStorageServiceTest {

	@Test
	public void managesUsersAndTokens() throws Exception {
		final ISecurePreferences preferences = EquinoxTestHost.openStorage("server-users", true);
		final SecureStorageService service = new SecureStorageService(preferences, 8080);
		// Before the admin token exists, the store is not initialized, no user can be created and
		// admin has no tokens.
		assertFalse(service.isHttpServerCredentialsInitialized());
		assertEquals(Optional.empty(), service.createNewUser("bob", false));
		assertEquals(List.of(), service.getTokens("admin"));

		// The admin token is handed out only once; a second call gives empty.
		final char[] adminToken = service.generateInitialAdminToken().orElseThrow();
		assertTrue(service.isHttpServerCredentialsInitialized());
		assertEquals(Optional.empty(), service.generateInitialAdminToken());
		assertTrue(service.isValidCredentials("admin", adminToken, true));
		assertFalse(service.isValidCredentials("admin", "wrong".toCharArray(), false));
		assertFalse(service.isValidCredentials("nobody", adminToken, false));
		// The client side of the same storage gets the admin credentials.
		final HttpCredentials adminCredentials = new HttpClientSecureStorageService(preferences)
				.loadCredentialsFromSecureStorage("localhost", 8080, "admin");
		assertArrayEquals(adminToken, adminCredentials.password());

		// The name is trimmed, so bob already exists for the next call, with or without the admin
		// flag.
		final char[] bobToken = service.createNewUser(" bob ", false).orElseThrow();
		assertEquals(Optional.empty(), service.createNewUser("bob", true));
		assertTrue(service.isValidCredentials("bob", bobToken, false));
		// A valid token of a non-admin user fails when admin rights are required.
		assertFalse(service.isValidCredentials("bob", bobToken, true));
		assertFalse(service.isValidCredentials("bob", adminToken, false));

		final char[] ciToken = service.generateToken("bob", "ci").orElseThrow();
		assertEquals(List.of("ci", "default"), service.getTokens("bob").stream().sorted().toList());
		assertTrue(service.isValidCredentials("bob", ciToken, false));
		// The default token cannot be revoked. A named one can be revoked once, after which it
		// stops validating while the default still works.
		assertFalse(service.revokeToken("bob", SecureStorageService.DEFAULT_TOKEN_ID));
		assertTrue(service.revokeToken("bob", "ci"));
		assertFalse(service.revokeToken("bob", "ci"));
		assertFalse(service.isValidCredentials("bob", ciToken, false));
		assertTrue(service.isValidCredentials("bob", bobToken, false));
		assertEquals(Optional.empty(), service.generateToken("nobody", "ci"));

		assertEquals(List.of("admin", "bob"), service.getUsers().stream().sorted().toList());
		assertTrue(service.deleteUser("bob"));
		assertFalse(service.deleteUser("bob"));
		assertFalse(service.isValidCredentials("bob", bobToken, false));
		// This token is made and revoked before close, to show after reopening that the revocation
		// was saved.
		final char[] revokedToken = service.generateToken("admin", "ci").orElseThrow();
		assertTrue(service.revokeToken("admin", "ci"));
		service.close();

		// What was flushed is read back from the file.
		final ISecurePreferences reopenedPreferences = EquinoxTestHost.openStorage("server-users", false);
		final SecureStorageService reopened = new SecureStorageService(reopenedPreferences, 8080);
		assertEquals(List.of("admin"), reopened.getUsers());
		assertTrue(reopened.isValidCredentials("admin", adminToken, true));
		assertFalse(reopened.isValidCredentials("admin", revokedToken, true));

		// Clearing removes every user and also the admin's client entry for localhost on the port.
		reopened.clearSecureStorageCredentials();
		assertFalse(reopened.isHttpServerCredentialsInitialized());
		assertEquals(List.of(), reopened.getUsers());
		assertFalse(new HttpClientSecureStorageService(reopenedPreferences)
				.isHttpToolsCredentialsInitialized("localhost", 8080));
		reopened.close();
	}

	@Test
	public void anEmptyRootNodeCreatesNoAdmin() throws Exception {
		final SecureStorageService service = new SecureStorageService(
				EquinoxTestHost.openStorage("server-root", true), 8080);
		// createRootNode reports whether it made the node. Afterwards there is no admin token to
		// generate, yet users can still be created.
		assertTrue(service.createRootNode());
		assertFalse(service.createRootNode());
		assertEquals(Optional.empty(), service.generateInitialAdminToken());
		assertEquals(List.of(), service.getUsers());
		assertTrue(service.createNewUser("carol", true).isPresent());
		service.close();
	}
}
