package fr.brarivan.dsl.viewpoint.collab.common.internal.security;

/**
 * The HTTP credentials of a user, as stored by {@link HttpClientSecureStorageService}.
 */
public record HttpCredentials(String login, char[] password) {

}
