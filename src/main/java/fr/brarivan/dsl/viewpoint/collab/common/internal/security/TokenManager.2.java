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
    private static final String SHA_256 = "SHA-256";

    /**
     * Generates a string that can be used as a token.
     * 
     * @return a string that can be used as a token
     */
    public char[] generate() {
        // This returns a random UUID in its 36-character text form, made of 32 hex digits and four
        // dashes.
        return UUID.randomUUID().toString().toCharArray();
    }

    /**
     * Encrypts the given token using the SHA-256 algorithm.
     * 
     * @param password
     *            the token
     * @return an {@link Optional} containing the token hash or an empty one if there is an error
     */
    public Optional<char[]> encrypt(char[] password) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(SHA_256);
            // The token is hashed as UTF-8 bytes, so the same characters always give the same
            // 32-byte digest.
            byte[] hash = messageDigest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();

            for (byte hashByte : hash) {
                // Adding 0x100 forces three hex digits and dropping the first one keeps a leading
                // zero, so 0x0a becomes "10a" and then "0a". The result is always 64 lowercase hex
                // characters.
                hexString.append(Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1));
            }
            return Optional.ofNullable(hexString.toString().toCharArray());
        } catch (NoSuchAlgorithmException e) {
            Activator.getDefault().getLog().error("Impossible to encrypt the token.", e);
            return Optional.empty();
        }
    }

}
