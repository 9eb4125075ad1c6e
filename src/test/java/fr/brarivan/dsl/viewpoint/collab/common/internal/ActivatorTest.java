/*
 * Starts the shared Equinox host and checks that it has made this bundle active with its activator
 * set. Then checks that Activator.log reaches a platform log listener with the severity, bundle
 * name, message and exception it was given.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ActivatorTest {

	@Test
	public void theHostStartsTheBundleWhichLogsToThePlatformLog() throws Exception {
		// The host must start first, because getDefault returns null until the framework has
		// called the activator's start.
		EquinoxTestHost.start();
		final Bundle bundle = Activator.getDefault().getBundle();
		assertEquals("fr.brarivan.dsl.viewpoint.collab.common", bundle.getSymbolicName());
		assertEquals(Bundle.ACTIVE, bundle.getState());

		final List<IStatus> logged = new ArrayList<>();
		final ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		final Exception error = new IllegalStateException("boom");
		try {
			Activator.getDefault().log(IStatus.ERROR, "Something failed", error);
		} finally {
			// Removed in finally so that the listener does not stay on the platform log if log
			// throws.
			Platform.removeLogListener(listener);
		}
		assertEquals(1, logged.size());
		assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
		assertEquals("fr.brarivan.dsl.viewpoint.collab.common", logged.get(0).getPlugin());
		assertEquals("Something failed", logged.get(0).getMessage());
		assertSame(error, logged.get(0).getException());
	}
}
