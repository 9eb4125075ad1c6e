package fr.brarivan.dsl.viewpoint.collab.common.internal.jwt;

import com.google.gson.Gson;

import fr.brarivan.dsl.viewpoint.collab.common.internal.http.helper.HttpRequestHelper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.JwtParserBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Jwk;
import io.jsonwebtoken.security.Jwks;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.util.StringUtil;

/**
 * This class validates OpenID Connect answers: the ID token, the access token and the user info.
 * Subclasses supply the endpoints, the expected values and the flow policy through the methods
 * below.
 */
public abstract class AbstractJWTHelper {
    protected final static String NONCE_CLAIM = "nonce";
    protected final static String DEFAULT_USERINFO = "Unknown User";
    protected final static String AT_HASH_CLAIM = "at_hash";

    // Other claims that might be checked to verify ID Tokens
    private final static String APPID_CLAIM = "appid";
    private final static String AZP_CLAIM   = "azp";

    // Key id in the JWS header, used to look up the signing key in the JWKS
    private final static String KID_CLAIM = "kid";

    private final static String ACR_CLAIM = "acr";

    private final static String COULD_NOT_VERIFY_OPEN_ID_CONNECT_AUTHENTICATION_REQUEST_ANSWER = "Could not verify OpenID Connect authentication request answer.";
    private final static String MISSING_REQUIRED_ACCESS_TOKEN_FOR_THIS_FLOW = "Access Token is missing but required for this flow.";
    private final static String MISSING_REQUIRED_ID_TOKEN = "ID Token is missing but required for this flow.";

    // Lazily fetched, then cached
    private Map<String, ? extends Key> jwksKeyMap;

    /**
     * The ID token is parsed first so that its at_hash can be checked against the access token. A
     * missing token fails only when its flow makes it mandatory.
     */
    public JWTCheckResult check(Optional<String> rawIdToken, Optional<String> rawAccessToken) {
        Jwt<? extends Header, Claims> idTokenJWT = null;
        Jwt<? extends Header, Claims> accessTokenJWT = null;
        String userInfoEndpointResponse = null;
        String userInfo = DEFAULT_USERINFO;

        try {
            if (!rawIdToken.isPresent()) {
                if (isIdTokenMandatory()) {
                    throw new IllegalArgumentException(MISSING_REQUIRED_ID_TOKEN);
                }
            } else {
                // Throws on failure
                idTokenJWT = validateAndParseIdToken(rawIdToken.get());
            }

            if (!rawAccessToken.isPresent()) {
                if (isAccessTokenMandatory()) {
                    throw new IllegalArgumentException(MISSING_REQUIRED_ACCESS_TOKEN_FOR_THIS_FLOW);
                }
            } else {
                // at_hash is checked only when an ID token was parsed, and it is checked before
                // the access token's own validation.
                if (idTokenJWT != null) {
                    validateAtHash(rawAccessToken.get(), idTokenJWT);
                }
                // Throws on failure
                accessTokenJWT = validateAndParseAccessToken(rawAccessToken.get());
            }

            // The user info endpoint can only be called with an access token.
            if (rawAccessToken.isPresent() && shouldFetchUserInfo()) {
                userInfoEndpointResponse = callUserInfoEndpoint(rawAccessToken.get());
            }

            userInfo = getUserInfo(idTokenJWT, accessTokenJWT, userInfoEndpointResponse);
            boolean accessGranted = postValidateAuthorization(idTokenJWT, accessTokenJWT, userInfoEndpointResponse);
            return new JWTCheckResult(userInfo, accessGranted);

        } catch (IllegalArgumentException | UnsupportedOperationException | io.jsonwebtoken.JwtException
                | com.google.gson.JsonParseException | ClassCastException e) {
            logError(COULD_NOT_VERIFY_OPEN_ID_CONNECT_AUTHENTICATION_REQUEST_ANSWER, e);
            // jjwt security exceptions, including JWKS fetch failures, are JwtExceptions and end
            // up here as 403, as do a user info response that is no JSON object and a user name
            // claim that is no String. userInfo still holds DEFAULT_USERINFO unless getUserInfo
            // already succeeded.
            return new JWTCheckResult(userInfo, e.getMessage(), JWTCheckResult.SC_FORBIDDEN);
        }
    }

