package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of GetContent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"objectType", "objectId", "folderUrl", "itemId", "retrieveChildItems", "securityOnly", "lastItemIdOnPage"})
@XmlRootElement(name = "GetContent")
public class GetContent {
  @XmlElement(required = true)
  protected ObjectType objectType;
  protected String objectId;
  protected String folderUrl;
  protected String itemId;
  protected boolean retrieveChildItems;
  protected boolean securityOnly;
  protected String lastItemIdOnPage;
}
