/*
 * Checks how LdapUtil.buildLdapEnv chooses the bind principal, the credentials and the referral
 * setting from the properties.
 */
package crawler.common.sharepoint.ldap;

import static org.junit.Assert.assertEquals;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import java.util.Hashtable;
import java.util.List;
import javax.naming.Context;
import org.junit.Test;

public class LdapUtilTest {
  /**
   * Fixes the crawler credentials and the CORP domain, and varies only Online mode, the AD user
   * and password pair, and referral following.
   */
  private static Hashtable<String, String> env(boolean online, String adUsername, String adPassword, boolean follow) {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    wrapper.username = "crawler";
    wrapper.password = "secret";
    wrapper.domain = "CORP";
    wrapper.adUsername = adUsername;
    wrapper.adPassword = adPassword;
    wrapper.sharepointOnline = online;
    wrapper.ldapFollowReferrals = follow;
    return LdapUtil.buildLdapEnv(wrapper);
  }

  @Test
  public void adCredentialsOnlyForOnlineWithBothSet() {
    // The principal is the chosen user name, then "@", then the domain.
    assertEquals("aduser@CORP", env(true, "aduser", "adsecret", false).get(Context.SECURITY_PRINCIPAL));
    assertEquals("adsecret", env(true, "aduser", "adsecret", false).get(Context.SECURITY_CREDENTIALS));
    // A blank AD password, a null AD user and on-premises mode each fall back to the crawler
    // credentials.
    for (Hashtable<String, String> other : List.of(env(true, "aduser", " ", false),
        env(true, null, "adsecret", false), env(false, "aduser", "adsecret", false))) {
      assertEquals("crawler@CORP", other.get(Context.SECURITY_PRINCIPAL));
      assertEquals("secret", other.get(Context.SECURITY_CREDENTIALS));
    }
  }

  @Test
  public void referralsFollowedOrIgnored() {
    // ldapFollowReferrals selects JNDI's "follow" or "ignore" referral value.
    assertEquals("follow", env(false, null, null, true).get(Context.REFERRAL));
    assertEquals("ignore", env(false, null, null, false).get(Context.REFERRAL));
  }
}
