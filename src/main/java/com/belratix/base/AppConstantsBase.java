/*
 * Plain holder of public string settings, with no behavior of its own.
 */
package com.belratix.base;

public class AppConstantsBase
{
  public String baseUrl;
  public String googleAnalyticsAccountId;
  public String googleAnalyticsTrackingPrefix;
  public String iapUrl;
  public String defaultImagePath;
}
