package crawler.common.sharepoint.stubs.sitedata;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of GetListCollection, which takes no input.
 */
@XmlType(name = "")
@XmlRootElement(name = "GetListCollection")
public class GetListCollection {
}
