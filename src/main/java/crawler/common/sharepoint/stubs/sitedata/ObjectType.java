/*
 * Enum of the objectType values that GetContent accepts. Each constant marshals as its
 * XmlEnumValue string, for example LIST_ITEM as ListItem, so renaming a constant leaves the wire
 * value unchanged.
 */
package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The kinds of object SiteData's GetContent reads.
 */
@XmlType(name = "ObjectType")
@XmlEnum
public enum ObjectType {
  @XmlEnumValue("VirtualServer") VIRTUAL_SERVER,
  @XmlEnumValue("ContentDatabase") CONTENT_DATABASE,
  @XmlEnumValue("SiteCollection") SITE_COLLECTION,
  @XmlEnumValue("Site") SITE,
  @XmlEnumValue("Folder") FOLDER,
  @XmlEnumValue("List") LIST,
  @XmlEnumValue("ListItem") LIST_ITEM,
  @XmlEnumValue("ListItemAttachments") LIST_ITEM_ATTACHMENTS
}
