package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

import fr.brarivan.dsl.viewpoint.collab.common.internal.Activator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.equinox.internal.security.storage.SecurePreferencesMapper;
import org.eclipse.equinox.internal.security.storage.SecurePreferencesWrapper;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Class which manage secure storage to store Collab passwords.
 */
@SuppressWarnings("restriction")
public class SecureStorageService {

	/**
	 * Same host name that HttpClientSecureStorageService uses for its localhost fallback lookup.
	 */
	public static final String DEFAULT_SERVER_HOST_NAME_FROM_CLIENT_APPLICATION = "localhost";

	/**
	 * Token id created with every user. revokeToken refuses to remove it; it can only be replaced
	 * through generateToken.
	 */
	public static final String DEFAULT_TOKEN_ID = "default";

	public static final String DEFAULT_USER_ADMIN = "admin";

	private static final String ADMIN_ATT = "isAdmin";

	private static final String USER_TOKENS_NODE = "userTokens";

	private ISecurePreferences preferences;

	/**
	 * Port used to store the initial admin credentials on the client side. The default constructor
	 * passes -1, so that node is named localhost:-1.
	 */
	private int httpPort;

	public SecureStorageService() {
		this(null, -1);
	}

	public SecureStorageService(ISecurePreferences preferences, int httpPort) {
		if (preferences != null) {
			this.preferences = preferences;
		} else {
			this.preferences = SecurePreferencesFactory.getDefault();
		}
		this.httpPort = httpPort;
	}

	/**
	 * Load user credentials from secure storage.
	 * 
	 * @return a List of authentication information with user identifiers, if they are administrator
	 *         and their tokens.
	 * @throws StorageException
	 */
	public List<SecureStorageAdminAuthenticationInfo> loadCredentialsFromSecureStorage() throws StorageException {

		// Every child of the server admin node is treated as a user. An uninitialised store yields
		// an empty list, and its root is not created, since node() would create it.
		List<SecureStorageAdminAuthenticationInfo> authenticationInfos = new ArrayList<>();
		if (!isHttpServerCredentialsInitialized()) {
			return authenticationInfos;
		}

		String securePreferencesNodeName = getHttpServerCredentialsPreferenceNodeName();

		ISecurePreferences node = preferences.node(securePreferencesNodeName);
		for (final String userNodeName : node.childrenNames()) {
			getAuthenticationInfoFromUserNode(node.node(userNodeName)).ifPresent(authenticationInfos::add);
		}
		return authenticationInfos;
	}

	/**
	 * Close the preferences.
	 */
	public void close() {
		// The cast throws ClassCastException if preferences is not a SecurePreferencesWrapper.
		SecurePreferencesMapper.close(((SecurePreferencesWrapper) preferences).getContainer().getRootData());
		SecurePreferencesMapper.clearDefault();
	}

	private Optional<SecureStorageAdminAuthenticationInfo> getAuthenticationInfoFromUserNode(
			ISecurePreferences userNode) throws StorageException {

		final String userId = userNode.name();

		if (userId == null) {
			return Optional.empty();
		}

		final boolean isAdmin = userNode.getBoolean(ADMIN_ATT, false);
		final ISecurePreferences tokensNode = userNode.node(USER_TOKENS_NODE);
		final Map<String, char[]> tokensMap = getTokenFromNode(userNode, tokensNode);

		return Optional.of(new SecureStorageAdminAuthenticationInfo(userId, isAdmin, tokensMap));

	}

	private Map<String, char[]> getTokenFromNode(ISecurePreferences userNode, ISecurePreferences tokensNode)
			throws StorageException {
		// The map values are the hashed strings written by addOrReplaceToken, not plain tokens.
		// Keys with a null value are skipped.
		final Map<String, char[]> tokensMap = new HashMap<>();
		for (String tokenId : tokensNode.keys()) {
			final String tokenValue = tokensNode.get(tokenId, null);
			if (tokenValue != null) {
				tokensMap.put(tokenId, tokenValue.toCharArray());
			}
		}
		return tokensMap;
	}

	/**
	 * Create the root node to the secure store preferences.
	 * 
	 * @return true if the root node was created.
	 */
	public boolean createRootNode() {
		// getRootNode creates the node and the flush persists it. Returns false when the root
		// already exists or the flush fails.
		if (!isHttpServerCredentialsInitialized()) {
			ISecurePreferences rootNode = getRootNode();

			try {
				preferences.flush();
				return true;
			} catch (final IOException e) {
				Activator.getDefault().getLog().error(
						"Impossible to save secure preference after creation of the root node " + rootNode.name(), e);
			}
		}
		return false;
	}

