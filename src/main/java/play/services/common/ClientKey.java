/*
 * Immutable options key carrying an optional API name; equality and hashing use that name alone,
 * so keys with equal names are interchangeable.
 */
package play.services.common;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

public class ClientKey
    implements Api.ApiOptions.Optional {
  /**
   * Built by a Builder with no name set, so its apiName is null and toBundle returns an empty
   * Bundle.
   */
  public static final ClientKey DEFAULT_KEY = builder().build();
  private final String apiName;

  ClientKey(String apiName) {
    this.apiName = apiName;
  }

  public static Builder builder() {
    return new Builder();
  }

  public final Bundle toBundle() {
    Bundle bundle = new Bundle();
    if (apiName != null) {
      bundle.putString("api", apiName);
    }
    return bundle;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ClientKey)) {
      return false;
    }
    ClientKey clientKey = (ClientKey) obj;
    // Objects.equal treats two null names as equal.
    return Objects.equal(apiName, clientKey.apiName);
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(apiName);
  }

  public static class Builder {
    private String apiName;

    Builder() {
    }

    public ClientKey build() {
      return new ClientKey(apiName);
    }
  }
}
