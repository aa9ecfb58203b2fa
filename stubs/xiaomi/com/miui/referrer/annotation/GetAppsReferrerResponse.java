// Stand-in for Xiaomi's GetApps install-referrer SDK (see GetAppsReferrerClient): the codes the service's
// setup answers with, which the Branch SDK reads from the Companion.
package com.miui.referrer.annotation;

public final class GetAppsReferrerResponse {

  public static final Companion Companion = new Companion();

  public static final class Companion {
    /** The service is connected and holds the install's referrer. */
    public static final int OK = 0;

    /** The device has no GetApps store. */
    public static final int FEATURE_NOT_SUPPORTED = 2;
  }
}
