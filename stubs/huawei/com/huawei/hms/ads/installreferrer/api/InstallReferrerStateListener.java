// Stand-in for Huawei's install-referrer SDK, which no registry serves; the Branch SDK links against it.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {

  void onInstallReferrerSetupFinished(int responseCode);

  void onInstallReferrerServiceDisconnected();
}
