package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import fr.brarivan.dsl.viewpoint.collab.common.internal.Activator;
import fr.brarivan.dsl.viewpoint.collab.common.internal.helper.CollabConfigurationHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.equinox.internal.security.storage.SecurePreferencesMapper;
import org.eclipse.equinox.internal.security.storage.SecurePreferencesWrapper;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Class which manage secure storage to store user HTTP credentials.
 */
public class HttpClientSecureStorageService {

	private static final String PWD_ATT = "password";

	private static final String LOGIN_ATT = "login";

	private static final String SEPARATOR = ":";

	private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";

	private static final String ENCRYPTION_KEY_ALGORITHM = "AES";

	private static final String PBKDF_ALGORITHM = "PBKDF2WithHmacSHA256";

	/**
	 * Password for the PBKDF2 key derivation in getCipherKey when the setting
	 * {@link #ENCRYPTION_PASSWORD_SETTING} is not set. Changing the password changes the derived
	 * key, so passwords already stored could no longer be decrypted.
	 */
	private static final char[] DEFAULT_ENCRYPTION_PASSWORD = new char[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_',
			'K', 'E', 'Y' };

	private static final String ENCRYPTION_PASSWORD_SETTING = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.http.encryption.password";

	private ISecurePreferences preferences;

	public HttpClientSecureStorageService() {
		this.preferences = SecurePreferencesFactory.getDefault();
	}

	/**
	 * A null argument falls back to the default secure preferences, the same as the no-argument
	 * constructor.
	 */
	public HttpClientSecureStorageService(ISecurePreferences preferences) {
		if (preferences != null) {
			this.preferences = preferences;
		} else {
			this.preferences = SecurePreferencesFactory.getDefault();
		}
	}

	/**
	 * Close the preferences.
	 */
	public void close() {
		// The cast throws ClassCastException if preferences is an ISecurePreferences
		// implementation other than SecurePreferencesWrapper.
		SecurePreferencesMapper.close(((SecurePreferencesWrapper) preferences).getContainer().getRootData());
		SecurePreferencesMapper.clearDefault();
	}

	/**
	 * Load user HTTP credentials from secure storage.
	 * 
	 * @param httpHostName
	 *            of the server
	 * @param httpPort
	 *            of the server
	 * @param httpLogin
	 *            of the user to check, if not empty
	 * @return the credentials or null
	 */
	public HttpCredentials loadCredentialsFromSecureStorage(String httpHostName, int httpPort, String httpLogin) {

		// node() creates the node when it does not exist yet.
		final ISecurePreferences credentialsNode = preferences.node(getToolsCredentialsSecureStorageKey());
		if (credentialsNode != null) {

			// An exact host:port match comes first. Otherwise the first child named localhost:<any
			// port> is used. For example, credentials stored under localhost:8080 are returned
			// when server:9090 is requested.
			Optional<ISecurePreferences> serverNode = getNode(httpHostName, httpPort, credentialsNode);
			if (!serverNode.isPresent()) {
				// Try to fall back on credentials stored with localhost as host name
				final Optional<ISecurePreferences> fallbackNode = getNode("localhost", -1, credentialsNode);
				if (fallbackNode.isPresent()) {
					Activator.getDefault().getLog().info("Falling back on secure storage node "
							+ fallbackNode.get().name() + " to load http credentials.");
					serverNode = fallbackNode;
				}
			}
			if (serverNode.isPresent()) {
				try {
					final String userAttr = serverNode.get().get(LOGIN_ATT, null);
					// A stored login is required. A null or empty httpLogin accepts whatever login
					// is stored; a non-empty one must match it exactly.
					boolean validUser = userAttr != null;
					if (httpLogin != null && !httpLogin.isEmpty()) {
						validUser = validUser && httpLogin.equals(userAttr);
					}

					if (validUser) {
						final String tokenAttr = serverNode.get().get(PWD_ATT, null);
						// If decryption fails the result is empty, and the method falls through to
						// the error log and the null return.
						final Optional<String> decryptedToken = decrypt(tokenAttr);
						if (decryptedToken.isPresent()) {
							return new HttpCredentials(userAttr, decryptedToken.get().toCharArray());
						}
					}
				} catch (final StorageException e) {
					Activator.getDefault().getLog().error(
							"Impossible to retrieve the user credentials from the secure storage for the server: "
									+ httpHostName + SEPARATOR + httpPort,
							e);
				}
			}
		}

		// The credential could not be retrieved
		Activator.getDefault().getLog()
				.error("Impossible to retrieve the user credentials from the secure storage for the server: "
						+ httpHostName + SEPARATOR + httpPort);
		// Reached on every failure path: no node, login mismatch, failed decryption, or
		// StorageException. In the StorageException case the error is logged twice.
		return null;
	}