    /**
     * the JWKS document.
     *
     * @throws io.jsonwebtoken.security.SecurityException
     *             when the JWKS could not be fetched
     * @return the corresponding keyMap
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected Map<String, ? extends Key> getJwks() {
        // The key map is cached only after a successful fetch, so a failed fetch is retried on the
        // next call. Once set, the map is refreshed only by locateKey.
        if (this.jwksKeyMap == null) {
            String jwksURL = getJwksURI();

            StringBuilder responseStr = new StringBuilder();
            if (HttpRequestHelper.callHttpService(jwksURL, new LinkedHashMap<String, String>(), responseStr)) {
                String jwks =  responseStr.toString();

                if (StringUtil.isEmpty(jwks)) {
                    throw new io.jsonwebtoken.security.SecurityException("Empty JWKS received from " + jwksURL);
                }

                // Keys are indexed by their JWK id. Two keys with the same id make toMap throw
                // IllegalStateException.
                this.jwksKeyMap = (Map) Jwks.setParser().build()
                        .parse(jwks).getKeys().stream()
                        .collect(Collectors.toMap(Jwk::getId, Jwk::toKey));
            } else {
                throw new io.jsonwebtoken.security.SecurityException("Error while trying to get JWKS from " + jwksURL);
            }
        }

        return this.jwksKeyMap;
    }

    /**
     * A kid that the cached JWKS lacks may belong to a key that the provider rotated in since: the
     * JWKS is then fetched again before the key is looked up.
     */
    private Key locateKey(Map<String, ? extends Key> keyMap, Header header) {
        final String kid = header.getOrDefault(KID_CLAIM, "").toString();
        if (!keyMap.containsKey(kid)) {
            this.jwksKeyMap = null;
            return getJwks().get(kid);
        }
        return keyMap.get(kid);
    }

    // API implementation -----------------------------------------------------------------------

    /**
     * Basic RFC 7519 / RFC 7515 checks for IdTokens. Includes:
     *  -> No alg:none
     *  -> Audience is correct
     *  -> Signature has not expired
     *  -> Signature is valid (compared with the keys fetched from discovery endpoint/jwks_uri, via the "kid" of the JWS Header - the
     *     "kid" property of the JSON Remote Key descriptor
     *     from the JSON downloaded from the discovery endpoint)
     *  -> Signature is of the good type
     *  -> Authentication Method (acr claim, by default) matches the expected Values
     *  -> Nonce is checked by {@link #checkNonce(Header, Claims)}
     *
     * This method has to be called with a not null IdToken
     *
     * Not all checks of the JWS specifications are currently implemented (SHOULD requirements).
     *
     * @throws IllegalArgumentException, JWTException
     *             whenever the JWT is considered malformed (or alg:none)
     * @param rawIdToken
     *            Raw base64 encoded IDToken sent to the client by the OpenID Server
     * @return The built IDToken JWT object
     */
    protected Jws<Claims> validateAndParseIdToken(final String rawIdToken) {
        final Map<String, ? extends Key> keyMap = getJwks();

        // The verification key is chosen by the header's kid, so a kid that is not in the JWKS,
        // even fetched again, finds no key. Up to 30 seconds of clock difference is tolerated on
        // time claims.
        final JwtParserBuilder jwtParserBuilder = Jwts.parser()
                .keyLocator(h -> locateKey(keyMap, h))
                .requireAudience(getClientID())
                .requireIssuer(getIssuerURI())
                .clockSkewSeconds(30);
        final JwtParser jwtParser = jwtParserBuilder.build();

        // This triggers the parsing/claims/Signature/NBF/Expiration/Audience/Issuer check
        // Throws on failure
        final Jws<Claims> jwt = jwtParser.parseSignedClaims(rawIdToken);

        final JwsHeader header = jwt.getHeader();
        final Claims claims = jwt.getPayload();

        // checkNonce
        // will throw on non matching nonce,
        // if an expectedNonce has been determined *a priori*
        checkNonce(header, claims);

        // azp and appid are optional. When present, each must equal the client id.
        if (claims.containsKey(AZP_CLAIM) && !getClientID().equals(claims.get(AZP_CLAIM))) {
            throw new IncorrectClaimException(header, claims, AZP_CLAIM, claims.get(AZP_CLAIM), "Invalid value for \"" + AZP_CLAIM + "\" claim in IdToken");
        }

        if (claims.containsKey(APPID_CLAIM) && !getClientID().equals(claims.get(APPID_CLAIM))) {
            throw new IncorrectClaimException(header, claims, APPID_CLAIM, claims.get(APPID_CLAIM), "Invalid value for \"" + APPID_CLAIM + "\" claim in IdToken");
        }

        // Validate authentication method fields used
        final String acrValues = getAcrValues();
        // An empty acr setting skips this check. Otherwise acr must be a String equal to one of the
        // space-separated values of the setting: "urn:a urn:b" accepts "urn:a", not "urn:".
        if (!StringUtil.isEmpty(acrValues)) {
            Object acrClaim;
            if (!((acrClaim = claims.get(ACR_CLAIM)) instanceof String) 
                    || !Arrays.asList(acrValues.trim().split("\\s+")).contains(acrClaim)) {
                throw new IncorrectClaimException(header, claims, ACR_CLAIM, claims.get(ACR_CLAIM), "Invalid value for \"" + ACR_CLAIM  + "\" claim in IdToken - Authentication method might not be the expected one.");    
            }
        }

        return jwt;
    }

