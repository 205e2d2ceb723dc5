package crawler.common.sharepoint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.Site;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class SiteDataServiceTest {

  @Test
  public void readsSitesListsAndMetadata() throws Exception {
    try (SharepointFixture fixture = new SharepointFixture(SharepointFixture.FARM, null)) {
      SiteDataService root = fixture.siteData("/", SharepointFixture.properties("secret"));
      List<String> sites = root.getSitesFromSiteCollections().stream().map(s -> s.url).collect(Collectors.toList());
      assertEquals(List.of(fixture.url + "/", fixture.url + "/sites/dev/", fixture.url + "/sites/sales/"), sites);

      SiteDataService dev = fixture.siteData("/sites/dev/", SharepointFixture.properties("secret"));
      List<ListOrLibrary> lists = dev.getListsOrLibraries();
      assertEquals(2, lists.size());
      assertEquals("/sites/dev/Lists/Announcements/AllItems.aspx", lists.get(1).relativeUrl);
      assertEquals("GenericList", lists.get(1).type);
      assertEquals(lists.get(1).id, dev.getListIdByUrl("/sites/dev/Lists/Announcements/AllItems.aspx"));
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
}
