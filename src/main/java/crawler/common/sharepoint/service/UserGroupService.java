/*
 * Calls the UserGroup.asmx SOAP service through BaseService's call and waitForResponse to list a
 * Sharepoint group's members. It keeps only the members flagged as domain groups and turns each
 * into a Group whose ACL name is its login name. The request runs asynchronously, and the lambda
 * blocks until the wrapper holds the answer. Exceptions are logged instead of thrown, so callers
 * get a list that may be partial.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse;
import crawler.common.sharepoint.stubs.usergroup.UserGroup;
import crawler.common.sharepoint.stubs.usergroup.UserGroupSoap;
import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client for the Sharepoint UserGroup web service.
 */
public class UserGroupService extends BaseService<UserGroupSoap> {
  private static final Logger LOG = LoggerFactory.getLogger(UserGroupService.class);

  public UserGroupService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    super(endpoint, UserGroupSoap.class, "_vti_bin/UserGroup.asmx", UserGroup.SERVICE, sharepointPropertiesWrapper);
  }

  /**
   * Returns the members of a Sharepoint group that are domain groups, as AD groups. A failure is
   * logged and gives the groups found so far.
   */
  public List<Group> getNestedADGroupsFromSharepointGroup(String groupLoginName) {
    List<Group> groups = new ArrayList<>();
    try {
      GetUserCollectionFromGroupResponse.GetUserCollectionFromGroupResult result = call(() -> {
        SharepointResponseWrapper<GetUserCollectionFromGroupResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
        // The wrapper is passed as the AsyncHandler, so the stub delivers the answer to it, and
        // its response field is read only after waitForResponse returns.
        Future<?> response = soap.getUserCollectionFromGroupAsync(groupLoginName, sharepointResponseWrapper);
        waitForResponse(sharepointResponseWrapper, response);
        return sharepointResponseWrapper.response.getGetUserCollectionFromGroupResult();
      });
      // The result is mixed content: only DOM elements are searched, and text or other nodes are
      // skipped.
      for (Object content : result.getContent()) {
        if (!(content instanceof Element)) {
          continue;
        }
        // Matches User elements in any namespace and at any depth below each element.
        NodeList users = ((Element) content).getElementsByTagNameNS("*", "User");
        for (int i = 0; i < users.getLength(); i++) {
          Element user = (Element) users.item(i);
          // The comparison ignores case, so "true" also counts, and a missing attribute gives an
          // empty string and the member is skipped.
          if ("True".equalsIgnoreCase(user.getAttribute(SharepointConstants.IS_DOMAIN_GROUP))) {
            Group group = new Group();
            // The ID attribute is looked up by the upper-cased form of the ID constant.
            group.id = user.getAttribute(SharepointConstants.ID.toUpperCase());
            group.name = user.getAttribute(SharepointConstants.NAME);
            group.loginName = user.getAttribute(SharepointConstants.LOGIN_NAME);
            // The login name is used as is, unlike LdapService, which builds the ACL name as
            // domain plus backslash plus account name.
            group.nameInAcl = group.loginName;
            groups.add(group);
          }
        }
      }
    } catch (Exception e) {
      LOG.error("Error getting the members of Sharepoint group " + groupLoginName + " from " + endpointAddress, e);
    }
    return groups;
  }
}
