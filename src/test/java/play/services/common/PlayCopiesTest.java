/*
 * Robolectric tests check copies of Google Play services parcel creators, binder stubs and
 * proxies, and a helper that turns a Status into an ApiException. The read helper writes a
 * safe-parcel object with ParcelWriter, appends one field id the creator does not know, rewinds,
 * and parses the result through a creator, so each creator tested is also shown to skip unknown
 * fields. The binder test calls a stub directly, through its proxy, and through a Binder peer that
 * records what arrives on the wire. The last test checks which ApiException subtype ApiResults
 * builds.
 */
package play.services.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analytics.service.EventParamsCreator;
import analytics.service.MeasurementServiceStub;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import app.parcel.ParcelWriter;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.measurement.zzb;
import com.google.android.gms.measurement.internal.zzao;
import com.google.android.gms.measurement.internal.zzkh;
import com.google.android.gms.measurement.internal.zzn;
import com.google.android.gms.measurement.internal.zzw;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayCopiesTest {

    /**
     * Writes the object header, lets the caller write numbered fields, then has finishObjectHeader
     * patch in the final size. Rewinding to position 0 is needed because createFromParcel reads
     * from the current position, which sits at the end after writing.
     */
    private static Object read(android.os.Parcelable.Creator creator, Consumer<Parcel> fields) {
        Parcel parcel = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(parcel);
        fields.accept(parcel);
        // A field the reader does not know is skipped.
        ParcelWriter.writeString(parcel, 40, "unknown", false);
        ParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void objectsWrittenWithParcelWriterReadBackThroughTheCreators() {
        // Field 3 is left out, so zzb stays null; fields 2, 4 and 5 land in zza, zzc and zzd.
        zzao event = (zzao) read(new EventParamsCreator(), p -> {
            ParcelWriter.writeString(p, 2, "purchase", false);
            ParcelWriter.writeString(p, 4, "app", false);
            ParcelWriter.writeLong(p, 5, 42L);
        });
        assertEquals("purchase", event.zza);
        assertNull(event.zzb);
        assertEquals("app", event.zzc);
        assertEquals(42L, event.zzd);

        // ClientIdentity is compared with equals, so uid 1000 and "com.example" must both be read
        // back.
        assertEquals(new ClientIdentity(1000, "com.example"), read(new ClientIdentityCreator(), p -> {
            ParcelWriter.writeInt(p, 1, 1000);
            ParcelWriter.writeString(p, 2, "com.example", false);
        }));

        // Fields 1 to 5 hold version, the invocation flag, the timing flag, the batch period and
        // the batch limit; the same object is later nested inside the connection configuration.
        RootTelemetryConfiguration root = (RootTelemetryConfiguration) read(new RootTelemetryConfigurationCreator(), p -> {
            ParcelWriter.writeInt(p, 1, 3);
            ParcelWriter.writeBoolean(p, 2, true);
            ParcelWriter.writeBoolean(p, 3, false);
            ParcelWriter.writeInt(p, 4, 2000);
            ParcelWriter.writeInt(p, 5, 10);
        });
        assertEquals(3, root.getVersion());
        assertTrue(root.getMethodInvocationTelemetryEnabled());
        assertFalse(root.getMethodTimingTelemetryEnabled());
        assertEquals(2000, root.getBatchPeriodMillis());
        assertEquals(10, root.getMaxMethodInvocationsInBatch());

        // Field 3 is never written, and the timing flag reads false; field 1 carries the root
        // configuration as a nested parcelable whose version 3 comes back through zza().
        ConnectionTelemetryConfiguration connection = (ConnectionTelemetryConfiguration) read(new ConnectionTelemetryConfigurationCreator(), p -> {
            ParcelWriter.writeParcelable(p, 1, root, 0, false);
            ParcelWriter.writeBoolean(p, 2, true);
            ParcelWriter.writeIntArray(p, 4, new int[] {1, 2}, false);
            ParcelWriter.writeInt(p, 5, 7);
            ParcelWriter.writeIntArray(p, 6, new int[] {9}, false);
        });
        assertEquals(3, connection.zza().getVersion());
        assertTrue(connection.getMethodInvocationTelemetryEnabled());
        assertFalse(connection.getMethodTimingTelemetryEnabled());
        assertArrayEquals(new int[] {1, 2}, connection.getMethodInvocationMethodKeyAllowlist());
        assertEquals(7, connection.getMaxMethodInvocationsLogged());
        assertArrayEquals(new int[] {9}, connection.getMethodInvocationMethodKeyDisallowlist());

        TelemetryData telemetry = (TelemetryData) read(new TelemetryDataCreator(), p -> {
            ParcelWriter.writeInt(p, 1, 5);
            // The list holds a null entry, so the creator must keep an empty slot: size 2 with
            // null at index 1.
            ParcelWriter.writeParcelableList(p, 2, Arrays.asList(new MethodInvocation(1, 2, 3, 4L, 5L, "a", "b", 6), null), false);
        });
        assertEquals(5, telemetry.zaa());
        assertEquals(2, telemetry.zab().size());
        assertTrue(telemetry.zab().get(0) instanceof MethodInvocation);
        assertNull(telemetry.zab().get(1));
    }

    @Test
    public void callsThroughTheBinderReachTheStubsAndRepliesComeBack() throws Exception {
        Object certificate = new Object();
        CertDataStub certData = new CertDataStub() {
            @Override
            public IObjectWrapper getCertificate() {
                return ObjectWrapper.wrap(certificate);
            }

            @Override
            public int getVersion() {
                return 7;
            }
        };
        // Given a local stub, asInterface returns that same object rather than wrapping it in a
        // proxy.
        assertSame(certData, CertDataStub.asInterface(certData));
        // The proxy marshals each call and sends it through the stub's transact, so version 7 and
        // the wrapped certificate make a round trip through parcels.
        CertData certDataProxy = new CertDataProxy(certData);
        assertEquals(7, certDataProxy.getVersion());
        assertSame(certificate, ObjectWrapper.unwrap(certDataProxy.getCertificate()));
        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken("com.google.android.gms.common.internal.ICertData");
        unknown.setDataPosition(0);
        // The stub does not handle transaction code 3, so onTransact returns false even though the
        // interface token matches.
        assertFalse(certData.onTransact(3, unknown, Parcel.obtain(), 0));

        // The peer plays the Play services side of the certificates API.
        Object caller = new Object();
        List<Object> seen = new ArrayList<>();
        // Plays the remote side: it enforces the interface token, records every transaction code,
        // and for code 5 also records the int and the unwrapped object that follow; it replies 1
        // only for code 5, which the proxy reads as true.
        Binder peer = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
                seen.add(code);
                if (code == 5) {
                    seen.add(data.readInt());
                    seen.add(ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder())));
                }
                reply.writeNoException();
                reply.writeInt(code == 5 ? 1 : 0);
                return true;
            }
        };
        // A null binder gives null rather than a proxy.
        assertNull(CertificatesApiStub.asInterface(null));
        CertificatesApi api = CertificatesApiStub.asInterface(peer);
        assertTrue(api.verifyCaller(null, ObjectWrapper.wrap(caller)));
        assertFalse(api.isGooglePackage());
        // Traced: verifyCaller sends code 5 followed by the int 0 for its null first argument and
        // then the caller's wrapper, and isGooglePackage sends code 7, giving [5, 0, caller, 7].
        assertEquals(Arrays.asList(5, 0, caller, 7), seen);

        List<Object> calls = new ArrayList<>();
        // Only packageEvent is reached here; it records the event fields and the package name and
        // returns the event name's UTF-8 bytes.
        MeasurementServiceStub measurement = new MeasurementServiceStub() {
            @Override
            public byte[] packageEvent(zzao event, String packageName) {
                calls.addAll(Arrays.asList(event.zza, event.zzc, event.zzd, packageName));
                return event.zza.getBytes(StandardCharsets.UTF_8);
            }

            @Override public void beginSession(zzn app) { }
            @Override public void clearConditionalProperty(zzw property) { }
            @Override public List getConditionalProperties(String origin, String name, zzn app) { return null; }
            @Override public List getConditionalPropertiesForOrigin(String packageName, String origin, String name) { return null; }
            @Override public String getAppInstanceId(zzn app) { return null; }
            @Override public List getUserProperties(zzn app, boolean save) { return null; }
            @Override public List getUserPropertiesFiltered(String origin, String name, boolean skip, zzn app) { return null; }
            @Override public List getUserPropertiesByOrigin(String packageName, String origin, String name, boolean save) { return null; }
            @Override public void logEvent(zzao event, zzn app) { }
            @Override public void logEventWithOrigin(zzao event, String origin, String packageName) { }
            @Override public void logTimedEvent(long duration, String name, String origin, String packageName) { }
            @Override public void registerApp(zzn app) { }
            @Override public void resetAnalyticsData(zzn app) { }
            @Override public void setConditionalProperty(zzw property, zzn app) { }
            @Override public void setUserAttribute(zzkh attribute, zzn app) { }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.measurement.internal.IMeasurementService");
        // The token, the event and the package name are written in the order in which the stub's
        // transaction 9 reads them back.
        zzb.zza(data, new zzao("purchase", null, "app", 42L));
        data.writeString("com.example");
        assertTrue(measurement.transact(9, data, reply, 0));
        // The stub writes a no-exception marker before the result, so readException must come
        // before createByteArray.
        reply.readException();
        assertArrayEquals("purchase".getBytes(StandardCharsets.UTF_8), reply.createByteArray());
        assertEquals(Arrays.asList("purchase", "app", 42L, "com.example"), calls);
    }

    @Test
    public void apiResultsMakesResolvableExceptionOnlyForStatusWithResolution() {
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A Status that carries a resolution PendingIntent becomes a ResolvableApiException
        // holding that same PendingIntent; one without a resolution gives a plain ApiException
        // that keeps the status code.
        ApiException resolvable = ApiResults.toResult(new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "sign in", resolution));
        assertTrue(resolvable instanceof ResolvableApiException);
        assertSame(resolution, ((ResolvableApiException) resolvable).getResolution());
        ApiException plain = ApiResults.toResult(new Status(CommonStatusCodes.NETWORK_ERROR));
        assertFalse(plain instanceof ResolvableApiException);
        assertEquals(CommonStatusCodes.NETWORK_ERROR, plain.getStatusCode());
    }
}
