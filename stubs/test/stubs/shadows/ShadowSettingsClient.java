package stubs.shadows;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Play services app's location-settings check behind SettingsClient.checkLocationSettings (a separate
 * program that Robolectric does not have: there the task fails with API_UNAVAILABLE). It answers from the device's own
 * location settings: success when the GPS or the network provider is enabled (the states say which), and when neither
 * is, RESOLUTION_REQUIRED with the system's location settings screen as the resolution. Listed in robolectric.properties.
 */
@Implements(value = SettingsClient.class, isInAndroidSdk = false)
public class ShadowSettingsClient {

	@Implementation
	protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
		Context context = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER), network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network)
			return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
					new LocationSettingsStates(gps, network, false, gps, network, false))));
		PendingIntent settings = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
				PendingIntent.FLAG_IMMUTABLE);
		return Tasks.forException(new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, settings)));
	}
}
