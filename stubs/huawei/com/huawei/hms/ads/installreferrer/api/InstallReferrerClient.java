// Stand-in for Huawei's install-referrer SDK, which no registry serves; the Branch SDK links against it.
// This host has no Huawei AppGallery, so the service answers that the feature is not supported.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

  /** The answer of a device without Huawei AppGallery. */
  public static final int FEATURE_NOT_SUPPORTED = 2;

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public void startConnection(InstallReferrerStateListener listener) {
    listener.onInstallReferrerSetupFinished(FEATURE_NOT_SUPPORTED);
  }

  public ReferrerDetails getInstallReferrer() {
    return new ReferrerDetails();
  }

  public void endConnection() {
  }

  public static class Builder {
    public InstallReferrerClient build() {
      return new InstallReferrerClient();
    }
  }
}
