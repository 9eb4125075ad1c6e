/*
 * Checks AuthenticationCodeFlowClientJWTHelper against a stub OpenID provider that signs tokens
 * and serves keys and a user-info endpoint. Each check signs an access token and an ID token for
 * one client. Good tokens must be granted with the user name from the configured source. A wrong
 * claim, a missing ID token, unreachable keys or a rejected access token must be refused.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fr.brarivan.dsl.viewpoint.collab.common.internal.EquinoxTestHost;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE;
import oidc.OpenIdProviderStub;

public class AuthenticationCodeFlowClientJWTHelperTest {

	private static final String CLIENT_ID = "collab-client";

	private static OpenIdProviderStub provider;

	@BeforeClass
	public static void startProvider() throws Exception {
		EquinoxTestHost.start();
		provider = new OpenIdProviderStub();
	}

	@AfterClass
	public static void stopProvider() {
		provider.close();
	}

	private static AuthenticationCodeFlowWithPKCE settings(String userInfoPayload, String jwksPath) {
		// userInfoPayload selects whether the user name is read from the ID token, the access
		// token or the user-info endpoint. The claim read is preferred_username, and acrValues
		// lists two accepted values separated by a space.
		return AuthenticationCodeFlowWithPKCE.builder().responseType("code").clientID(CLIENT_ID)
				.issuer(provider.url("")).jwksUri(provider.url(jwksPath)).userInfoEndpoint(provider.url("/userinfo"))
				.userInfoPayload(userInfoPayload).userInfoMatchClaim("preferred_username")
				.acrValues("urn:mfa urn:password").build();
	}

	private static String accessToken() {
		// The access token's user name alice.at differs from the ID token's alice.id, so the
		// assertions show which token the name came from.
		return provider.sign(Map.of("iss", provider.url(""), "sub", "42", "azp", CLIENT_ID, "preferred_username",
				"alice.at"));
	}

	private static Map<String, Object> idTokenClaims(String accessToken) throws Exception {
		final Map<String, Object> claims = new HashMap<>(Map.of("iss", provider.url(""), "aud", CLIENT_ID, "sub", "42",
				"preferred_username", "alice.id", "nonce", "n-1", "acr", "urn:mfa"));
		// at_hash ties the ID token to this exact access token string; the stub computes it.
		claims.put("at_hash", provider.atHash(accessToken));
		return claims;
	}

	private static JWTCheckResult check(String userInfoPayload, String jwksPath, Map<String, Object> idTokenClaims,
			String accessToken) {
		// Null claims give an empty Optional, that is, a login with no ID token.
		return new AuthenticationCodeFlowClientJWTHelper(settings(userInfoPayload, jwksPath), Optional.of("n-1"))
				.check(Optional.ofNullable(idTokenClaims).map(provider::sign), Optional.of(accessToken));
	}

	@Test
	public void grantsAGoodLoginWithTheUserNameOfTheConfiguredPayload() throws Exception {
		final String accessToken = accessToken();
		final JWTCheckResult fromIdToken = check("id_token", "/jwks", idTokenClaims(accessToken), accessToken);
		assertTrue(fromIdToken.getErrorMessage(), fromIdToken.isAccessGranted());
		assertEquals(JWTCheckResult.SC_OK, fromIdToken.getStatus());
		assertEquals("alice.id", fromIdToken.getUserInfoClaim());

		assertEquals("alice.at",
				check("access_token", "/jwks", idTokenClaims(accessToken), accessToken).getUserInfoClaim());

		final JWTCheckResult fromUserInfo = check("userInfoEndpoint", "/jwks", idTokenClaims(accessToken), accessToken);
		assertTrue(fromUserInfo.getErrorMessage(), fromUserInfo.isAccessGranted());
		assertEquals("alice.at", fromUserInfo.getUserInfoClaim());
	}

	private static void assertForbidden(JWTCheckResult result, String reason) {
		assertTrue(result.getErrorMessage(), result.getErrorMessage().contains(reason));
		assertFalse(result.isAccessGranted());
		assertEquals(JWTCheckResult.SC_FORBIDDEN, result.getStatus());
	}

	@Test
	public void refusesWrongClaims() throws Exception {
		final String accessToken = accessToken();
		final Map<String, Object> wrongNonce = idTokenClaims(accessToken);
		wrongNonce.put("nonce", "n-2");
		// Each refusal must name the failing claim in its message; only that claim differs from a
		// good token.
		assertForbidden(check("id_token", "/jwks", wrongNonce, accessToken), "\"nonce\"");

		final Map<String, Object> wrongAtHash = idTokenClaims(accessToken);
		wrongAtHash.put("at_hash", provider.atHash(accessToken + "x"));
		assertForbidden(check("id_token", "/jwks", wrongAtHash, accessToken), "at_hash");

		final Map<String, Object> wrongAcr = idTokenClaims(accessToken);
		wrongAcr.put("acr", "urn:other");
		assertForbidden(check("id_token", "/jwks", wrongAcr, accessToken), "\"acr\"");
		// urn:mf is a prefix of urn:mfa and is still refused, so acr is matched as a whole value.
		wrongAcr.put("acr", "urn:mf");
		assertForbidden(check("id_token", "/jwks", wrongAcr, accessToken), "\"acr\"");

		final Map<String, Object> wrongAudience = idTokenClaims(accessToken);
		wrongAudience.put("aud", "other-client");
		assertForbidden(check("id_token", "/jwks", wrongAudience, accessToken), "'aud'");
	}

	@Test
	public void fetchesTheKeysAgainWhenTheProviderRotatesThem() throws Exception {
		// The same helper is used for both checks. The second token is signed with a key made
		// after the first check, and the grant shows the helper still verifies it.
		final AuthenticationCodeFlowClientJWTHelper helper = new AuthenticationCodeFlowClientJWTHelper(
				settings("id_token", "/jwks"), Optional.of("n-1"));
		final String accessToken = accessToken();
		assertTrue(helper.check(Optional.of(provider.sign(idTokenClaims(accessToken))), Optional.of(accessToken))
				.isAccessGranted());

		provider.rotateKey();
		final String rotatedAccessToken = accessToken();
		final JWTCheckResult rotated = helper.check(Optional.of(provider.sign(idTokenClaims(rotatedAccessToken))),
				Optional.of(rotatedAccessToken));
		assertTrue(rotated.getErrorMessage(), rotated.isAccessGranted());
	}

	@Test
	public void refusesAMissingIdTokenOrUnreachableKeys() throws Exception {
		final String accessToken = accessToken();
		assertForbidden(check("id_token", "/jwks", null, accessToken), "ID Token is missing");
		// /missing is a JWKS address the stub is not expected to serve, so the keys cannot be
		// read.
		final JWTCheckResult withoutKeys = check("id_token", "/missing", idTokenClaims(accessToken), accessToken);
		assertForbidden(withoutKeys, "JWKS");
		// With no keys, no user name is read and the result holds Unknown User.
		assertEquals("Unknown User", withoutKeys.getUserInfoClaim());
	}

	@Test
	public void refusesAnAccessTokenThatTheUserInfoEndpointRejects() throws Exception {
		// at_hash is removed because not-a-token has no hash to match, so the refusal must come
		// from the user-info endpoint.
		final Map<String, Object> withoutAtHash = idTokenClaims("unused");
		withoutAtHash.remove("at_hash");
		assertForbidden(check("userInfoEndpoint", "/jwks", withoutAtHash, "not-a-token"), "/userInfo endpoint");
	}
}
