package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import at.favre.lib.crypto.bcrypt.BCrypt;

/**
 * Generates the tokens of the secure storage users and hashes them with bcrypt.
 */
public final class BCryptService {

	private static final int COST = 10;

	private BCryptService() {
		// Pure "static only" class, prevent instantiation
	}

	public static char[] generateRandomToken() {
		return new TokenManager().generate();
	}

	public static String hash(char[] token) {
		return BCrypt.withDefaults().hashToString(COST, token);
	}

	public static boolean verify(String hash, char[] token) {
		return BCrypt.verifyer().verify(token, hash).verified;
	}
}
