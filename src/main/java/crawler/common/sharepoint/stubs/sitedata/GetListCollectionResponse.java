/*
 * JAXB response body of GetListCollection: a numeric result code and the site's lists wrapped in
 * ArrayOfSList.
 */
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of GetListCollection: a result code and the site's lists.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getListCollectionResult", "vLists"})
@XmlRootElement(name = "GetListCollectionResponse")
public class GetListCollectionResponse {
  // The result code is unmarshalled but not exposed by a getter.
  @XmlElement(name = "GetListCollectionResult")
  protected long getListCollectionResult;
  @XmlElement
  protected ArrayOfSList vLists;

  // Returns null when the answer has no vLists element.
  public ArrayOfSList getVLists() {
    return vLists;
  }
}
