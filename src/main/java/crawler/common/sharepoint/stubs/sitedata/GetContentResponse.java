/*
 * JAXB response body of GetContent: the content as an XML string, plus lastItemIdOnPage, which the
 * port hands back through its INOUT holder for paging.
 */
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of GetContent: the content as an XML string, and the paging position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getContentResult", "lastItemIdOnPage"})
@XmlRootElement(name = "GetContentResponse")
public class GetContentResponse {
  @XmlElement(name = "GetContentResult")
  protected String getContentResult;
  // This field has no getter here, and callers read it from the port's Holder.
  @XmlElement
  protected String lastItemIdOnPage;

  public String getGetContentResult() {
    return getContentResult;
  }
}
