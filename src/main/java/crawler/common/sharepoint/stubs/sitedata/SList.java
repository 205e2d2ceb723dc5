/*
 * JAXB binding of one _sList element, read by field access under capitalised element names in
 * propOrder order. Only the internal name, default view URL and base type have getters. The other
 * values are unmarshalled but readable only within the package or subclasses.
 */
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One list of a site as GetListCollection describes it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "_sList", propOrder = {"internalName", "title", "description", "baseType", "baseTemplate",
    "defaultViewUrl", "lastModified", "permId", "inheritedSecurity", "allowAnonymousAccess",
    "anonymousViewListItems", "readSecurity"})
public class SList {
  @XmlElement(name = "InternalName")
  protected String internalName;
  @XmlElement(name = "Title")
  protected String title;
  @XmlElement(name = "Description")
  protected String description;
  @XmlElement(name = "BaseType")
  protected String baseType;
  @XmlElement(name = "BaseTemplate")
  protected String baseTemplate;
  @XmlElement(name = "DefaultViewUrl")
  protected String defaultViewUrl;
  @XmlElement(name = "LastModified")
  protected String lastModified;
  @XmlElement(name = "PermId")
  protected String permId;
  // Primitive fields default to false or 0 when their element is absent, so an absent value cannot
  // be told from a false or zero one.
  @XmlElement(name = "InheritedSecurity")
  protected boolean inheritedSecurity;
  @XmlElement(name = "AllowAnonymousAccess")
  protected boolean allowAnonymousAccess;
  @XmlElement(name = "AnonymousViewListItems")
  protected boolean anonymousViewListItems;
  @XmlElement(name = "ReadSecurity")
  protected int readSecurity;

  // Returns the list's internal name, as the InternalName element gave it.
  public String getInternalName() {
    return internalName;
  }

  public String getDefaultViewUrl() {
    return defaultViewUrl;
  }

  public String getBaseType() {
    return baseType;
  }
}
