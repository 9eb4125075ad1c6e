import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import fr.brarivan.dsl.viewpoint.collab.common.internal.security.HttpClientSecureStorageService;
import fr.brarivan.dsl.viewpoint.collab.common.internal.security.HttpCredentials;
import fr.brarivan.dsl.viewpoint.collab.common.internal.security.SecureStorageService;

/**
 * Hosts the bundle in Equinox and uses it as the collaboration server and its client would.
 * Arguments: the name of the user to create (default alice) and the HTTP port of the server (default
 * 8080).
 */
public class CollabCommonExample {

	public static void main(String[] args) throws Exception {
		final String userName = args.length > 0 ? args[0] : "alice";
		final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;

		// The host's part: Equinox, started through Atomos, starts every bundle of the class path.
		final Framework framework = Atomos.newAtomos().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				"target/example-equinox", Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		try {
			final File file = new File("target/example-storage");
			file.delete();
			final ISecurePreferences preferences = SecurePreferencesFactory.open(file.toURI().toURL(), null);

			// The server side
			final SecureStorageService server = new SecureStorageService(preferences, port);
			final char[] adminToken = server.generateInitialAdminToken().orElseThrow();
			System.out.println("Initial admin token: " + String.valueOf(adminToken));
			final char[] userToken = server.createNewUser(userName, false)
					.orElseThrow(() -> new IllegalArgumentException("The user " + userName + " exists already"));
			System.out.println("Users: " + server.getUsers());
			System.out.println("Token of " + userName + " valid: " + server.isValidCredentials(userName, userToken, false));
			System.out.println("Wrong token of " + userName + " valid: "
					+ server.isValidCredentials(userName, "wrong".toCharArray(), false));

			// The client side
			final HttpCredentials credentials = new HttpClientSecureStorageService(preferences)
					.loadCredentialsFromSecureStorage("localhost", port, null);
			System.out.println("Client credentials for localhost:" + port + ": login " + credentials.login()
					+ ", same token as the admin: " + Arrays.equals(adminToken, credentials.password()));
			server.close();
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
