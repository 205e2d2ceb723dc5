/*
 * Runs LdapService against an in-memory directory loaded from the directory.ldif data and started
 * once for the class. Each test builds a fresh service with the crawler credentials, the CORP
 * domain and the corp search base, and closes it afterwards. The tests cover finding a group's
 * distinguished name with or without a domain prefix, getting NameNotFoundException for a user's
 * name, and collecting nested AD group members even though the data holds a membership cycle.
 */
package crawler.common.sharepoint.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javax.naming.NameNotFoundException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.DirectoryStandIn;

public class LdapServiceTest {
  private static InMemoryDirectoryServer directory;
  private LdapService ldapService;

  @BeforeClass
  public static void startDirectory() throws Exception {
    // Port 0 picks a free port, which init reads back through getListenPort.
    directory = DirectoryStandIn.start(0, Paths.get("stubs/data/directory.ldif"));
  }

  @AfterClass
  public static void stopDirectory() {
    directory.shutDown(true);
  }

  @Before
  public void init() throws Exception {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    wrapper.ldapHost = "127.0.0.1";
    wrapper.ldapPort = directory.getListenPort();
    wrapper.ldapSearchBase = "dc=corp,dc=example";
    wrapper.username = "crawler";
    wrapper.password = "secret";
    wrapper.domain = "CORP";
    ldapService = new LdapService(wrapper);
    ldapService.init();
  }

  @After
  public void close() throws Exception {
    ldapService.close();
  }

  @Test
  public void findsGroupByPlainOrDomainName() throws Exception {
    assertEquals("cn=Backend,ou=Groups,dc=corp,dc=example", ldapService.getDistinguishedName("Backend"));
    // The CORP prefix does not change the result, so both name forms find the same group entry.
    assertEquals("cn=Backend,ou=Groups,dc=corp,dc=example", ldapService.getDistinguishedName("CORP\\Backend"));
  }

  @Test(expected = NameNotFoundException.class)
  public void unknownGroupIsNotFound() throws Exception {
    ldapService.getDistinguishedName("alice");
  }

  @Test
  public void walksNestedGroupsUntilTheCycle() throws Exception {
    List<User> users = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    // Results are collected into the two lists passed in, not returned.
    ldapService.getADGroupMembers(ldapService.getDistinguishedName("Engineering"), users, groups, null);

    assertEquals(List.of("alice", "bob", "carol"), users.stream().map(u -> u.name).sorted().collect(Collectors.toList()));
    // Each nested group appears once despite the cycle, and Engineering, the starting group, is
    // not among them.
    assertEquals(List.of("Backend", "Databases"), groups.stream().map(g -> g.name).sorted().collect(Collectors.toList()));
    // groups.get(1) relies on the walk listing Databases second. AD groups get a domain-prefixed
    // nameInAcl and sharepointGroup false.
    assertEquals("CORP\\Databases", groups.get(1).nameInAcl);
    assertFalse(groups.get(1).sharepointGroup);
  }
}
