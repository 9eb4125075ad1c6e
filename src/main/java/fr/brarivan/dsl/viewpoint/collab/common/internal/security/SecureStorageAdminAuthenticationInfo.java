package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import java.util.Map;

/**
 * A user of the secure storage: its identifier, whether it is an administrator and its hashed
 * tokens by token identifier.
 */
public class SecureStorageAdminAuthenticationInfo {

	private final String userID;

	private final boolean isAdmin;

	private final Map<String, char[]> tokens;

	public SecureStorageAdminAuthenticationInfo(String userID, boolean isAdmin, Map<String, char[]> tokens) {
		this.userID = userID;
		this.isAdmin = isAdmin;
		this.tokens = tokens;
	}

	public String getUserID() {
		return userID;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public Map<String, char[]> getTokens() {
		return tokens;
	}
}
