/*
 * Contract shared by the GCM and smartpush registration steps that PushManager drives.
 */
package app.push2;

public interface PushRegistrar {
    void register(Object dto);

    void setCallback(PushCallback pushCallback);
}