	/**
	 * Generates the initial admin token.
	 * 
	 * @return an Optional of an array of Character representing the admin token if it was generated,
	 *         an empty optional otherwise (i.e. the server credentials are already initialized).
	 * @throws StorageException
	 * @throws IOException
	 */
	public Optional<char[]> generateInitialAdminToken() throws StorageException, IOException {
		// Runs only while the root node is absent. If createRootNode was called first, this
		// returns empty and no admin is created.
		if (!isHttpServerCredentialsInitialized()) {
			final ISecurePreferences rootNode = getRootNode();

			final Optional<char[]> passwordOpt = createUser(DEFAULT_USER_ADMIN, rootNode, true);
			// The plain token is also stored on the client side under localhost:httpPort, so
			// HttpClientSecureStorageService on the same storage can load it.
			if (passwordOpt.isPresent()) {
				// A valid token has been generated for the client application
				new HttpClientSecureStorageService(preferences).setCredentialsIntoSecureStorage(
						DEFAULT_SERVER_HOST_NAME_FROM_CLIENT_APPLICATION, httpPort, DEFAULT_USER_ADMIN,
						passwordOpt.get());
			}
			return passwordOpt;
		}

		return Optional.empty();
	}

	private Optional<char[]> createUser(String userID, ISecurePreferences rootNode, boolean isAdmin)
			throws StorageException, IOException {
		// Whitespace is trimmed for the node name, so " bob " is stored as "bob". getUserNode and
		// deleteUser and getTokens trim the id the same way.
		final String userNodeID = userID.trim();
		// An existing user is left untouched and empty is returned.
		if (!rootNode.nodeExists(userNodeID)) {
			final ISecurePreferences userNode = rootNode.node(userNodeID);
			userNode.putBoolean(ADMIN_ATT, isAdmin, false);

			final Optional<char[]> optionalToken = addOrReplaceToken(userNode, DEFAULT_TOKEN_ID);
			if (!optionalToken.isEmpty()) {
				rootNode.flush();
				return optionalToken;
			} else {
				// Remove the node
				userNode.removeNode();
			}
		}
		return Optional.empty();
	}

	private Optional<char[]> addOrReplaceToken(final ISecurePreferences userNode, String tokenId)
			throws StorageException, IOException {
		final ISecurePreferences tokensNode = userNode.node(USER_TOKENS_NODE);
		// Only the hash is stored, so the plain token is available only in this return value. An
		// existing tokenId is overwritten, replacing the old token.
		final char[] token = BCryptService.generateRandomToken();
		final String encryptedToken = BCryptService.hash(token);
		tokensNode.put(tokenId, encryptedToken, false);
		userNode.flush();
		return Optional.of(token);
	}

	/**
	 * Validates the given credentials.
	 * 
	 * @param user
	 * @param token
	 * @param requireAdmin
	 *            indicating if the user is expected to have the administrator role.
	 * @return true if the given credentials match the stored password.
	 */
	public boolean isValidCredentials(String user, char[] token, boolean requireAdmin) {
		if (isHttpServerCredentialsInitialized()) {
			try {
				List<SecureStorageAdminAuthenticationInfo> secureStorage = loadCredentialsFromSecureStorage();
				for (SecureStorageAdminAuthenticationInfo authenticationInfo : secureStorage) {
					// Stops at the first user with a matching id. An unknown user gives false, and
					// a null user throws NullPointerException.
					if (user.equals(authenticationInfo.getUserID())) {
						return checkUserCredentials(token, requireAdmin, authenticationInfo);
					}
				}
			} catch (StorageException | NoSuchAlgorithmException e) {
				Activator.getDefault().getLog().error("Impossible to verify credentials", e);
			}
		}
		return false;
	}

	private boolean checkUserCredentials(char[] token, boolean requireAdmin,
			SecureStorageAdminAuthenticationInfo authenticationInfo) throws NoSuchAlgorithmException {
		boolean checkPasswordValidity = false;
		// The admin role is checked before any hash. A non-admin fails here even with a valid
		// token.
		if (requireAdmin && !authenticationInfo.isAdmin()) {
			// if the credentials should be an admin but the given ID do not have admin role, the
			// given credentials are invalid
		} else {
			// Succeeds if any of the user's tokens verifies against the given one.
			checkPasswordValidity = authenticationInfo.getTokens().values().stream()
					.filter(encryptedToken -> BCryptService.verify(new String(encryptedToken), token)).findFirst()
					.isPresent();
		}
		return checkPasswordValidity;
	}

