/*
 * JAX-WS port for the GetUserCollectionFromGroup operation, offered in three forms: a blocking
 * call, a polling call and a callback call. All three use the same wrapper beans and SOAPAction,
 * so the runtime maps them to one WSDL operation. The blocking form returns only the unwrapped
 * result. The two async forms hand back the whole response wrapper.
 */
package crawler.common.sharepoint.stubs.usergroup;

import java.util.concurrent.Future;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.Response;
import javax.xml.ws.ResponseWrapper;

/**
 * Port of Sharepoint's UserGroup web service (document/literal wrapped, SOAP 1.1), with the calls
 * this project makes.
 */
@WebService(targetNamespace = UserGroupSoap.NS, name = "UserGroupSoap")
public interface UserGroupSoap {
  /**
   * Target namespace of the port, the prefix of the SOAPAction and the namespace of every wrapper
   * and parameter. It equals the namespace in the usergroup package's XmlSchema, which the wrapper
   * beans are bound to.
   */
  String NS = "http://schemas.microsoft.com/sharepoint/soap/directory/";

  /**
   * Blocking form: the runtime unwraps the response bean and returns only its result member, which
   * is null when that element is absent.
   */
  @WebMethod(operationName = "GetUserCollectionFromGroup", action = NS + "GetUserCollectionFromGroup")
  @WebResult(name = "GetUserCollectionFromGroupResult", targetNamespace = NS)
  @RequestWrapper(localName = "GetUserCollectionFromGroup", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroup")
  @ResponseWrapper(localName = "GetUserCollectionFromGroupResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse")
  GetUserCollectionFromGroupResponse.GetUserCollectionFromGroupResult getUserCollectionFromGroup(
      @WebParam(name = "groupName", targetNamespace = NS) String groupName);

  /**
   * Polling form: get() on the returned Response blocks until the whole response wrapper arrives,
   * or throws if the call failed.
   */
  @WebMethod(operationName = "GetUserCollectionFromGroup", action = NS + "GetUserCollectionFromGroup")
  @RequestWrapper(localName = "GetUserCollectionFromGroup", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroup")
  @ResponseWrapper(localName = "GetUserCollectionFromGroupResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse")
  Response<GetUserCollectionFromGroupResponse> getUserCollectionFromGroupAsync(
      @WebParam(name = "groupName", targetNamespace = NS) String groupName);

  /**
   * Callback form: the runtime passes the outcome to asyncHandler.handleResponse. The asyncHandler
   * is a local parameter and is not sent. The Future can be used to wait for the call or cancel
   * it.
   */
  @WebMethod(operationName = "GetUserCollectionFromGroup", action = NS + "GetUserCollectionFromGroup")
  @RequestWrapper(localName = "GetUserCollectionFromGroup", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroup")
  @ResponseWrapper(localName = "GetUserCollectionFromGroupResponse", targetNamespace = NS, className = "crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse")
  Future<?> getUserCollectionFromGroupAsync(
      @WebParam(name = "groupName", targetNamespace = NS) String groupName,
      @WebParam(name = "asyncHandler", targetNamespace = "") AsyncHandler<GetUserCollectionFromGroupResponse> asyncHandler);
}
