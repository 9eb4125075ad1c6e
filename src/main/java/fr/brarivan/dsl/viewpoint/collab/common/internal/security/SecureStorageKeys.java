/*
 * Names the secure-storage nodes. HttpClientSecureStorageService keeps per-server HTTP credentials
 * under HTTP_CREDENTIALS, and SecureStorageService keeps users and their hashed tokens under
 * SERVER_REST_ADMIN.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

public final class SecureStorageKeys {

	public static final String COLLAB_TOOLS = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j";

	/**
	 * Changing a value makes lookups use a new node, so entries stored under the old name are no
	 * longer found.
	 */
	public static final String HTTP_CREDENTIALS = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.http";

	public static final String SERVER_REST_ADMIN = "fr.brarivan.dsl.viewpoint.collab.credentials.server.admin";

	public static final String USER_INTERFACE = "fr.brarivan.dsl.viewpoint.collab.credentials.user";

	private SecureStorageKeys() {
		// Prevent instantiation
	}
}
