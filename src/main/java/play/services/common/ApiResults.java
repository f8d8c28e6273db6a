package play.services.common;

import com.google.android.gms.common.api.Status;

import api.ResolvableStatusException;
import api.StatusException;

public abstract class ApiResults {
    /**
     * Statuses for which x0() is true become the resolvable subclass; all others become a plain
     * StatusException.
     */
    public static StatusException toResult(Status status) {
        if (status.x0()) {
            return new ResolvableStatusException(status);
        }
        return new StatusException(status);
    }
}
