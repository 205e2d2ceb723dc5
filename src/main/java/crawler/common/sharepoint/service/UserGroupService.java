package crawler.common.sharepoint.service;

import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.List;

public class UserGroupService {
  public UserGroupService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
  }

  public void init() {
  }

  public List<Group> getNestedADGroupsFromSharepointGroup(String groupLoginName) {
    throw new UnsupportedOperationException("TODO");
  }
}
