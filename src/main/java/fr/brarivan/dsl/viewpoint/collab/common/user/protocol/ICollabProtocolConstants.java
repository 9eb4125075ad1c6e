/*
 * Shared protocol names and short signal identifiers for the collab client-server exchange.
 */
package fr.brarivan.dsl.viewpoint.collab.common.user.protocol;

public interface ICollabProtocolConstants {

	String PROTOCOL_NAME = "COLLAB";
	
	String OIDC_PROTOCOL_NAME = "openidconnect";

	/**
	 * Signal identifiers are short values, here numbered consecutively from 201.
	 */
	short SIGNAL_ID_USERS_MANAGEMENT_IS_PASSWORD_TO_STORE = 201;

	short SIGNAL_ID_GET_OPENID_AUTHENTIFICATION_INFO = 202;
	
}
