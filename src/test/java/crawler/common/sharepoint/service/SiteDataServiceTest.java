package crawler.common.sharepoint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.exception.SharepointForbiddenException;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.exception.SharepointServiceUnavailableException;
import crawler.common.sharepoint.exception.SharepointUnauthorizedException;

import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.junit.Test;

public class SiteDataServiceTest {

  @Test
  public void readsSitesListsAndMetadata() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, null)) {
      // The root service walks the virtual server, then each content database, to collect the
      // sites; the expected order is that of the farm data.
      SiteDataService root = fixture.siteData("/", SharepointFixture.properties("secret"));
      List<String> sites = root.getSitesFromSiteCollections().stream().map(s -> s.url).collect(Collectors.toList());
      assertEquals(List.of(fixture.url + "/", fixture.url + "/sites/dev/", fixture.url + "/sites/sales/"), sites);

      SiteDataService dev = fixture.siteData("/sites/dev/", SharepointFixture.properties("secret"));
      List<ListOrLibrary> lists = dev.getListsOrLibraries();
      assertEquals(2, lists.size());
      // The lists keep farm order: index 0 is Documents, index 1 Announcements.
      assertEquals("/sites/dev/Lists/Announcements/AllItems.aspx", lists.get(1).relativeUrl);
      assertEquals("GenericList", lists.get(1).type);
      // getListIdByUrl finds a list by its DefaultViewUrl and must give the same ID the list
      // collection did.
      assertEquals(lists.get(1).id, dev.getListIdByUrl("/sites/dev/Lists/Announcements/AllItems.aspx"));
      // Any exception type passes, since only that an unknown URL fails is pinned.
      assertThrows(Exception.class, () -> dev.getListIdByUrl("/sites/dev/Lists/Unknown/AllItems.aspx"));

      Map<String, Object> site = new HashMap<>();
      dev.getContentBySiteOrList(ObjectType.SITE, null, null, null, false, false, site, null, null, null, null, null);
      assertEquals("Development", site.get("Title"));
      Map<String, Object> list = new HashMap<>();
      dev.getContentBySiteOrList(ObjectType.LIST, lists.get(0).id, null, null, false, false, list, null, null, null, null, null);
      assertEquals("Documents", list.get("Title"));
      Map<String, Object> item = new HashMap<>();
      dev.getContentByListItem(ObjectType.LIST_ITEM, lists.get(1).id, null, "1", false, false, item, null, null, null, null, null);
      assertEquals("Release day", item.get("ows_Title"));
      assertEquals("List_Item", item.get("type"));
    }
  }

  @Test
  public void turnsHttpAndSoapErrorsIntoTheProjectsExceptions() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, null)) {
      SiteDataService wrongPassword = fixture.siteData("/sites/dev/", SharepointFixture.properties("wrong"));
      assertThrows(SharepointUnauthorizedException.class, wrongPassword::getListsOrLibraries);
    }
    // 418 has no exception class of its own and stands for any other status, which must give the
    // general SharepointHttpException; Map.of has no fixed order, but each entry gets its own
    // fixture.
    Map<String, Class<? extends Exception>> errors = Map.of("403", SharepointForbiddenException.class,
        "404", SharepointNotFoundException.class,
        "503", SharepointServiceUnavailableException.class, "418", SharepointHttpException.class);
    for (Map.Entry<String, Class<? extends Exception>> error : errors.entrySet()) {
      try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.site("status='" + error.getKey() + "'"), null)) {
        Exception e = assertThrows(Exception.class, fixture.siteData("/s/", SharepointFixture.properties("secret"))::getListsOrLibraries);
        // The status is the assertion message, so a failure names the status that mapped wrongly.
        assertEquals(error.getKey(), error.getValue(), e.getClass());
      }
    }
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.site("fault='List does not exist.|0x82000006'"), null)) {
      SharepointException e = assertThrows(SharepointException.class, fixture.siteData("/s/", SharepointFixture.properties("secret"))::getListsOrLibraries);
      assertTrue(e.getMessage(), e.getMessage().contains("error string: \"List does not exist.\", errorCode: \"0x82000006\""));
    }
  }

  @Test
  public void returnsTheSitesFoundBeforeA401() throws Exception {
    SharepointFixture.assertSitesFoundBeforeA401AreReturned();
  }

  @Test
  public void timesOutOnASlowAnswer() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.site("delayMs='2000'"), null)) {
      SharepointPropertiesWrapper properties = SharepointFixture.properties("secret");
      properties.servicesTimeout = 300;
      TimeoutException e = assertThrows(TimeoutException.class, fixture.siteData("/s/", properties)::getListsOrLibraries);
      assertTrue(e.getMessage().contains("sharepoint_services_timeout = 300"));
    }
  }

  @Test
  public void dropsForbiddenCharacterReferencesOnlyWhenAsked() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.site("badChar='true'"), null)) {
      SharepointPropertiesWrapper properties = SharepointFixture.properties("secret");
      Map<String, Object> site = new HashMap<>();
      assertThrows(Exception.class, () -> fixture.siteData("/s/", properties)
          .getContentBySiteOrList(ObjectType.SITE, null, null, null, false, false, site, null, null, null, null, null));
      // The same properties object is changed and a fresh service built from it, so only the flag
      // differs; Title S comes from the Title attribute of site().
      properties.replaceInvalidXmlEntities = true;
      fixture.siteData("/s/", properties).getContentBySiteOrList(ObjectType.SITE, null, null, null, false, false, site, null, null, null, null, null);
      assertEquals("S", site.get("Title"));
    }
  }
}
