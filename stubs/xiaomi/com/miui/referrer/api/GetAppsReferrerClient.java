// Stand-in for Xiaomi's GetApps install-referrer SDK, which no registry serves; the AppsFlyer SDK links
// and the Branch SDK link against it. This host has no GetApps store, so the service answers that the feature is not supported.
package com.miui.referrer.api;

import android.content.Context;
import com.miui.referrer.annotation.GetAppsReferrerResponse;

public class GetAppsReferrerClient {

  /** The answer of a device without the GetApps store. */
  public static final int FEATURE_NOT_SUPPORTED = GetAppsReferrerResponse.Companion.FEATURE_NOT_SUPPORTED;

  public static final Companion Companion = new Companion();

  private boolean ready;

  public void startConnection(GetAppsReferrerStateListener listener) {
    ready = false;
    listener.onGetAppsReferrerSetupFinished(FEATURE_NOT_SUPPORTED);
  }

  public void endConnection() {
    ready = false;
  }

  public boolean isReady() {
    return ready;
  }

  public GetAppsReferrerDetails getInstallReferrer() {
    throw new IllegalStateException("Not connected to the GetApps referrer service");
  }

  public static final class Companion {
    public Builder newBuilder(Context context) {
      return new Builder(context);
    }
  }

  public static final class Builder {
    public Builder(Context context) {}

    public GetAppsReferrerClient build() {
      return new GetAppsReferrerClient();
    }
  }
}