	/**
	 * Revoke user token.
	 * 
	 * @param userId
	 *            of the user
	 * @param tokenId
	 *            the token to revoke
	 * @return true if the token has been revoked
	 */
	public boolean revokeToken(String userId, String tokenId) {
		if (!DEFAULT_TOKEN_ID.equals(tokenId)) {
			final ISecurePreferences userNode = getUserNode(userId);
			if (userNode != null) {
				final ISecurePreferences tokensNode = userNode.node(USER_TOKENS_NODE);
				try {
					if (tokensNode.get(tokenId, null) != null) {
						tokensNode.remove(tokenId);
						tokensNode.flush();
						return true;
					} else {
						return false;
					}
				} catch (final StorageException | IOException e) {
					Activator.getDefault().getLog().error("Impossible to revoke the token " + tokenId, e);
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the store is uninitialised or the user does not exist.
	 */
	private ISecurePreferences getUserNode(String userId) {
		if (isHttpServerCredentialsInitialized()) {
			final ISecurePreferences rootNode = getRootNode();
			final String userNodeID = userId.trim();
			if (rootNode.nodeExists(userNodeID)) {
				return rootNode.node(userNodeID);
			}
		}
		return null;
	}

	private ISecurePreferences getRootNode() {
		return preferences.node(getHttpServerCredentialsPreferenceNodeName());
	}

	/**
	 * Adds a new User.
	 * 
	 * @param userName
	 * @param isAdmin
	 *            Whether the user must have the admin role
	 * @return an Optional with the password of the newly created user, an empty Optional if a
	 *         problem occurred.
	 */
	public Optional<char[]> createNewUser(String userName, boolean isAdmin) {
		// Requires an initialised root. Unlike generateInitialAdminToken, this method never
		// creates it.
		if (isHttpServerCredentialsInitialized()) {
			final ISecurePreferences rootNode = getRootNode();
			try {
				return createUser(userName, rootNode, isAdmin);
			} catch (StorageException | IOException e) {
				Activator.getDefault().getLog().error("Impossible to create the user " + userName, e);
			}
		}
		return Optional.empty();
	}

	private String getHttpServerCredentialsPreferenceNodeName() {
		return SecureStorageKeys.SERVER_REST_ADMIN;
	}

	/**
	 * Check if a root node has already been set as preference.
	 * 
	 * @return true if a root node has already been set as preference
	 */
	public boolean isHttpServerCredentialsInitialized() {
		return preferences.nodeExists(getHttpServerCredentialsPreferenceNodeName());
	}

	/**
	 * Clear the secure storage server credentials.
	 */
	public void clearSecureStorageCredentials() throws IOException {
		// Removes the whole server user tree, then the client localhost fallbacks, including the
		// admin credentials stored by generateInitialAdminToken.
		if (isHttpServerCredentialsInitialized()) {
			final ISecurePreferences node = getRootNode();
			node.removeNode();
			preferences.flush();

			new HttpClientSecureStorageService(preferences).clearSecureStorageCredentialsFallbacks();
		}
	}

	/**
	 * Delete a user from the secure storage.
	 * 
	 * @param userId
	 * @return true if the user could be deleted.
	 */
	public boolean deleteUser(String userId) throws IOException {
		if (isHttpServerCredentialsInitialized()) {
			final ISecurePreferences rootNode = getRootNode();
			final String userNodeID = userId.trim();
			if (rootNode.nodeExists(userNodeID)) {
				final ISecurePreferences userNode = rootNode.node(userNodeID);
				// removeNode alone only changes memory; the flush on rootNode persists the
				// deletion.
				userNode.removeNode();
				rootNode.flush();
				return true;
			}
		}
		return false;
	}

	/**
	 * Generates a new Token.
	 * 
	 * @param userId
	 * @param tokenId
	 * @return an Optional with the token specified by the given user identifier.
	 */
	public Optional<char[]> generateToken(String userId, String tokenId) {
		final ISecurePreferences userNode = getUserNode(userId);
		if (userNode != null) {
			try {
				return addOrReplaceToken(userNode, tokenId);
			} catch (StorageException | IOException e) {
				Activator.getDefault().getLog().error(
						MessageFormat.format("Impossible to create or replace the token \"{0}\"", tokenId), e);
			}
		}
		return Optional.empty();
	}

	/**
	 * @return the list of User's identifiers.
	 */
	public List<String> getUsers() {
		final List<String> users = new ArrayList<>();
		if (isHttpServerCredentialsInitialized()) {
			final ISecurePreferences rootNode = getRootNode();
			for (String childName : rootNode.childrenNames()) {
				users.add(childName);
			}
		}
		return users;
	}

	/**
	 * @return the list of tokens' identifiers for the given user.
	 */
	public List<String> getTokens(String userId) {
		// An unknown user gives an empty list. Only token ids are returned, never token values.
		final List<String> tokens = new ArrayList<>();
		try {
			final List<SecureStorageAdminAuthenticationInfo> secureStorage = loadCredentialsFromSecureStorage();
			for (SecureStorageAdminAuthenticationInfo authenticationInfo : secureStorage) {
				if (userId.trim().equals(authenticationInfo.getUserID())) {
					tokens.addAll(authenticationInfo.getTokens().keySet());
				}
			}
		} catch (StorageException e) {
			Activator.getDefault().getLog()
					.error(MessageFormat.format("Impossible to retrieve tokens list for \"{0}\"", userId), e);
		}
		return tokens;
	}

}
