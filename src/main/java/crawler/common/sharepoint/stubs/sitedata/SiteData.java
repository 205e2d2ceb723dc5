/*
 * Client factory for the SiteData SOAP service, built on javax.xml.ws.Service. A static block
 * turns a fixed file URL into the default WSDL location once, when the class loads. Each
 * constructor hands the base class a WSDL location and a service name, taking either the caller's
 * values or the defaults. Each getter then returns a proxy typed as SiteDataSoap, bound to either
 * the SiteDataSoap or the SiteDataSoap12 port of that service.
 */
package crawler.common.sharepoint.stubs.sitedata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(
    name = "SiteData",
    targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/",
    wsdlLocation =
        "file:/home/jenkins/jenkins-slave/workspace/Fusion/Master/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/SiteData.wsdl"
)
public class SiteData extends Service {

  /**
   * Assigned once in the static block; stays null when the URL literal cannot be parsed.
   */
  public final static URL WSDL_LOCATION;

  /**
   * Service name used by every constructor that is not given one; it must match a service element
   * in the WSDL.
   */
  public final static QName SERVICE =
      new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteData");

  /**
   * Port name passed to getPort; both getter pairs return the same SiteDataSoap interface and
   * differ only in this port name.
   */
  public final static QName SiteDataSoap =
      new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteDataSoap");

  public final static QName SiteDataSoap12 =
      new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteDataSoap12");
  static {
    // Starting at null lets the final field be assigned on both the success path and the exception
    // path.
    URL url = null;
    try {
      url =
          new URL(
              "file:/home/jenkins/jenkins-slave/workspace/Fusion/Master/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/SiteData.wsdl");
    } catch (MalformedURLException e) {
      // The failure is only logged at INFO, so class loading still succeeds.
      Logger.getLogger(SiteData.class.getName()).log(Level.INFO,
          "Can not initialize the default wsdl from {0}",
          "file:/home/jenkins/jenkins-slave/workspace/Fusion/Master/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/SiteData.wsdl");
    }
    // A single assignment after the try/catch satisfies the definite-assignment rule for the
    // static final field.
    WSDL_LOCATION = url;
  }

  public SiteData(URL wsdlLocation) {
    super(wsdlLocation, SERVICE);
  }

  /**
   * Lets the same client bind to a service of another name in the given WSDL.
   */
  public SiteData(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  public SiteData() {
    super(WSDL_LOCATION, SERVICE);
  }

  /**
   * Features go to the service itself, so they apply to every port later obtained from it.
   */
  public SiteData(WebServiceFeature ... features) {
    super(WSDL_LOCATION, SERVICE, features);
  }

  public SiteData(URL wsdlLocation, WebServiceFeature ... features) {
    super(wsdlLocation, SERVICE, features);
  }

  public SiteData(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
    super(wsdlLocation, serviceName, features);
  }

  /**
   @return returns SiteDataSoap
   */
  @WebEndpoint(name = "SiteDataSoap")
  public SiteDataSoap getSiteDataSoap() {
    // getPort returns a dynamic proxy, and its endpoint address comes from the named port in the
    // WSDL.
    return super.getPort(SiteDataSoap, SiteDataSoap.class);
  }

  /**
   @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in
   the <code>features</code> parameter will have their default values.
   @return returns SiteDataSoap
   */
  @WebEndpoint(name = "SiteDataSoap")
  public SiteDataSoap getSiteDataSoap(WebServiceFeature... features) {
    return super.getPort(SiteDataSoap, SiteDataSoap.class, features);
  }

  /**
   @return returns SiteDataSoap
   */
  @WebEndpoint(name = "SiteDataSoap12")
  public SiteDataSoap getSiteDataSoap12() {
    // Same interface as above, but the proxy uses the binding and address of the SiteDataSoap12
    // port.
    return super.getPort(SiteDataSoap12, SiteDataSoap.class);
  }

  /**
   @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in
   the <code>features</code> parameter will have their default values.
   @return returns SiteDataSoap
   */
  @WebEndpoint(name = "SiteDataSoap12")
  public SiteDataSoap getSiteDataSoap12(WebServiceFeature... features) {
    return super.getPort(SiteDataSoap12, SiteDataSoap.class, features);
  }

}
