package fr.brarivan.dsl.viewpoint.collab.common.internal;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of this bundle, started by the OSGi host. It gives the other classes access to the
 * platform log.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in, or null when the bundle is not started
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Logs a status of this bundle to the platform log.
	 * 
	 * @param severity
	 *            one of the {@link org.eclipse.core.runtime.IStatus} severities
	 * @param message
	 *            the message
	 * @param e
	 *            the exception, can be null
	 */
	public void log(int severity, String message, Exception e) {
		getLog().log(new Status(severity, getBundle().getSymbolicName(), message, e));
	}
}
