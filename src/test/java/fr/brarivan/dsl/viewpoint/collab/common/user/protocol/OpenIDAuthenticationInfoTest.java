/*
 * Checks how OpenIDAuthenticationInfo reports its sign-in flow. A PKCE flow is built with its
 * builder and compared to the same flow built with its constructor. That flow, and a legacy
 * implicit flow, are each wrapped with enabled(), and the test checks which flow kind the wrapper
 * reports. A disabled info and one enabled without a config must report no config and neither flow
 * kind.
 */
package fr.brarivan.dsl.viewpoint.collab.common.user.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Optional;

import org.junit.Test;

import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo.LegacyImplicitFlow;

public class OpenIDAuthenticationInfoTest {

	@Test
	public void describesTheAuthorizationCodeFlowBuiltWithItsBuilder() {
		final AuthenticationCodeFlowWithPKCE flow = AuthenticationCodeFlowWithPKCE.builder().responseType("code")
				.clientID("client").scope("openid").acrValues("urn:mfa").complement("prompt=login")
				.authorizationEndpoint("http://127.0.0.1/auth").tokenEndpoint("http://127.0.0.1/token")
				.jwksUri("http://127.0.0.1/jwks").issuer("http://127.0.0.1").userInfoEndpoint("http://127.0.0.1/me")
				.userInfoPayload("id_token").userInfoMatchClaim("email").loginTimeoutMS(30000)
				.loopbackServerName("localhost").loopbackServerPort(8765).build();
		// The builder result must equal the fifteen-argument constructor given the same values in
		// this order, so a setter writing the wrong field would fail here.
		assertEquals(new AuthenticationCodeFlowWithPKCE("code", "client", "openid", "urn:mfa", "prompt=login",
				"http://127.0.0.1/auth", "http://127.0.0.1/token", "http://127.0.0.1/jwks", "http://127.0.0.1",
				"http://127.0.0.1/me", "id_token", "email", 30000, "localhost", 8765), flow);

		final OpenIDAuthenticationInfo info = OpenIDAuthenticationInfo.enabled(flow);
		assertTrue(info.isEnabled());
		assertEquals(Optional.of(flow), info.getConfig());
		assertTrue(info.isAuthenticationFlowWithPKCE());
		assertFalse(info.isLegacyImplicitFlow());
	}

	@Test
	public void describesTheLegacyImplicitFlow() {
		// Only the flow kind is checked; the two constructor arguments are not inspected.
		final OpenIDAuthenticationInfo info = OpenIDAuthenticationInfo.enabled(new LegacyImplicitFlow(true, 8443));
		assertTrue(info.isLegacyImplicitFlow());
		assertFalse(info.isAuthenticationFlowWithPKCE());
	}

	@Test
	public void noFlowWhenDisabledOrWithoutConfig() {
		final OpenIDAuthenticationInfo disabled = OpenIDAuthenticationInfo.disabled();
		assertFalse(disabled.isEnabled());
		assertEquals(Optional.empty(), disabled.getConfig());
		assertFalse(disabled.isAuthenticationFlowWithPKCE());
		assertFalse(disabled.isLegacyImplicitFlow());

		// Enabled with a null config still counts as enabled, but getConfig is empty and both flow
		// checks answer false, so being enabled does not imply having a flow.
		final OpenIDAuthenticationInfo withoutConfig = OpenIDAuthenticationInfo.enabled(null);
		assertTrue(withoutConfig.isEnabled());
		assertEquals(Optional.empty(), withoutConfig.getConfig());
		assertFalse(withoutConfig.isAuthenticationFlowWithPKCE());
		assertFalse(withoutConfig.isLegacyImplicitFlow());
	}
}
