/*
 * Binder callback interface with three notifications: account access and service connection each
 * carry a status and a service binder, while onStatus carries only a status and a Bundle.
 */
package play.services.common;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.internal.zzj;

public interface ServiceCallbacks extends IInterface {

  void onAccountAccess(int status, IBinder service, zzj extraArgs);
	void onServiceConnected(int statusCode, IBinder service, Bundle data);

  void onStatus(int status, Bundle data);
}
