/*
 * JAXB response body for GetUserCollectionFromGroup. Its nested result class keeps the returned
 * XML untyped, as text and DOM elements in document order, for callers to read themselves.
 */
package crawler.common.sharepoint.stubs.usergroup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of GetUserCollectionFromGroup: the group's users as an XML fragment.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getUserCollectionFromGroupResult"})
@XmlRootElement(name = "GetUserCollectionFromGroupResponse")
public class GetUserCollectionFromGroupResponse {
  // Null when the response holds no GetUserCollectionFromGroupResult element.
  @XmlElement(name = "GetUserCollectionFromGroupResult")
  protected GetUserCollectionFromGroupResult getUserCollectionFromGroupResult;

  public GetUserCollectionFromGroupResult getGetUserCollectionFromGroupResult() {
    return getUserCollectionFromGroupResult;
  }

  // Holds whatever the result element contains, because no typed schema is bound for its children.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {"content"})
  public static class GetUserCollectionFromGroupResult {
    // XmlMixed together with XmlAnyElement keeps text nodes as Strings and each unknown child
    // element as a DOM Element.
    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;

    // Creates an empty list on first call, so callers get a list rather than null even when the
    // element was empty.
    public List<Object> getContent() {
      if (content == null) {
        content = new ArrayList<>();
      }
      return content;
    }
  }
}
