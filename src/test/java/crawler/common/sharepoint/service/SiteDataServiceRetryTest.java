package crawler.common.sharepoint.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
