/*
 * Connection settings for a client: account, requested scopes, extra scope sets from the tag map,
 * sign-in options and identifying strings, plus a client id that can be set later. The constructor
 * turns null inputs into empty collections or default sign-in options. It also precomputes
 * allScopes as the union of the scopes and every map value's zaa set. Builder collects only
 * account, scopes, tag and package name, and passes null or 0 for the rest.
 */
package play.services.common;

import android.accounts.Account;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import androidx.collection.ArraySet;

import com.google.android.gms.common.internal.zab;
import com.google.android.gms.signin.SignInOptions;

public final class ClientSettings {
    private final Account account;
    private final Set allScopes;
    private final Set scopes;
    private final String sessionId;
    private final String realPackageName;
    private final SignInOptions signInOptions;
    private final View view;
    private final Map tag;
    private final int sessionFlags;
    private Integer clientId;

    public ClientSettings(Account account, Set scopes, Map tag, int sessionFlags, View view, String sessionId, String realPackageName, SignInOptions signInOptions, boolean flag) {
        this.account = account;
        // unmodifiableSet wraps the caller's set without copying, so later changes to it show
        // through getScopes; allScopes, by contrast, is built from a fresh copy.
        this.scopes = scopes == null ? Collections.emptySet() : Collections.unmodifiableSet(scopes);
        this.tag = tag == null ? Collections.emptyMap() : tag;
        this.view = view;
        this.sessionFlags = sessionFlags;
        this.sessionId = sessionId;
        this.realPackageName = realPackageName;
        this.signInOptions = signInOptions == null ? SignInOptions.zaa : signInOptions;
        // Starting from the base scopes makes allScopes a superset of getScopes, and duplicates
        // collapse in the HashSet. Example: scopes {a, b} plus one map value with {b, c} give
        // allScopes {a, b, c}.
        HashSet hashSet = new HashSet(this.scopes);
        // Each value in the tag map adds its own scopes to allScopes.
        Iterator it = this.tag.values().iterator();
        while (it.hasNext()) {
            // Every map value must be a zab, or this cast throws ClassCastException.
            hashSet.addAll(((zab) it.next()).zaa);
        }
        this.allScopes = Collections.unmodifiableSet(hashSet);
    }

    public static final class Builder {
        private Account account;
        private ArraySet scopeSet;
        private String tag;
        private String packageName;
        private SignInOptions signInOptions = SignInOptions.zaa;

        public final Builder addScopes(Collection scopes) {
            // The set is created lazily, so a Builder with no addScopes call passes null and the
            // built settings get an empty scope set.
            if (scopeSet == null) {
                scopeSet = new ArraySet();
            }
            scopeSet.addAll(scopes);
            return this;
        }

        public final Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public final Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public ClientSettings build() {
            // The builder's tag becomes the sessionId argument, which getTag returns; the tag map,
            // session flags and view are always null or 0 here.
            return new ClientSettings(account, scopeSet, null, 0, null, tag, packageName, signInOptions, false);
        }
    }

    public Account getAccount() {
        return this.account;
    }

    public Account getAccountOrDefault() {
        if (this.account != null) {
            return this.account;
        }
        // Builds a new placeholder account on each call; the stored account stays null.
        return new Account("<<default account>>", "com.google");
    }

    public Set getAllScopes() {
        return this.allScopes;
    }

    public String getTag() {
        return this.sessionId;
    }

    public Set getScopes() {
        return this.scopes;
    }

    public final SignInOptions getSignInOptions() {
        return this.signInOptions;
    }

    public final Integer getClientId() {
        return this.clientId;
    }

    public final String getRealPackageName() {
        return this.realPackageName;
    }

    /**
     * The only field that can change after construction; getClientId returns null until this is
     * called.
     */
    public final void setClientId(Integer clientId) {
        this.clientId = clientId;
    }
}
