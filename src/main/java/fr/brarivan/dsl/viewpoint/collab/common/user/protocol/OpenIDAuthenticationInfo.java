/*
 * Records whether OpenID Connect login is switched on and, if so, which of two flow configurations
 * applies. Instances come only from the disabled() and enabled(config) factories. The two flow
 * checks combine the enabled flag with the runtime type of the stored config. The PKCE
 * configuration record is normally assembled through its fluent Builder.
 */
package fr.brarivan.dsl.viewpoint.collab.common.user.protocol;

import java.util.Optional;

public final class OpenIDAuthenticationInfo {

	/**
	 * Sealed so that only the two records below can implement it, meaning the two instanceof
	 * checks in this class between them name every possible non-null config.
	 */
	public sealed interface OIDCConfig permits AuthenticationCodeFlowWithPKCE, LegacyImplicitFlow {

	}

	public record LegacyImplicitFlow(boolean httpsEnabled, int port) implements OIDCConfig {

	}

	public record AuthenticationCodeFlowWithPKCE(
			String responseType,
			String clientID,
			String scope,
			String acrValues,
			String complement,
			String authorizationEndpoint,
			String tokenEndpoint,
			String jwksUri,
			String issuer,
			String userInfoEndpoint,
			String userInfoPayload,
			String userInfoMatchClaim,
			int loginTimeoutMS,
			String loopbackServerName,
			int loopbackServerPort
	) implements OIDCConfig {
		/**
		 * Each setter stores one value and returns the same builder for chaining. Values never set
		 * stay null, or 0 for the two int fields, and build() passes them on unchecked.
		 */
		public static class Builder {

			private String responseType;
			private String clientID;
			private String scope;
			private String acrValues;
			private String complement;
			private String authorizationEndpoint;
			private String tokenEndpoint;
			private String jwksUri;
			private String issuer;
			private String userInfoEndpoint;
			private String userInfoPayload;
			private String userInfoMatchClaim;
			private int loginTimeoutMS;
			private String loopbackServerName;
			private int loopbackServerPort;

			public Builder responseType(String responseType) {
				this.responseType = responseType;
				return this;
			}

			public Builder clientID(String id) {
				this.clientID = id;
				return this;
			}

			public Builder scope(String scope) {
				this.scope = scope;
				return this;
			}

			public Builder acrValues(String acr) {
				this.acrValues = acr;
				return this;
			}

			public Builder complement(String complement) {
				this.complement = complement;
				return this;
			}

			public Builder authorizationEndpoint(String endpoint) {
				this.authorizationEndpoint = endpoint;
				return this;
			}

			public Builder tokenEndpoint(String endpoint) {
				this.tokenEndpoint = endpoint;
				return this;
			}

			public Builder issuer(String iss) {
				this.issuer = iss;
				return this;
			}

			public Builder jwksUri(String endpoint) {
				this.jwksUri = endpoint;
				return this;
			}

			public Builder userInfoEndpoint(String endpoint) {
				this.userInfoEndpoint = endpoint;
				return this;
			}

			public Builder userInfoPayload(String payload) {
				this.userInfoPayload = payload;
				return this;
			}

			public Builder userInfoMatchClaim(String claim) {
				this.userInfoMatchClaim = claim;
				return this;
			}

			public Builder loginTimeoutMS(int timeoutMS) {
				this.loginTimeoutMS = timeoutMS;
				return this;
			}

			public Builder loopbackServerName(String name) {
				this.loopbackServerName = name;
				return this;
			}

			public Builder loopbackServerPort(int port) {
				this.loopbackServerPort = port;
				return this;
			}

			public AuthenticationCodeFlowWithPKCE build() {
				// Argument order must match the record's component order exactly; many
				// neighbouring components are Strings, so a swapped pair would still compile.
				return new AuthenticationCodeFlowWithPKCE(responseType, clientID, scope, acrValues, complement,
						authorizationEndpoint, tokenEndpoint, jwksUri, issuer, userInfoEndpoint, userInfoPayload,
						userInfoMatchClaim, loginTimeoutMS, loopbackServerName, loopbackServerPort);
			}
		}

		public static Builder builder() {
			return new Builder();
		}
	}

	private final boolean enabled;
	private OIDCConfig config;

	private OpenIDAuthenticationInfo(boolean enabled, OIDCConfig config) {
		this.enabled = enabled;
		this.config = config;
	}

	/**
	 * The config is null here, so getConfig() returns an empty Optional and both flow checks
	 * return false.
	 */
	public static OpenIDAuthenticationInfo disabled() {
		return new OpenIDAuthenticationInfo(false, null);
	}

	/**
	 * The config is not checked; enabled(null) gives an instance that reports enabled while both
	 * flow checks return false.
	 */
	public static OpenIDAuthenticationInfo enabled(OIDCConfig config) {
		return new OpenIDAuthenticationInfo(true, config);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Optional<OIDCConfig> getConfig() {
		return Optional.ofNullable(this.config);
	}

	/**
	 * Both the flag and the type must match: enabled(new LegacyImplicitFlow(true, 8443)) returns
	 * false here but true from isLegacyImplicitFlow().
	 */
	public boolean isAuthenticationFlowWithPKCE() {
		if (enabled && this.config instanceof AuthenticationCodeFlowWithPKCE) {
			return true;
		}
		return false;
	}

	public boolean isLegacyImplicitFlow() {
		if (enabled && this.config instanceof LegacyImplicitFlow) {
			return true;
		}
		return false;
	}

}
