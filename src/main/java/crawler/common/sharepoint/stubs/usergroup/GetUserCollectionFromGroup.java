/*
 * JAXB request body for the UserGroup service's GetUserCollectionFromGroup call, which carries a
 * single group name.
 */
package crawler.common.sharepoint.stubs.usergroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of GetUserCollectionFromGroup.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"groupName"})
@XmlRootElement(name = "GetUserCollectionFromGroup")
public class GetUserCollectionFromGroup {
  // Written as a groupName element in the namespace that the package's XmlSchema sets. By JAXB's
  // defaults, a null name is left out of the message.
  @XmlElement
  protected String groupName;
}
