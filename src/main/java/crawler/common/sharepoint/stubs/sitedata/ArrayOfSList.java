/*
 * JAXB binding for the list of _sList elements in a GetListCollection answer. getSList creates the
 * list on first use, so it never returns null and callers may add to it.
 */
package crawler.common.sharepoint.stubs.sitedata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSList", propOrder = {"sList"})
public class ArrayOfSList {
  @XmlElement(name = "_sList")
  protected List<SList> sList;

  public List<SList> getSList() {
    if (sList == null) {
      sList = new ArrayList<>();
    }
    return sList;
  }
}
