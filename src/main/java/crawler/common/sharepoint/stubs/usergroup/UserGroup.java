package crawler.common.sharepoint.stubs.usergroup;

import javax.xml.namespace.QName;

/**
 * Names of Sharepoint's UserGroup web service.
 */
public class UserGroup {
  public final static QName SERVICE = new QName(UserGroupSoap.NS, "UserGroup");
}
