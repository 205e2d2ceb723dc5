/*
 * JAX-WS endpoint interface for the SiteData web service. Each of its two operations, GetContent
 * and GetListCollection, is declared in three forms: synchronous with Holder out-parameters,
 * polling that returns a Response, and callback that takes an AsyncHandler and returns a Future.
 * The RequestWrapper and ResponseWrapper annotations name the JAXB classes that carry the bodies,
 * so parameter names must match those classes' fields. Every action is NS followed by the
 * operation name and is sent as the SOAPAction.
 */
package crawler.common.sharepoint.stubs.sitedata;

import java.util.concurrent.Future;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.Response;
import javax.xml.ws.ResponseWrapper;

/**
 * Port of Sharepoint's SiteData web service (document/literal wrapped, SOAP 1.1), with the calls
 * this project makes.
 */
@WebService(targetNamespace = SiteDataSoap.NS, name = "SiteDataSoap")
public interface SiteDataSoap {
  /**
   * Target namespace of the service, used by the request and response wrappers and by every
   * parameter.
   */
  String NS = "http://schemas.microsoft.com/sharepoint/soap/";

  /**
   * Synchronous call that blocks until the answer arrives. lastItemIdOnPage is INOUT: the caller
   * sets it to resume paging and reads the new position from it afterwards, and the content string
   * comes back in getContentResult.
   */
  @WebMethod(operationName = "GetContent", action = NS + "GetContent")
  @RequestWrapper(localName = "GetContent", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetContent")
  @ResponseWrapper(localName = "GetContentResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetContentResponse")
  void getContent(
      @WebParam(name = "objectType", targetNamespace = NS) ObjectType objectType,
      @WebParam(name = "objectId", targetNamespace = NS) String objectId,
      @WebParam(name = "folderUrl", targetNamespace = NS) String folderUrl,
      @WebParam(name = "itemId", targetNamespace = NS) String itemId,
      @WebParam(name = "retrieveChildItems", targetNamespace = NS) boolean retrieveChildItems,
      @WebParam(name = "securityOnly", targetNamespace = NS) boolean securityOnly,
      @WebParam(name = "lastItemIdOnPage", targetNamespace = NS, mode = WebParam.Mode.INOUT) Holder<String> lastItemIdOnPage,
      @WebParam(name = "GetContentResult", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<String> getContentResult);

  /**
   * Polling form that returns at once with a Response whose get waits for and yields the
   * GetContentResponse wrapper.
   */
  @WebMethod(operationName = "GetContent", action = NS + "GetContent")
  @RequestWrapper(localName = "GetContent", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetContent")
  @ResponseWrapper(localName = "GetContentResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetContentResponse")
  Response<GetContentResponse> getContentAsync(
      @WebParam(name = "objectType", targetNamespace = NS) ObjectType objectType,
      @WebParam(name = "objectId", targetNamespace = NS) String objectId,
      @WebParam(name = "folderUrl", targetNamespace = NS) String folderUrl,
      @WebParam(name = "itemId", targetNamespace = NS) String itemId,
      @WebParam(name = "retrieveChildItems", targetNamespace = NS) boolean retrieveChildItems,
      @WebParam(name = "securityOnly", targetNamespace = NS) boolean securityOnly,
      @WebParam(name = "lastItemIdOnPage", targetNamespace = NS, mode = WebParam.Mode.INOUT) Holder<String> lastItemIdOnPage,
      @WebParam(name = "GetContentResult", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<String> getContentResult);

  /**
   * Callback form: the handler receives the Response when the call completes, and the returned
   * Future can be waited on or cancelled. UserGroupService uses this pattern on its own port, with
   * a SharepointResponseWrapper as the handler.
   */
  @WebMethod(operationName = "GetContent", action = NS + "GetContent")
  @RequestWrapper(localName = "GetContent", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetContent")
  @ResponseWrapper(localName = "GetContentResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetContentResponse")
  Future<?> getContentAsync(
      @WebParam(name = "objectType", targetNamespace = NS) ObjectType objectType,
      @WebParam(name = "objectId", targetNamespace = NS) String objectId,
      @WebParam(name = "folderUrl", targetNamespace = NS) String folderUrl,
      @WebParam(name = "itemId", targetNamespace = NS) String itemId,
      @WebParam(name = "retrieveChildItems", targetNamespace = NS) boolean retrieveChildItems,
      @WebParam(name = "securityOnly", targetNamespace = NS) boolean securityOnly,
      @WebParam(name = "lastItemIdOnPage", targetNamespace = NS, mode = WebParam.Mode.INOUT) Holder<String> lastItemIdOnPage,
      @WebParam(name = "GetContentResult", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<String> getContentResult,
      @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetContentResponse> asyncHandler);

  /**
   * Synchronous list read that takes no input and returns the result code and the site's lists
   * through the two OUT holders.
   */
  @WebMethod(operationName = "GetListCollection", action = NS + "GetListCollection")
  @RequestWrapper(localName = "GetListCollection", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetListCollection")
  @ResponseWrapper(localName = "GetListCollectionResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse")
  void getListCollection(
      @WebParam(name = "GetListCollectionResult", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<Long> getListCollectionResult,
      @WebParam(name = "vLists", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<ArrayOfSList> vLists);

  /**
   * Polling form of GetListCollection, whose Response yields the wrapper; its getVLists gives the
   * lists.
   */
  @WebMethod(operationName = "GetListCollection", action = NS + "GetListCollection")
  @RequestWrapper(localName = "GetListCollection", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetListCollection")
  @ResponseWrapper(localName = "GetListCollectionResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse")
  Response<GetListCollectionResponse> getListCollectionAsync(
      @WebParam(name = "GetListCollectionResult", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<Long> getListCollectionResult,
      @WebParam(name = "vLists", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<ArrayOfSList> vLists);

  /**
   * Callback form of GetListCollection: the handler gets the Response holding the same wrapper
   * when the call finishes.
   */
  @WebMethod(operationName = "GetListCollection", action = NS + "GetListCollection")
  @RequestWrapper(localName = "GetListCollection", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetListCollection")
  @ResponseWrapper(localName = "GetListCollectionResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse")
  Future<?> getListCollectionAsync(
      @WebParam(name = "GetListCollectionResult", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<Long> getListCollectionResult,
      @WebParam(name = "vLists", targetNamespace = NS, mode = WebParam.Mode.OUT) Holder<ArrayOfSList> vLists,
      @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetListCollectionResponse> asyncHandler);
}
