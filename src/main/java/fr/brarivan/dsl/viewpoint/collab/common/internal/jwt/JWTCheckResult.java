/*
 * Holds the outcome of a token check: the user name read from the tokens, whether access is
 * granted, an error message and an HTTP status code. The two-argument constructor records a
 * success with status 200, and the three-argument one records a failure with access always denied.
 */
package fr.brarivan.dsl.viewpoint.collab.common.internal.jwt;

public class JWTCheckResult {
    public final static int SC_INTERNAL_SERVER_ERROR = 500;
    public final static int SC_FORBIDDEN = 403;
    public final static int SC_OK = 200;
    private boolean accessGranted;
    private String userInfoClaim = "name";
    /**
     * Stays empty on success, because only the failure constructor sets it.
     */
    private String errorMessage = "";
    private int status = SC_INTERNAL_SERVER_ERROR;

    public JWTCheckResult(String userInfoClaim, boolean accessGranted) {
        this.accessGranted = accessGranted;
        this.userInfoClaim = userInfoClaim;

        this.status = JWTCheckResult.SC_OK;
    }

    public JWTCheckResult(String userInfoClaim, String errorMessage, int errorStatus) {
        this.accessGranted = false;
        this.userInfoClaim = userInfoClaim;
        this.errorMessage = errorMessage;
        this.status = errorStatus;
    }

    public boolean isAccessGranted() {
        return accessGranted;
    }

    public String getUserInfoClaim() {
        return this.userInfoClaim;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getStatus() {
        return this.status;
    }
}
