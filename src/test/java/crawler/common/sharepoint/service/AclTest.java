/*
 * Builds the dev site's ACLs from an in-memory directory and a SharepointFixture farm, both
 * created afresh before each test. Users and groups already known by id, the site admins of the
 * farm root and the nestedGroups cache are passed into every lookup. The tests check which keys
 * the item, list and site ACLs end with. They also check that one Sharepoint group is expanded
 * only once across calls that share nestedGroups.
 */
package crawler.common.sharepoint.service;

import static org.junit.Assert.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.DirectoryStandIn;

/**
 * ACLs of the sample farm, with the users and groups of its sites as a crawler reads them.
 */
public class AclTest {
  /**
   * Id of the list passed to the item and list lookups below.
   */
  private static final String DOCUMENTS = "{8a1d2c3e-4b5f-4a6b-8c7d-9e0f1a2b3c4d}";
  private InMemoryDirectoryServer directory;
  private SharepointFixture sharepoint;
  private SiteDataService dev;
  private final Map<String, User> users = new TreeMap<>();
  private final Map<String, Group> groups = new TreeMap<>();
  /**
   * Shared by the calls within one test; aGroupIsExpandedOncePerLoginName depends on it to avoid a
   * second UserGroup request.
   */
  private final ConcurrentHashMap<String, Map<String, Object>> nestedGroups = new ConcurrentHashMap<>();
  /**
   * Keyed by the farm root URL plus a trailing slash; its one admin, id 1, appears in every ACL
   * checked here.
   */
  private Map<String, Set<SharepointItem>> siteAdmins;

  @Before
  public void start() throws Exception {
    directory = DirectoryStandIn.start(0, Paths.get("stubs/data/directory.ldif"));
    sharepoint = new SharepointFixture(SharepointFixture.FARM, null);
    // Starts from the fixture's login settings and points LDAP at the in-memory directory's host,
    // port and search base.
    SharepointPropertiesWrapper properties = SharepointFixture.properties("secret");
    properties.ldapHost = "127.0.0.1";
    properties.ldapPort = directory.getListenPort();
    properties.ldapSearchBase = "dc=corp,dc=example";
    dev = sharepoint.siteData("/sites/dev/", properties);
    // These ids are the keys that the expected ACL key sets below refer to, and nameInAcl equals
    // name for each user.
    User admin = user("1", "CORP\\admin");
    users.put("1", admin);
    users.put("4", user("4", "CORP\\guest"));
    users.put("5", user("5", "CORP\\alice"));
    groups.put("2", group("2", "Dev Members", "Dev Members", true));
    // Group 3 is an AD group, so its nested groups Backend and Databases are looked up through
    // LDAP.
    groups.put("3", group("3", "Engineering", "CORP\\engineering", false));
    siteAdmins = Map.of(sharepoint.url + "/", Set.of(admin));
  }

  @After
  public void stop() {
    directory.shutDown(true);
    sharepoint.close();
  }

  @Test
  public void itemAclsHoldItsMembersNestedAdGroupsAndTheParentSitesAdmins() throws Exception {
    Map<String, Object> acls = new TreeMap<>();
    dev.getContentByListItem(ObjectType.LIST_ITEM, DOCUMENTS, null, "1", false, false, new TreeMap<>(), acls, users, groups, nestedGroups, siteAdmins);
    // Besides user 5 and group 3, the item's ACL gains the nested AD groups and admin 1 from
    // siteAdmins.
    assertEquals(Set.of("1", "3", "5", "Backend", "Databases"), acls.keySet());
  }

  @Test
  public void siteAclsExpandSharepointGroupsThroughUserGroupAndLdap() throws Exception {
    Map<String, Object> acls = new TreeMap<>();
    dev.getContentBySiteOrList(ObjectType.SITE, null, null, null, false, false, null, acls, users, groups, nestedGroups, siteAdmins);
    // Group 2 stays as id 2. Engineering is added under its name, along with its nested AD groups.
    assertEquals(Set.of("1", "2", "Engineering", "Backend", "Databases"), acls.keySet());
  }

  @Test
  public void aGroupIsExpandedOncePerLoginName() throws Exception {
    // Looks up item 2 only to fill nestedGroups; its metadata and ACL maps are discarded.
    dev.getContentByListItem(ObjectType.LIST_ITEM, DOCUMENTS, null, "2", false, false, new TreeMap<>(), new TreeMap<>(), users, groups, nestedGroups, siteAdmins);
    Map<String, Object> acls = new TreeMap<>();
    dev.getContentBySiteOrList(ObjectType.LIST, DOCUMENTS, null, null, false, false, null, acls, users, groups, nestedGroups, siteAdmins);
    assertEquals(Set.of("1", "2", "5", "Engineering", "Backend", "Databases"), acls.keySet());
    // calls counts the requests for that operation and group name. A count of one shows the list
    // lookup took Dev Members' members from nestedGroups.
    assertEquals(1, sharepoint.sharepoint.calls("GetUserCollectionFromGroup Dev Members"));
  }

  private static User user(String id, String name) {
    User user = new User();
    user.id = id;
    user.name = name;
    user.nameInAcl = name;
    return user;
  }

  /**
   * nameInAcl and loginName both take loginName, by which nested members are resolved.
   */
  private static Group group(String id, String name, String loginName, boolean sharepointGroup) {
    Group group = new Group();
    group.id = id;
    group.name = name;
    group.nameInAcl = loginName;
    group.loginName = loginName;
    group.sharepointGroup = sharepointGroup;
    return group;
  }
}
