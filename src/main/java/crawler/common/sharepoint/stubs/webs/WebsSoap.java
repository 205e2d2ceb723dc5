package crawler.common.sharepoint.stubs.webs;

import javax.jws.WebService;

/**
 * Port of Sharepoint's Webs web service. No call of it is used yet.
 */
@WebService(targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/", name = "WebsSoap")
public interface WebsSoap {
}
