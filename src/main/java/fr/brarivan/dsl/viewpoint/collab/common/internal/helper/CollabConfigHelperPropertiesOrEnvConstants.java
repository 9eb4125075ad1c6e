package fr.brarivan.dsl.viewpoint.collab.common.internal.helper;

/**
 * This class holds technical/convention constants that will be used by helper
 * methods to invoke properties when fetching elements of configuration. It
 * may come in that configuration through System properties or Environment Variables.
 * 
 */
public final class CollabConfigHelperPropertiesOrEnvConstants {

    private CollabConfigHelperPropertiesOrEnvConstants() {
        // Pure "static only" class, prevent instantiation
    }
    
    /**
     * These keys are for the net4j connection to the CDO repository. Each is read as a System
     * property or an environment variable.
     */
    public final static String CDO_USER_LOGIN = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.login"; //$NON-NLS-1$
    public final static String CDO_USER_PASSWORD = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.net4j.password"; //$NON-NLS-1$
    public final static String CDO_USER_REPONAME = "fr.brarivan.dsl.viewpoint.collab.tools.net4j.reponame"; //$NON-NLS-1$
    public final static String CDO_USER_HOSTNAME = "fr.brarivan.dsl.viewpoint.collab.tools.net4j.hostname"; //$NON-NLS-1$
    public final static String CDO_USER_PORT = "fr.brarivan.dsl.viewpoint.collab.tools.net4j.port"; //$NON-NLS-1$
    public final static String CDO_USER_CONNECTION_TYPE = "fr.brarivan.dsl.viewpoint.collab.tools.net4j.connectiontype"; //$NON-NLS-1$

    /**
     * These keys are for the administration server reached over HTTP. The "credentials" keys hold
     * the login and the password.
     */
    public final static String ADMIN_SERVER_LOGIN = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.http.login"; //$NON-NLS-1$
    public final static String ADMIN_SERVER_PASSWORD = "fr.brarivan.dsl.viewpoint.collab.credentials.tools.http.password"; //$NON-NLS-1$
    public final static String ADMIN_SERVER_HOSTNAME = "fr.brarivan.dsl.viewpoint.collab.tools.http.hostname"; //$NON-NLS-1$
    public final static String ADMIN_SERVER_PORT = "fr.brarivan.dsl.viewpoint.collab.tools.http.port"; //$NON-NLS-1$
    public final static String ADMIN_SERVER_USEHTTPS = "fr.brarivan.dsl.viewpoint.collab.tools.http.usehttps"; //$NON-NLS-1$
}
