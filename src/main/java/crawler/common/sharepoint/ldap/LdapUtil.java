package crawler.common.sharepoint.ldap;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.Hashtable;

import javax.naming.Context;

import org.apache.commons.lang.StringUtils;

public class LdapUtil {
  /**
   * Returns the Hashtable that contains the connection info for the ldap
   * connection.
   *
   * @param sharepointPropertiesWrapper The Wrapper Class with the needed information for the LdapConnection
   * @return the JNDI environment for the LDAP connection
   */
  public static Hashtable<String, String> buildLdapEnv(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    // Hashtable rejects null values, so put throws NullPointerException if the LDAP URL or the
    // chosen password is null.
    Hashtable<String, String> environment = new Hashtable<String, String>();

    environment.put(Context.INITIAL_CONTEXT_FACTORY,
      "com.sun.jndi.ldap.LdapCtxFactory");
    environment.put(Context.SECURITY_AUTHENTICATION, "simple");
    environment.put(Context.PROVIDER_URL, sharepointPropertiesWrapper.getLdapUrl());
    environment.put(Context.REFERRAL, sharepointPropertiesWrapper.ldapFollowReferrals ? "follow" : "ignore");
    // AD credentials are used only for Sharepoint Online with both adUsername and adPassword
    // non-blank. Otherwise it falls back to username and password.
    if(sharepointPropertiesWrapper.sharepointOnline &&
       StringUtils.isNotBlank(sharepointPropertiesWrapper.adUsername) &&
       StringUtils.isNotBlank(sharepointPropertiesWrapper.adPassword)) {
      // we have sharepoint online user with the adUsername and adPassword filled in
      environment.put(Context.SECURITY_PRINCIPAL, sharepointPropertiesWrapper.adUsername + "@" + sharepointPropertiesWrapper.domain);
      environment.put(Context.SECURITY_CREDENTIALS, sharepointPropertiesWrapper.adPassword);
    } else {
      environment.put(Context.SECURITY_PRINCIPAL, sharepointPropertiesWrapper.username + "@" + sharepointPropertiesWrapper.domain);
      environment.put(Context.SECURITY_CREDENTIALS, sharepointPropertiesWrapper.password);
    }
    return environment;
  }
}
