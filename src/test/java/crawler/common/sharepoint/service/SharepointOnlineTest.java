package crawler.common.sharepoint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.sharepoint.util.AdfsLoginCookies;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import org.junit.Test;

import standin.SignInFixture;

public class SharepointOnlineTest {

  /**
   * Keeps the settings of properties() but switches to Online with the user SignInFixture knows;
   * only the password decides whether the sign-in accepts it.
   */
  static SharepointPropertiesWrapper online(String password) {
    SharepointPropertiesWrapper properties = SharepointFixture.properties(password);
    properties.sharepointOnline = true;
    properties.username = SignInFixture.USERNAME;
    return properties;
  }

  @Test
  public void logsInWithoutAdfs() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, SignInFixture.SIGN_IN)) {
      assertEquals(2, fixture.siteData("/sites/dev/", online(SignInFixture.PASSWORD)).getListsOrLibraries().size());
    }
  }

  @Test
  public void logsInThroughAdfs() throws Exception {
    // Clears the cookies kept in the shared AdfsLoginCookies instance, so this test starts without
    // any an earlier test in the same JVM left.
    AdfsLoginCookies.getAdfsLoginCookies().cookies = null;
    SharepointPropertiesWrapper properties = online(SignInFixture.PASSWORD);
    properties.adfsStsIssuerUri = SignInFixture.ADFS_ISSUER_URI;
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, SignInFixture.SIGN_IN)) {
      assertEquals(2, fixture.siteData("/sites/dev/", properties).getListsOrLibraries().size());
    }
  }

  @Test
  public void aWrongPasswordFailsTheLogin() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, SignInFixture.SIGN_IN)) {
      // The failure is thrown while building the service, before any list is read.
      RuntimeException e = assertThrows(RuntimeException.class, () -> fixture.siteData("/sites/dev/", online("wrong")));
      assertEquals("Could not authenticate with Microsoft Office 365 Online Login Server.", e.getMessage());
      assertTrue(e.getCause().getMessage().startsWith("Could not get a security token from "));
    }
  }
}
