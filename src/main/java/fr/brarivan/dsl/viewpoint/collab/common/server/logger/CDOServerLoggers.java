package fr.brarivan.dsl.viewpoint.collab.common.server.logger;

/**
 * Holds logger names under ROOT, so a level set on ROOT reaches every child name. These are
 * compile-time constants that callers inline, so changing a value requires recompiling the classes
 * that use it.
 */
public final class CDOServerLoggers {

	/**
	 * Root of the built-in loggers hierarchy.
	 */
	public static final String ROOT = "fr.brarivan.dsl.viewpoint.collab.server";

	/**
	 * Server operations.
	 */
	public static final String SERVER_OPERATIONS = ROOT + ".operation.app";

	/**
	 * Administration operations on other resources.
	 */
	public static final String REST_ADMIN_OTHER_OPERATIONS = ROOT + ".operation.rest.admin.others";

	/**
	 * Repository operations.
	 */
	public static final String REPOSITORY_OPERATIONS = ROOT + ".operation.rest.admin.repo";

	/**
	 * User operations.
	 */
	public static final String USER_OPERATIONS = ROOT + ".operation.rest.admin.user";

	/**
	 * Net4j security.
	 */
	public static final String SECURITY_NET4J = ROOT + ".security.net4j";

	/**
	 * Rest admin security.
	 */
	public static final String SECURITY_REST_ADMIN = ROOT + ".security.rest.admin";

	/**
	 * Session.
	 */
	public static final String SESSION = ROOT + ".net4j.session";

	/**
	 * Commit.
	 */
	public static final String COMMIT = ROOT + ".net4j.commit";

	private CDOServerLoggers() {
		// prevent instantiation
	}

}
