package com.ixsadex.connectors.anda.config;

/**
 * The form of a Sharepoint Online data source: the on-premises fields and the AD and ADFS ones.
 */
public class SharepointOnlineConfig extends SharepointConfig {
  public String adUsername;
  public String adPassword;
  public String dnsSuffix;
  public String adfsStsIssuerURI;
  public long loginCookieRefreshRateMs;
}
