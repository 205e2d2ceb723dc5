package crawler.common.sharepoint.ldap;

import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Reads AD groups and their members over LDAP, with the connection settings of the wrapper.
 */
public class LdapService {
  private final SharepointPropertiesWrapper sharepointPropertiesWrapper;
  private DirContext context;

  public LdapService(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
  }

  /**
   * Opens the LDAP context, bound as LdapUtil.buildLdapEnv says.
   */
  public void init() throws NamingException {
    context = new InitialDirContext(LdapUtil.buildLdapEnv(sharepointPropertiesWrapper));
  }

  /**
   * Returns the DN of the group under the search base whose cn or sAMAccountName is the given
   * name; a DOMAIN\ prefix is dropped. Throws NameNotFoundException when there is no such group.
   */
  public String getDistinguishedName(String groupName) throws NamingException {
    String name = groupName.substring(groupName.indexOf('\\') + 1);
    SearchControls controls = new SearchControls();
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(new String[0]);
    NamingEnumeration<SearchResult> results = context.search(sharepointPropertiesWrapper.ldapSearchBase,
        "(&(objectClass=group)(|(cn={0})(sAMAccountName={0})))", new Object[] {name}, controls);
    try {
      if (!results.hasMore()) {
        throw new NameNotFoundException("No AD group named " + groupName);
      }
      return results.next().getNameInNamespace();
    } finally {
      results.close();
    }
  }

  /**
   * Adds the members of the group with the given DN to users and groups, and those of its nested
   * groups to any depth. visited holds the lower-cased DNs already seen (null to start a walk), so
   * each member is added once and a cycle of groups ends the walk.
   */
  public void getADGroupMembers(String groupDn, List<User> users, List<Group> groups, Set<String> visited) throws NamingException {
    if (visited == null) {
      visited = new HashSet<>();
      visited.add(groupDn.toLowerCase());
    }
    Attribute members = context.getAttributes(new LdapName(groupDn), new String[] {"member"}).get("member");
    for (int index = 0; members != null && index < members.size(); index++) {
      String dn = (String) members.get(index);
      if (!visited.add(dn.toLowerCase())) {
        continue;
      }
      Attributes attributes = context.getAttributes(new LdapName(dn), new String[] {"objectClass", "cn", "sAMAccountName"});
      String cn = (String) attributes.get("cn").get();
      String accountName = (String) attributes.get("sAMAccountName").get();
      if (attributes.get("objectClass").contains("group")) {
        Group group = new Group();
        group.id = dn;
        group.name = cn;
        group.loginName = accountName;
        group.nameInAcl = sharepointPropertiesWrapper.domain + "\\" + accountName;
        group.sharepointGroup = false;
        groups.add(group);
        getADGroupMembers(dn, users, groups, visited);
      } else {
        User user = new User();
        user.id = dn;
        user.name = cn;
        user.nameInAcl = sharepointPropertiesWrapper.domain + "\\" + accountName;
        users.add(user);
      }
    }
  }

  /**
   * Closes the LDAP context.
   */
  public void close() throws NamingException {
    if (context != null) {
      context.close();
    }
  }
}
