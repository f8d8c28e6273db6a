package play.services.common;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;

public abstract class ApiResults {
    /**
     * Statuses for which hasResolution() is true become the resolvable subclass; all others become a plain
     * ApiException.
     */
    public static ApiException toResult(Status status) {
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
