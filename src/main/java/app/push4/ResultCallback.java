/*
 * Callback that receives an integer result code, a result object and a message.
 */
package app.push4;

public interface ResultCallback {
    void onResult(int code, Object result, String message);
}