	@SuppressWarnings("restriction")
	private Optional<ISecurePreferences> getNode(String httpHostName, int httpPort,
			final ISecurePreferences credentialsNode) {
		// A port of -1 matches any child whose name starts with the host followed by ':'. Any
		// other port requires the exact name host:port. When several names match, childrenNames
		// order decides which one is used.
		return Arrays.asList(credentialsNode.childrenNames()).stream()
				.filter(
						name -> (httpPort == -1) ? name.startsWith(httpHostName + SEPARATOR)
								: name.equals(httpHostName + SEPARATOR + httpPort))
				.findFirst().map(name -> credentialsNode.node(name));
	}

	/**
	 * Stores user HTTP credentials into secure storage.
	 * 
	 * @param httpHostName
	 *            of the server
	 * @param httpPort
	 *            of the server
	 * @param httpLogin
	 *            of the user
	 * @param password
	 *            of the user
	 * @return true if the credentials have been stored
	 */
	public boolean setCredentialsIntoSecureStorage(String httpHostName, int httpPort, String httpLogin, char[] password)
			throws StorageException, IOException {

		final ISecurePreferences credentialsNode = preferences.node(getToolsCredentialsSecureStorageKey());
		// The node name has the form host:port, for example server:8080. getNode and the clear
		// methods rebuild names in the same format.
		final ISecurePreferences serverNode = credentialsNode.node(httpHostName + SEPARATOR + httpPort);
		final Optional<String> encryptedPassword = encrypt(String.valueOf(password));
		if (encryptedPassword.isPresent()) {
			// The last argument false stores the value without secure storage's own encryption.
			// The password has already been encrypted by this class.
			serverNode.put(LOGIN_ATT, httpLogin, false);
			serverNode.put(PWD_ATT, encryptedPassword.get(), false);
			// Nothing is persisted until flush. An IOException propagates after the values were
			// already put in memory.
			credentialsNode.flush();
			return true;
		}
		// Returned when key derivation or encryption failed. Nothing is written in that case.
		return false;
	}

	/**
	 * Check if the HTTP credentials have already been set.
	 * 
	 * @param httpHostName
	 *            of the server
	 * @param httpPort
	 *            of the server
	 * @return true if the HTTP credentials have already been set
	 */
	public boolean isHttpToolsCredentialsInitialized(String httpHostName, int httpPort) {
		boolean nodeExists = false;
		if (preferences.nodeExists(getToolsCredentialsSecureStorageKey())) {
			final ISecurePreferences credentialsNode = preferences.node(getToolsCredentialsSecureStorageKey());
			final String serverNodeName = httpHostName + SEPARATOR + httpPort;
			// Only the exact host:port is checked here. Unlike loading, there is no localhost
			// fallback.
			nodeExists = credentialsNode.nodeExists(serverNodeName);
		}
		return nodeExists;
	}

