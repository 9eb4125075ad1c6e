/*
 * Holds the string keys used in OpenID Connect handling, in a final class that cannot be
 * instantiated. They come in three styles: lowercase protocol field names such as access_token and
 * id_token, camelCase setting names, and dotted names for login timeout and loopback server
 * settings.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.openid;

public final class OpenIdConnectConstants {

	public static final String ACCESS_TOKEN = "access_token";

	public static final String TOKEN = "token";

	public static final String ID_TOKEN = "id_token";

	public static final String USER_INFO_ENDPOINT = "userInfoEndpoint";

	public static final String CODE = "code";

	public static final String DISCOVERY_URL = "discoveryURL";

	public static final String TENANT = "tenant";

	public static final String CLIENT_ID = "clientID";

	public static final String SCOPE = "scope";

	public static final String RESPONSE_TYPE = "responseType";

	public static final String ACR_VALUES = "acrValues";

	public static final String COMPLEMENT = "complement";

	public static final String LOGIN_TIMEOUT_MS = "login.timeout.ms";

	public static final String LOOPBACK_SERVER_PORT = "loopback.server.port";

	public static final String LOOPBACK_SERVER_NAME = "loopback.server.name";

	public static final String USER_INFO_PAYLOAD = "userInfoPayload";

	public static final String USER_INFO_MATCH_CLAIM = "userInfoMatchClaim";

	/**
	 * The private constructor keeps this a pure holder of constants.
	 */
	private OpenIdConnectConstants() {
	}

}
