package fr.brarivan.dsl.viewpoint.collab.common.internal;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the Equinox framework once per test JVM through Atomos, which installs and starts every
 * bundle of the class path, this bundle included.
 */
public final class EquinoxTestHost {

	private static Framework framework;

	private EquinoxTestHost() {
	}

	public static synchronized Framework start() throws BundleException {
		if (framework == null) {
			framework = Atomos.newAtomos().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, "target/equinox",
					Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
			framework.start();
		}
		return framework;
	}

	/**
	 * Opens a secure storage on a file under target/, once the host is started.
	 * 
	 * @param fresh
	 *            whether the file of an earlier run is deleted first
	 */
	public static ISecurePreferences openStorage(String name, boolean fresh) throws BundleException, IOException {
		start();
		final File file = new File("target/storage/" + name);
		if (fresh) {
			file.delete();
		}
		return SecurePreferencesFactory.open(file.toURI().toURL(), null);
	}
}
