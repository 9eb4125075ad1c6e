package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import fr.brarivan.dsl.viewpoint.collab.common.internal.Activator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;

/**
 * Manages the tokens.
 */
public class TokenManager {

	private static final String SHA_256 = "SHA-256"; //$NON-NLS-1$

	/**
	 * This generates a token as a random UUID in its standard string form.
	 * 
	 * @return the generated token
	 */
	public char[] generate() {
		return UUID.randomUUID().toString().toCharArray();
	}

	/**
	 * We hash a given token with the SHA-256 algorithm.
	 * 
	 * @return the lowercase hexadecimal digest, or an empty optional if the algorithm is unavailable
	 */
	public Optional<char[]> encrypt(char[] password) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(SHA_256);
			// A null password throws here, since String.valueOf(char[]) reads the array.
			byte[] hash = messageDigest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));

			// Convert byte array into hexadecimal representation
			StringBuilder hexString = new StringBuilder();

			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
			// byte yields exactly two digits, e.g. 0x0a gives "10a" then "0a"; the 32-byte digest
			// becomes 64 characters.
			for (byte hashByte : hash) {
				// convert the byte to two hex digits
				hexString.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
			}
			return Optional.ofNullable(hexString.toString().toCharArray());
		} catch (NoSuchAlgorithmException e) {
			Activator.getDefault().getLog().error("Impossible to encrypt the token.", e);
			return Optional.empty();
		}
	}
}
