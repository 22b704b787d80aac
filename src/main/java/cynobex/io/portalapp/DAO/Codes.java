/*
 * Integer codes for login-check results and for the stored language choice.
 */
package cynobex.io.portalapp.DAO;

public interface Codes {
    int ERROR_NONE = 0;
    int ERROR_LOGIN_FAILED = 1;

    int LANGUAGE_DE = 0;
    int LANGUAGE_EN = 1;
}
