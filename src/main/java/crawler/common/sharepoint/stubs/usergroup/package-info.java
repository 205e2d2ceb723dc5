/**
 * Makes the usergroup stubs' elements namespace-qualified in the same namespace that
 * UserGroupSoap.NS names.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "http://schemas.microsoft.com/sharepoint/soap/directory/",
    elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package crawler.common.sharepoint.stubs.usergroup;
