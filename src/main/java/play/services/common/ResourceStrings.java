/*
 * Looks up string resources by name in the package that owns the Play services common strings;
 * that package name is taken once from a known resource id.
 */
package play.services.common;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.R;
import com.google.android.gms.common.internal.Preconditions;

public class ResourceStrings {
    private final Resources resources;
    private final String packageName;

    public ResourceStrings(Context context) {
        Preconditions.checkNotNull(context);
        Resources resources = context.getResources();
        this.resources = resources;
        this.packageName = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
    }

    public String getStringByName(String name) {
        int identifier = this.resources.getIdentifier(name, "string", this.packageName);
        // getIdentifier returns 0 for an unknown name, which becomes a null result instead of a
        // resource exception.
        if (identifier == 0) {
            return null;
        }
        return this.resources.getString(identifier);
    }
}
