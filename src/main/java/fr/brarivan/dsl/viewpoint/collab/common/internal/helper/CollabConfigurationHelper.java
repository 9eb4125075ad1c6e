package fr.brarivan.dsl.viewpoint.collab.common.internal.helper;

/**
 * Reads the configuration from System properties or environment variables, with the keys of
 * {@link CollabConfigHelperPropertiesOrEnvConstants}.
 */
public final class CollabConfigurationHelper {

	private CollabConfigurationHelper() {
		// Pure "static only" class, prevent instantiation
	}

	/**
	 * @param key
	 *            the name of the System property or of the environment variable
	 * @param defaultValue
	 *            the value returned when neither is set
	 * @return the System property, else the environment variable, else the default value
	 */
	public static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		return value != null ? value : defaultValue;
	}
}
