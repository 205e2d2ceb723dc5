/*
 * Checks SiteDataService with retries on: a 503 that stops after two requests, the sites kept
 * after a 401, and an Online login repeated up to the retry limit.
 */
package crawler.common.sharepoint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import crawler.common.sharepoint.util.SharepointConstants;

import org.junit.Test;

import standin.SignInFixture;

/**
 * Runs with connectors.sharepoint.retry.enabled=true.
 */
public class SiteDataServiceRetryTest {

  @Test
  public void retriesAnUnavailableService() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.site("status='503' failures='2'"), null)) {
      assertEquals("L", fixture.siteData("/s/", SharepointFixture.properties("secret")).getListsOrLibraries().get(0).id);
    }
  }

  @Test
  public void returnsTheSitesFoundBeforeA401() throws Exception {
    SharepointFixture.assertSitesFoundBeforeA401AreReturned();
  }

  @Test
  public void retriesAnOnlineLoginThatGetsNoCookies() throws Exception {
    // an on-premises site has no Sharepoint Online sign-in, so it never sets the login cookies
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, null)) {
      // SIGN_IN is shared by the whole JVM, so the count is taken before the call and only the
      // difference, one login per attempt, is checked.
      int logins = SignInFixture.SIGN_IN.logins();
      RuntimeException e = assertThrows(RuntimeException.class,
          () -> fixture.siteData("/sites/dev/", SharepointOnlineTest.online(SignInFixture.PASSWORD)));
      assertEquals("Could not authenticate with Microsoft Office 365 Online Login Server.", e.getMessage());
      assertEquals(SharepointConstants.RETRY_STOP_AFTER_ATTEMPT, SignInFixture.SIGN_IN.logins() - logins);
    }
  }
}