    /**
     * A missing or empty at_hash is passed to handleEmptyIdTokenAtHash. By default that does
     * nothing, so the access token is then not bound to the ID token.
     */
    protected void validateAtHash(String rawAccessToken, Jwt<? extends Header, Claims> idToken) {
        final String idTokenAlg = idToken.getHeader().getAlgorithm();
        final String idTokenAtHash = (String)idToken.getPayload().get(AT_HASH_CLAIM);

        if (StringUtil.isEmpty(idTokenAtHash)) {
            handleEmptyIdTokenAtHash(idToken);
        } else {
            verifyAtHash(rawAccessToken, idTokenAlg, idTokenAtHash);
        }
    }

    /**
     * The hash follows the bit size of the ID token's alg: RS256, ES256, HS256 or PS256 use
     * SHA-256, and so on. Any other alg throws SecurityException.
     */
    private MessageDigest getMessageDigest(String idTokenAlg) {
        final Collection<String> sha256 = Stream.of(
                Jwts.SIG.ES256.getId(),
                Jwts.SIG.HS256.getId(),
                Jwts.SIG.RS256.getId(),
                Jwts.SIG.PS256.getId()
                ).collect(Collectors.toCollection(HashSet::new));

        final Collection<String> sha384 = Stream.of(
                Jwts.SIG.ES384.getId(),
                Jwts.SIG.HS384.getId(),
                Jwts.SIG.RS384.getId(),
                Jwts.SIG.PS384.getId()
                ).collect(Collectors.toCollection(HashSet::new));
        
        final Collection<String> sha512 = Stream.of(
                Jwts.SIG.ES512.getId(),
                Jwts.SIG.HS512.getId(),
                Jwts.SIG.RS512.getId(),
                Jwts.SIG.PS512.getId()
                ).collect(Collectors.toCollection(HashSet::new));

        try {
            final MessageDigest md;
            if(sha256.contains(idTokenAlg)) {
                md = MessageDigest.getInstance("SHA-256");
            } else if(sha384.contains(idTokenAlg)) {
                md = MessageDigest.getInstance("SHA-384");
            } else if(sha512.contains(idTokenAlg)) {
                md = MessageDigest.getInstance("SHA-512");
            } else {
                throw new io.jsonwebtoken.security.SecurityException("Access token cannot be verified: unsupported alg value in IdToken header: " + idTokenAlg);
            }
            return md;
        } catch (NoSuchAlgorithmException e) {
            throw new io.jsonwebtoken.security.SecurityException("Access token cannot be verified: no MessageDigest found for " + idTokenAlg, e);
        }
    }

