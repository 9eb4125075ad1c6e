package fr.brarivan.dsl.viewpoint.collab.common.internal.jwt;

import fr.brarivan.dsl.viewpoint.collab.common.internal.Activator;
import fr.brarivan.dsl.viewpoint.collab.common.user.protocol.OpenIDAuthenticationInfo;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.MissingClaimException;

import java.util.Optional;

import org.eclipse.core.runtime.IStatus;

/**
 * This class applies the checks to the Authorization Code flow with PKCE, taking its settings from
 * oidcInfo. Both tokens are always required.
 */
public class AuthenticationCodeFlowClientJWTHelper extends AbstractJWTHelper {

    private OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE oidcInfo;
    private Optional<String> expectedNonce;

    /**
     * With no expected nonce, the nonce check is skipped.
     */
    public AuthenticationCodeFlowClientJWTHelper(OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE oidcInfo) {
        this(oidcInfo, Optional.empty());
    }

    public AuthenticationCodeFlowClientJWTHelper(OpenIDAuthenticationInfo.AuthenticationCodeFlowWithPKCE oidcInfo, Optional<String> expectedNonce) {
        this.expectedNonce = expectedNonce;
        this.oidcInfo = oidcInfo;
    }

    @Override
    protected boolean isIdTokenMandatory() {
        // In compliance with OpenID Spec, Authorization Code Flow *MUST* have an Id Token
        // (even if not mandatory for successful validation of the Flow)
        return true;
    }

    @Override
    protected void checkNonce(Header header, Claims payload) {
        // A nonce is checked only when one was expected. The claim must then be present, be a
        // String and match in constant time.
        if (this.expectedNonce.isPresent()) {
            if (!payload.containsKey(NONCE_CLAIM)) {
                throw new MissingClaimException(header, payload, NONCE_CLAIM, null, "No \"" + NONCE_CLAIM  + "\" claim in IdToken");
            }
            
            Object nonceClaim;
            if (!((nonceClaim = payload.get(NONCE_CLAIM)) instanceof String) 
                    || !secureEquals(this.expectedNonce.get(), (String)nonceClaim)) {
                throw new IncorrectClaimException(header, payload, NONCE_CLAIM, payload.get(NONCE_CLAIM), "Invalid value for \"" + NONCE_CLAIM  + "\" claim  in IdToken");  
            }
        }
    }

    /**
     * The Access Token is always required for this flow.
     *
     * @return true
     */
    @Override
    protected boolean isAccessTokenMandatory() {
        return true;
    }

    // The Access Token is only validated as a JWT when user information is read from it
    @Override
    protected boolean needsAccessTokenJWTValidation() {
        // With the "id_token" payload, the access token is neither parsed nor used to fetch user
        // info. It must still be present, and at_hash is still checked against it.
        return "access_token".equals(getUserInfoPayload());
    }

    // User information is fetched only when it is to be read from the /userInfo endpoint
    @Override
    protected boolean shouldFetchUserInfo() {
        return "userInfoEndpoint".equals(getUserInfoPayload());
    }

    @Override
    protected String getResponseType() {
        return this.oidcInfo.responseType();
    }

    @Override
    protected String getIssuerURI() {
        return this.oidcInfo.issuer();
    }

    @Override
    protected String getClientID() {
        return this.oidcInfo.clientID();
    }

    @Override
    protected String getJwksURI() {
        return this.oidcInfo.jwksUri();
    }

    @Override
    protected String getUserInfoEndPointURI() {
        return this.oidcInfo.userInfoEndpoint();
    }

    @Override
    protected String getUserInfoMatchClaim() {
        return this.oidcInfo.userInfoMatchClaim();
    }

    @Override
    protected String getUserInfoPayload() {
        return this.oidcInfo.userInfoPayload();
    }

    // No audience is required on the Access Token
    @Override
    protected String getAccessTokenAudience() {
        return null;
    }

    @Override
    protected String getAcrValues() {
        return this.oidcInfo.acrValues();
    }
    
    @Override
    protected void logError(final String msg, final Exception e) {
        // Errors go to the plug-in log at ERROR level.
        Activator.getDefault().log(IStatus.ERROR, msg, e);
    }
}
