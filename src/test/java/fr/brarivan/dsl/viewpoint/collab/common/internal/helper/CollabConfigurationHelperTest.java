/*
 * Checks that getProperty prefers a System property, then an environment variable, then the
 * default.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollabConfigurationHelperTest {

	@Test
	public void readsASystemPropertyElseAnEnvironmentVariableElseTheDefault() {
		final String key = CollabConfigHelperPropertiesOrEnvConstants.ADMIN_SERVER_HOSTNAME;
		// The key must be unset both ways when the test runs for the default to come back.
		assertEquals("none", CollabConfigurationHelper.getProperty(key, "none"));
		System.setProperty(key, "collab.example");
		try {
			assertEquals("collab.example", CollabConfigurationHelper.getProperty(key, "none"));
		} finally {
			System.clearProperty(key);
		}
		assertEquals(System.getenv("PATH"), CollabConfigurationHelper.getProperty("PATH", "none"));
	}
}