	/**
	 * Clear the secure storage tools credentials for specific server.
	 * 
	 * @param httpHostName
	 *            of the server
	 * @param httpPort
	 *            of the server
	 * @return true if credentials have been cleared
	 */
	public boolean clearCredentialsIntoSecureStorage(String httpHostName, int httpPort) {
		if (preferences.nodeExists(getToolsCredentialsSecureStorageKey())) {
			final ISecurePreferences credentialsNode = preferences.node(getToolsCredentialsSecureStorageKey());
			final String serverNodeName = httpHostName + SEPARATOR + httpPort;
			if (credentialsNode.nodeExists(serverNodeName)) {
				// removeNode only changes the in-memory tree; the flush persists it. If the flush
				// fails, the node is already gone in memory but false is returned.
				credentialsNode.node(serverNodeName).removeNode();
				try {
					preferences.flush();
				} catch (IOException e) {
					Activator.getDefault().getLog().error("Impossible to clear the credentials.", e);
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Clear the secure storage tools credentials stored as fallbacks for localhost.
	 * 
	 * @return true if credentials have been cleared
	 */
	@SuppressWarnings("restriction")
	public boolean clearSecureStorageCredentialsFallbacks() {
		if (preferences.nodeExists(getToolsCredentialsSecureStorageKey())) {
			boolean done = false;
			final ISecurePreferences credentialsNode = preferences.node(getToolsCredentialsSecureStorageKey());
			// Removes every localhost:<port> node whatever its port, because loading uses any of
			// them as a fallback for other hosts.
			final Collection<ISecurePreferences> localhostNodes = Arrays.asList(credentialsNode.childrenNames())
					.stream().filter(name -> name.startsWith("localhost" + SEPARATOR))
					.map(name -> credentialsNode.node(name)).toList();
			for (ISecurePreferences localhostNode : localhostNodes) {
				localhostNode.removeNode();
				done = true;
			}
			// An empty credentials root is removed too, so later nodeExists checks on the key
			// return false.
			if (credentialsNode.childrenNames().length == 0) {
				credentialsNode.removeNode();
				done = true;
			}
			// A flush failure is only logged. done still reports the in-memory removal.
			try {
				preferences.flush();
			} catch (IOException e) {
				Activator.getDefault().getLog().error("Impossible to clear the credential fallbacks.", e);
			}
			return done;
		}
		return false;
	}

	private String getToolsCredentialsSecureStorageKey() {
		return SecureStorageKeys.HTTP_CREDENTIALS;
	}

	/**
	 * Encrypt a character sequence and return the encrypted result in a base 64 String.
	 * 
	 * @param input
	 *            The char sequence to encrypt.
	 * @return An Optional of String which is the encrypted input in a base 64 format, or an empty
	 *         Optional if the encryption goes wrong.
	 */
	private Optional<String> encrypt(String input) {
		final Optional<SecretKey> key = getCipherKey();
		if (key.isPresent()) {
			try {
				final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key.get());

				// Prepends the first 16 characters of a random UUID, so the same password encrypts
				// differently each time. These characters are ASCII, one byte each, and decrypt
				// strips exactly 16 characters.
				final String salt = UUID.randomUUID().toString().substring(0, 16);
				final byte[] cipherText = cipher.doFinal((salt + input).getBytes(StandardCharsets.UTF_8));
				final String encodedString = Base64.getEncoder().encodeToString(cipherText);
				return Optional.of(encodedString);
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
					| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
				// The exception itself is not logged. Callers only see an empty Optional.
				Activator.getDefault().getLog().error("Password encryption error.");
			}
		}
		return Optional.empty();
	}

	/**
	 * Decrypt a Base64 encoded String.
	 * 
	 * @param cipherText
	 *            the Base64 encoded String to decrypt.
	 * @return an Optional of String which is the decrypted input, or an empty Optional if the
	 *         decryption goes wrong.
	 */
	private Optional<String> decrypt(String cipherText) {
		final Optional<SecretKey> key = getCipherKey();
		if (key.isPresent()) {
			try {
				Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key.get());

				// A null or non-Base64 cipherText makes the decoder throw an unchecked exception,
				// which is not caught here.
				byte[] plainText = cipher.doFinal(Base64.getDecoder().decode(cipherText));
				// Drops the 16-character prefix added by encrypt. A shorter plaintext would throw
				// StringIndexOutOfBoundsException.
				return Optional.of(new String(plainText, StandardCharsets.UTF_8).substring(16));
			} catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
					| NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
				Activator.getDefault().getLog().error("Password decryption error.");
			}
		}
		return Optional.empty();

	}

	private Cipher getCipher(int opmode, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException {
		// Encrypt and decrypt must use the same IV. generateInitializationVector returns the same
		// bytes on every call, which is why no IV is stored next to the ciphertext.
		final IvParameterSpec ivParameterSpec = generateInitializationVector();
		Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		cipher.init(opmode, key, ivParameterSpec);
		return cipher;
	}

	private IvParameterSpec generateInitializationVector() {
		// ASCII-encoded 16-byte initialization vector
		final byte[] iv = "RU!^Mg29r45GJ5t!".getBytes(StandardCharsets.UTF_8);
		return new IvParameterSpec(iv);
	}

	/**
	 * Derives a 256-bit AES key with PBKDF2, 1000 iterations and a fixed salt. The key is
	 * recomputed on every call and is identical each time. Changing the password, salt, iteration
	 * count or length makes existing entries unreadable.
	 */
	private Optional<SecretKey> getCipherKey() {
		Optional<SecretKey> secret = Optional.empty();
		try {

			final SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF_ALGORITHM);
			final String password = CollabConfigurationHelper.getProperty(ENCRYPTION_PASSWORD_SETTING, null);
			final KeySpec spec = new PBEKeySpec(password != null ? password.toCharArray() : DEFAULT_ENCRYPTION_PASSWORD,
					"277a94da".getBytes(StandardCharsets.UTF_8) /* Extra salt */, 1000, 256);
			secret = Optional
					.of(new SecretKeySpec(factory.generateSecret(spec).getEncoded(), ENCRYPTION_KEY_ALGORITHM));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// On failure the Optional stays empty, so encrypt and decrypt return empty as well.
			Activator.getDefault().getLog().error("Password encryption/decryption initialization error.");
		}
		return secret;
	}
}
