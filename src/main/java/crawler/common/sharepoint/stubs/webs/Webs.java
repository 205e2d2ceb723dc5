package crawler.common.sharepoint.stubs.webs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The service name and namespace must match the service element in Webs.wsdl so the runtime can
 * locate the service.
 */
@WebServiceClient(
    name = "Webs",
    targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/",
    wsdlLocation =
        "file:/home/jenkins/jenkins-slave/workspace/Fusion/Master/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Webs.wsdl"
)
public class Webs extends Service {

  public final static URL WSDL_LOCATION;

  public final static QName SERVICE =
      new QName("http://schemas.microsoft.com/sharepoint/soap/", "Webs");

  public final static QName WebsSoap =
      new QName("http://schemas.microsoft.com/sharepoint/soap/", "WebsSoap");

  public final static QName WebsSoap12 =
      new QName("http://schemas.microsoft.com/sharepoint/soap/", "WebsSoap12");
  static {
    // A malformed default URL is only logged, and WSDL_LOCATION is then null. The no-arg and
    // features-only constructors pass that null on to Service.
    URL url = null;
    try {
      url =
          new URL(
              "file:/home/jenkins/jenkins-slave/workspace/Fusion/Master/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Webs.wsdl");
    } catch (MalformedURLException e) {
      Logger.getLogger(Webs.class.getName()).log(Level.INFO,
          "Can not initialize the default wsdl from {0}",
          "file:/home/jenkins/jenkins-slave/workspace/Fusion/Master/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Webs.wsdl");
    }
    WSDL_LOCATION = url;
  }

  public Webs(URL wsdlLocation) {
    super(wsdlLocation, SERVICE);
  }

  public Webs(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  /**
   * Relies on the built-in WSDL_LOCATION computed in the static block.
   */
  public Webs() {
    super(WSDL_LOCATION, SERVICE);
  }

  /**
   * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the
   * <code>features</code> parameter will have their default values.
   */
  public Webs(WebServiceFeature ... features) {
    super(WSDL_LOCATION, SERVICE, features);
  }

  /**
   * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the
   * <code>features</code> parameter will have their default values.
   */
  public Webs(URL wsdlLocation, WebServiceFeature ... features) {
    super(wsdlLocation, SERVICE, features);
  }

  /**
   * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the
   * <code>features</code> parameter will have their default values.
   */
  public Webs(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
    super(wsdlLocation, serviceName, features);
  }

  /**
   * @return returns WebsSoap
   */
  @WebEndpoint(name = "WebsSoap")
  public WebsSoap getWebsSoap() {
    // WebsSoap here is the QName constant, and WebsSoap.class is the interface type. Both share
    // one name.
    return super.getPort(WebsSoap, WebsSoap.class);
  }

  /**
   * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the
   * <code>features</code> parameter will have their default values.
   * @return returns WebsSoap
   */
  @WebEndpoint(name = "WebsSoap")
  public WebsSoap getWebsSoap(WebServiceFeature... features) {
    return super.getPort(WebsSoap, WebsSoap.class, features);
  }

  /**
   * @return returns WebsSoap
   */
  @WebEndpoint(name = "WebsSoap12")
  public WebsSoap getWebsSoap12() {
    // Same interface as getWebsSoap, but bound through the SOAP 1.2 port, which must exist in the
    // WSDL.
    return super.getPort(WebsSoap12, WebsSoap.class);
  }

  /**
   * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the
   * <code>features</code> parameter will have their default values.
   * @return returns WebsSoap
   */
  @WebEndpoint(name = "WebsSoap12")
  public WebsSoap getWebsSoap12(WebServiceFeature... features) {
    return super.getPort(WebsSoap12, WebsSoap.class, features);
  }

}
