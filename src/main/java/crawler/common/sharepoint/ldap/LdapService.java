package crawler.common.sharepoint.ldap;

import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

public class LdapService {
  private final SharepointPropertiesWrapper sharepointPropertiesWrapper;

  public LdapService(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
  }

  public void init() throws NamingException {
    throw new UnsupportedOperationException("TODO");
  }

  public String getDistinguishedName(String groupName) throws NamingException {
    throw new UnsupportedOperationException("TODO");
  }

  public void getADGroupMembers(String groupDn, List<User> users, List<Group> groups, Set<String> visited) throws NamingException {
    throw new UnsupportedOperationException("TODO");
  }

  public void close() {
  }
}
