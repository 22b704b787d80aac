/*
 * Callback through which a login check reports its result as an integer error code.
 */
package cynobex.io.portalapp.DAO;

public interface OnLoginCompletedListener {
    void onFinishedPreCheckWithError(int errorCode);
}
