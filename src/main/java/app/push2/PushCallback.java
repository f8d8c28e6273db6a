/*
 * Callback pair through which registrars hand result codes back to PushManager.
 */
package app.push2;

public interface PushCallback {
    void onResult(String code, Object dto);

    void onError(Object error);
}
