/*
 * A plain mutable holder of login, timeout, message-handling and LDAP settings, set field by field
 * by callers and read directly.
 */
package crawler.common.sharepoint.wrapper;

import crawler.common.sharepoint.util.SharepointConstants;

/**
 * The settings of one Sharepoint data source, as the services, LDAP and login helpers read them.
 */
public class SharepointPropertiesWrapper {
  public String username;
  public String password;
  public String domain;
  public String adUsername;
  public String adPassword;
  public boolean sharepointOnline;
  public String adfsStsIssuerUri;
  public long loginCookieRefreshRateMs;
  /**
   * Milliseconds. SharepointResponseWrapper waits at most this long for an asynchronous answer.
   */
  public int servicesTimeout;
  public boolean logSoapMessages;
  public boolean replaceInvalidXmlEntities;
  public boolean avoidSslHostnameVerification;
  public boolean diagnosticMode;
  public boolean securityTrimming;
  public String ldapHost;
  public int ldapPort;
  public boolean ldapSsl;
  public String ldapSearchBase;
  public boolean ldapFollowReferrals;

  /**
   * Joins the protocol constant chosen by ldapSsl with host and port. For example, host dc1 and
   * port 636 give the chosen prefix followed by dc1:636. An unset port gives ":0".
   */
  public String getLdapUrl() {
    return (ldapSsl ? SharepointConstants.LDAP_SSL_PROTOCOL : SharepointConstants.LDAP_PROTOCOL) + ldapHost + ":" + ldapPort;
  }
}
