/*
 * Builds and checks driver credentials and protects stored auth tokens. An auth header is either a
 * Basic Base64 string of "user:password" or a PasswordHash hash of that same string. Validation
 * tries the hashes first, then falls back to a database lookup of the Basic form. Tokens are
 * encrypted with SimpleCrypto, and a token that contains a colon is left alone by encryption and
 * is the only kind decryption acts on.
 */
package com.briratro.redbull.utilities.security;

import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;

import java.util.ArrayList;

import org.springframework.util.Base64Utils;

public class SecurityManager {

    private static final String masterKey = "MASTER_KEY_PLACEHOLDER";

    /**
     * Creates an authorization header
     * @param un The username
     * @param pw The unhashed password
     * @return An unhashed authorization header
     *
     * @see #createHashedAuthorizationHeader(String, String)
     */
    public static String createAuthorizationHeader(String un, String pw) {
        // For example, "bob" and "pw" give "Basic Ym9iOnB3", the Base64 of "bob:pw" encoded in the
        // platform default charset.
        String creds = un + ":" + pw;
        return createAuthorizationHeader(creds);
    }

    private static String createAuthorizationHeader(String creds) {
        return "Basic " + Base64Utils.encodeToString(creds.getBytes());
    }

    /**
     * Creates an hashed authorization header
     * @param un The username
     * @param pw The unhashed password
     * @return A hashed authorization header. Returns an unhashed header if hashing fails
     *
     * @see #createAuthorizationHeader(String, String)
     */
    public static String createHashedAuthorizationHeader(String un, String pw) {
        String creds = un + ":" + pw;
        String authHeader = null;
        try {
            // If hashing throws, the caller gets the Basic header instead, so the result may be in
            // either form.
            authHeader = PasswordHash.createHash(creds);
        } catch ( Exception ex ) {
            FMLogger.getInstance().error("Problem creating hashed auth header: "+ex);
            authHeader = createAuthorizationHeader(creds);
        }
        return authHeader;
    }

    /**
     * Validates an authorization header
     * @param un The username to verify
     * @param pw The unhashed password
     * @param drivers An array of drivers to verify against
     * @return The valid driver, or null
     */
    public static Driver validateAuthorizationHeader(String un, String pw, ArrayList<Driver> drivers) {

        // An empty list returns null before the legacy lookup is tried; a null list throws on
        // size().
        if ( drivers.size() == 0 ) { return null; }

        String creds = un + ":" + pw;
        boolean isValid = false;

        Driver matchingDriver = null;

        for ( Driver d : drivers ) {

            try {
                // An exception for one driver is logged and the loop moves on to the next. The
                // first match wins.
                isValid = PasswordHash.validatePassword(creds, d.getAuthHeader());
                if ( isValid ) {
                    matchingDriver = d;
                    break;
                }
            }catch ( Exception ex ) {
                FMLogger.getInstance().error("Problem validating hashed auth header: "+ex);
            }
        }

        // Failed to validate against all candidates
        // Attempt to validate as a legacy authHeader
        if ( !isValid ) {
            // Legacy path: the driver is looked up by its stored header in the plain Basic form.
            matchingDriver = DriverDbService.getInstance().getDriver(createAuthorizationHeader(creds));
        }

        return matchingDriver;
    }

    private static String extractToken(String token) {

        if ( token != null ) {
            // Returns the text before the first colon, e.g. "abc:xyz" gives "abc". Null or
            // colon-free tokens give null.
            if ( token.contains(":") ) {
                return token.split(":")[0];
            }
        }
        return null;
    }

    public static Driver encryptAuthToken(Driver user) {

        // Replaces the driver's token in place and returns the same object.
        user.setAuthToken(encryptAuthToken(user.getAuthToken()));
        return user;
    }

    public static String encryptAuthToken(String token) {

        String extracted = extractToken(token);

        // Only colon-free tokens are encrypted; a token that already contains a colon is returned
        // unchanged.
        if ( extracted == null ) {
            String encKey = null;
            try {
                String seed = masterKey;
                encKey = SimpleCrypto.encrypt(seed, token);

                // Validate the encryption
                String decKey = decryptAuthToken(encKey);
                if ( !decKey.equalsIgnoreCase(token) ) {
                    encKey = null;
                    FMLogger.getInstance().error("Encryption token didn't decrypt successfully");
                }

            } catch ( Exception ex ) {
                FMLogger.getInstance().error("Problem encrypting auth token: "+ex);
            }

            token = encKey != null ? encKey : token;
        }

        return token;
    }

    public static Driver decryptAuthToken(Driver user) {

        user.setAuthToken(decryptAuthToken(user.getAuthToken()));
        return user;
    }

    public static String decryptAuthToken(String token) {

        String extracted = extractToken(token);
        // Only the text before the first colon is decrypted. On failure, or for a colon-free
        // token, the input comes back unchanged.
        if ( extracted != null ) {
            String decKey = null;
            try {
                String seed = masterKey;
                decKey = SimpleCrypto.decrypt(seed, extracted);
            } catch ( Exception ex ) {
                FMLogger.getInstance().error("Problem decrypting auth token: "+ex);
            }
            token = decKey != null ? decKey : token;
        }
        return token;
    }
}
