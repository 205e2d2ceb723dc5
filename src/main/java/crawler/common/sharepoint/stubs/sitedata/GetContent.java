/*
 * JAXB request body of SiteData's GetContent. Its fields are bound directly and written in
 * propOrder order, matching the parameters of SiteDataSoap.getContent.
 */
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
  // This is the only required element. String fields left null are omitted, while the two booleans
  // are primitives and are always sent.
  @XmlElement(required = true)
  protected ObjectType objectType;
  @XmlElement
  protected String objectId;
  @XmlElement
  protected String folderUrl;
  @XmlElement
  protected String itemId;
  @XmlElement
  protected boolean retrieveChildItems;
  @XmlElement
  protected boolean securityOnly;
  @XmlElement
  protected String lastItemIdOnPage;
}