    protected void verifyAtHash(String rawAccessToken, String idTokenAlg, String idTokenAtHash) {
        final MessageDigest md = getMessageDigest(idTokenAlg); 

        // at_hash is the base64url, unpadded, of the left half of the hash of the ASCII token.
        // With SHA-256 that is 16 of 32 bytes, encoded to 22 characters.
        byte[] asciiValue = rawAccessToken.getBytes(StandardCharsets.US_ASCII);
        byte[] encodedHash = md.digest(asciiValue);
        byte[] halfOfEncodedHash = Arrays.copyOf(encodedHash, encodedHash.length / 2);
        String computedAccessTokenHash = Base64.getUrlEncoder().withoutPadding().encodeToString(halfOfEncodedHash);

        // Constant-time comparison, to counter timing attacks
        if (!secureEquals(computedAccessTokenHash, idTokenAtHash)) {
            throw new SignatureException("Access token is not conform to provided IdToken alg and at_hash claims.");
        }
    }

    /**
     * A null on either side is never equal. MessageDigest.isEqual compares the contents in
     * constant time, and different lengths compare unequal.
     */
    protected boolean secureEquals(final String a, final String b) {
        if ((a == null) || (b == null)) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Basic RFC 7519 / RFC 7515 checks for AccessTokens:
     *  -> Signature has not expired
     *  -> Signature is valid (compared with the keys fetched from discovery endpoint/jwks_uri, via the "kid" of the JWS Header - the "kid" property of the JSON Remote Key descriptor
     *     from the JSON downloaded from the discovery endpoint)
     *  -> No alg:none is accepted
     *
     * @param accessToken
     *            Raw base64 encoded AccessToken sent to the client by the OpenID Server
     * @return The built AccessToken JWT object or null if there is no need to validate it
     * @throws IllegalArgumentException, JWTException
     *             whenever the JWT is considered malformed (or alg:none)
     */
    protected Jwt<? extends Header, Claims> validateAndParseAccessToken(final String accessToken) {
        // A null return means the access token was not checked as a JWT, and check() then passes
        // null along.
        if (!needsAccessTokenJWTValidation()) {
            return null;
        }

        final Map<String, ? extends Key> keyMap = getJwks();

        final JwtParserBuilder jwtParserBuilder = Jwts.parser()
                .keyLocator(h -> locateKey(keyMap, h))
                .requireIssuer(getIssuerURI())
                .clockSkewSeconds(30);

        // The audience is enforced only when one is configured.
        String accessTokenAudience = getAccessTokenAudience();
        if (!StringUtil.isEmpty(accessTokenAudience)) {
            jwtParserBuilder.requireAudience(accessTokenAudience);
        }
        final JwtParser jwtParser = jwtParserBuilder.build();

        // This triggers the parsing/claims/Signature/NBF/Expiration/Audience/Issuer check
        // Throws on failure
        final Jws<Claims> jwt = jwtParser.parseSignedClaims(accessToken);
        
        final JwsHeader header = jwt.getHeader();
        final Claims payload = jwt.getPayload();

        // Other Tokenless checks
        if (payload.containsKey(AZP_CLAIM) && !getClientID().equals(payload.get(AZP_CLAIM))) {
            throw new IncorrectClaimException(header, payload, AZP_CLAIM, payload.get(AZP_CLAIM), "Invalid value for \"" + AZP_CLAIM + "\" claim in AccessToken");
        }

        return jwt;
    }

    private String callUserInfoEndpoint(String rawAccessToken) {
        StringBuilder responseStr = new StringBuilder();

        Map<String, String> requestProperties = new LinkedHashMap<String, String>();
        // The raw access token is sent as a Bearer credential. A failed call becomes
        // SecurityException, and so a 403.
        requestProperties.put("Authorization", "Bearer " + rawAccessToken);

        if (!HttpRequestHelper.callHttpService(getUserInfoEndPointURI(), requestProperties, responseStr)) {
            throw new io.jsonwebtoken.security.SecurityException("Error while calling /userInfo endpoint " + getUserInfoEndPointURI());
        }
        return responseStr.toString();
    }

    protected String getUserInfo(Jwt<? extends Header, Claims> idToken, Jwt<? extends Header, Claims> accessToken, String userInfoEndPointResponse) {
        final String userInfoEndPayload = getUserInfoPayload();
        final String userInfoMatchClaim = getUserInfoMatchClaim();
        String userInfo = DEFAULT_USERINFO;

        // The user name is read from the ID token, the access token or, for any other setting, the
        // user info JSON. A missing source or claim throws IllegalArgumentException, which check()
        // turns into a 403.
        if ("id_token".equals(userInfoEndPayload)) {
            if (idToken == null) {
                throw new IllegalArgumentException(String.format("No IdToken provided to look for \"%1$s\" claim", userInfoMatchClaim));
            }
            Claims payload = idToken.getPayload();
            if (!payload.containsKey(userInfoMatchClaim)) {
                throw new IllegalArgumentException(String.format("Claim \"%1$s\" not found in IdToken", userInfoMatchClaim));
            }

            userInfo = (String)payload.get(userInfoMatchClaim);
        } else if ("access_token".equals(userInfoEndPayload)) {
            if (accessToken == null) {
                throw new IllegalArgumentException(String.format("No AccessToken provided to look for \"%1$s\" claim", userInfoMatchClaim));
            }
            Claims payload = accessToken.getPayload();
            if (payload.containsKey(userInfoMatchClaim)) {
                userInfo = (String)payload.get(userInfoMatchClaim);
            } else {
                throw new IllegalArgumentException(String.format("Claim \"%1$s\" not found in AccessToken", userInfoMatchClaim));
            }
        } else {
            if (StringUtil.isEmpty(userInfoEndPointResponse)) {
                throw new IllegalArgumentException(String.format("No /userInfo response provided to look for \"%1$s\" claim", userInfoMatchClaim));
            }
            // The response must be a JSON object, read by Gson as a map.
            Map<?,?> jsonContent = new Gson().fromJson(userInfoEndPointResponse, Map.class);
            if (!jsonContent.containsKey(userInfoMatchClaim)) {
                throw new IllegalArgumentException(String.format("Claim \"%1$s\" not found in the JSON response: %2$s", userInfoMatchClaim, userInfoEndPointResponse));
            }

            userInfo = (String)jsonContent.get(userInfoMatchClaim);
        }

        return userInfo;
    }

    // Extension points -------------------------------------------------------------------------
    
    // Override to return false for Implicit Flow with at_hash as the only answer
    protected boolean isIdTokenMandatory() {
        return true;
    }

    // Override to check nonce
    protected abstract void checkNonce(final Header header, final Claims payload);

    // Override to return false for Implicit Flow with id_token as the only form of answering
    protected boolean isAccessTokenMandatory() {
        return true;
    }

    // Override to do something when at_hash is empty
    protected void handleEmptyIdTokenAtHash(Jwt<? extends Header, Claims> idToken) {
    }

    // Override to skip the JWT validation of the access token
    protected boolean needsAccessTokenJWTValidation() {
        return true;
    }

    // Override to return false if all information are in the answer from Access Point
    protected abstract boolean shouldFetchUserInfo();

    // Override to implement group-based access rights, e.g.
    protected boolean postValidateAuthorization(Jwt<? extends Header, Claims> idToken, Jwt<? extends Header, Claims> accessToken, String userInfoResponse) {
        // By default, any user whose tokens passed validation is granted access.
        return true;
    }

    // Abstract methods to implement as an abstract superclass ---------------------------------

    protected abstract String getResponseType();

    protected abstract String getIssuerURI();

    protected abstract String getClientID();

    protected abstract String getJwksURI();

    protected abstract String getUserInfoEndPointURI();

    protected abstract String getUserInfoMatchClaim();

    protected abstract String getUserInfoPayload();

    protected abstract String getAccessTokenAudience();

    protected abstract String getAcrValues();

    protected abstract void logError(final String msg, final Exception e);
}
