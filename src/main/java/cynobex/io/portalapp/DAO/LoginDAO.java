/*
 * Builds a form from user, password and project, then POSTs it on a new background thread so the
 * caller never blocks. The single result code goes to the listener through the activity's UI
 * thread, where views may be touched.
 */
package cynobex.io.portalapp.DAO;

import android.app.Activity;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoginDAO {

    /**
     * Asks the portal, off the UI thread, whether user and password are valid, and answers
     * the listener on the UI thread: ERROR_NONE for HTTP 200, else ERROR_LOGIN_FAILED.
     */
    public static void checkLoginRequest(final String url, final String user, final String password, final String project,
                                         final Activity activity, final OnLoginCompletedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as failure, so any exception thrown before the status check, such as an
                // encoding or connection error, is reported as a failed login.
                int errorCode = Codes.ERROR_LOGIN_FAILED;
                try {
                    String form = "user=" + URLEncoder.encode(user, "UTF-8")
                            + "&password=" + URLEncoder.encode(password, "UTF-8")
                            + "&project=" + URLEncoder.encode(project, "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream ends the request body before the status is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                    // Reading the status sends the request; any other code, such as 403, keeps the
                    // failure value.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        errorCode = Codes.ERROR_NONE;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.d("LoginDAO", "login check failed", e);
                }
                // A final copy is needed because the inner Runnable cannot capture the reassigned
                // errorCode.
                final int result = errorCode;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinishedPreCheckWithError(result);
                    }
                });
            }
        }).start();
    }
}
