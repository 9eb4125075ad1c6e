package fr.brarivan.dsl.viewpoint.collab.common.user.protocol;

/**
 * The protocol defined for client - server communication through Net4j
 * 
 */

public interface ICollabProtocol {

	
}
