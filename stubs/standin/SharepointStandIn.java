/*
 * Stands in for a Sharepoint farm's SOAP web services under /_vti_bin/ (SiteData and UserGroup).
 * Not a rebuild of Sharepoint: it answers each call from the farm data it is given, computed from
 * the request, and answers 404 under a site URL that the data holds no site for (but the farm's
 * root /). On-premises it checks Basic credentials (DOMAIN and user) against the data; for
 * Sharepoint Online it lets the sign-in stand-in check the login cookies and digest. A site's data
 * (or a content database's) can make it answer an HTTP status (status, for the first failures requests), a SOAP fault
 * (fault="errorstring|errorcode"), slowly over delayMs or with a forbidden character reference
 * (badChar).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharepointStandIn implements HttpHandler {
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String SITE_DATA_NS = "http://schemas.microsoft.com/sharepoint/soap/";
  private static final String DIRECTORY_NS = SITE_DATA_NS + "directory/";
  /**
   * Test-only settings that a real farm has no counterpart for; attributes() keeps them out of
   * every answer, and the spaces around each name make contains match whole names only.
   */
  private static final String CONTROL_ATTRIBUTES = " url status failures fault delayMs badChar ";

  private final Element farm;
  private final SignInStandIn online;
  private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

  /**
   * @param farmXml the farm: its account, content databases, sites, lists, items and groups
   * @param online  the sign-in stand-in for Sharepoint Online, or null for on-premises
   */
  public SharepointStandIn(String farmXml, SignInStandIn online) throws Exception {
    this.farm = parse(farmXml);
    this.online = online;
  }

  public void register(HttpServer server) {
    server.createContext("/", this);
    if (online != null) {
      online.registerSite(server);
    }
  }

  /** How many times an operation (or a request to a site URL, under that URL) was called. */
  public int calls(String operation) {
    return calls.getOrDefault(operation, new AtomicInteger()).get();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      // read the whole request first, so that a client still sending it never meets an early answer
      String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String path = exchange.getRequestURI().getPath();
      int service = path.indexOf("/_vti_bin/");
      if (service < 0) {
        send(exchange, 404, "text/plain", "Not found");
        return;
      }
      if (online != null ? !online.accepts(exchange) : !authorized(exchange)) {
        if (online == null) {
          exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Sharepoint\"");
        }
        send(exchange, online != null ? 403 : 401, "text/plain", online != null ? "Forbidden" : "Unauthorized");
        return;
      }
      String siteUrl = path.substring(0, service + 1);
      Element site = find(farm, "site", "url", siteUrl);
      if (site == null && !siteUrl.equals("/")) {
        send(exchange, 404, "text/plain", "Not found");
        return;
      }
      Element body = firstChild(firstChild(parse(request), "Body"), null);
      String operation = body.getLocalName();
      count(operation);
      if ("ContentDatabase".equals(text(body, "objectType"))) {
        site = find(farm, "database", "id", text(body, "objectId"));
      }
      // The count is kept per site URL across operations and taken only when site is non-null,
      // since && skips it otherwise; for a ContentDatabase call the settings come from the
      // database element while the count stays under the site URL.
      if (site != null && misbehaves(exchange, site, count(siteUrl))) {
        return;
      }
      String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
      String response;
      switch (operation) {
        case "GetContent":
          String content = getContent(text(body, "objectType"), text(body, "objectId"), text(body, "itemId"), site, host);
          // badChar is test-only: the raw reference &#x1; goes in unescaped, so the envelope is no
          // longer well-formed XML 1.0.
          response = "<GetContentResponse xmlns=\"" + SITE_DATA_NS + "\"><GetContentResult>"
              + (site != null && site.hasAttribute("badChar") ? "&#x1;" : "") + escape(content)
              + "</GetContentResult></GetContentResponse>";
          break;
        case "GetListCollection":
          response = "<GetListCollectionResponse xmlns=\"" + SITE_DATA_NS + "\"><GetListCollectionResult>0</GetListCollectionResult><vLists>"
              + listCollection(site) + "</vLists></GetListCollectionResponse>";
          break;
        case "GetUserCollectionFromGroup":
          count(operation + " " + text(body, "groupName"));
          response = "<GetUserCollectionFromGroupResponse xmlns=\"" + DIRECTORY_NS + "\"><GetUserCollectionFromGroupResult>"
              + "<GetUserCollectionFromGroup><Users>" + users(text(body, "groupName"))
              + "</Users></GetUserCollectionFromGroup></GetUserCollectionFromGroupResult></GetUserCollectionFromGroupResponse>";
          break;
        default:
          throw new IllegalArgumentException("Unknown operation " + operation);
      }
      if (site != null && site.hasAttribute("delayMs")) {
        sendSlowly(exchange, envelope(response), Long.parseLong(site.getAttribute("delayMs")));
        return;
      }
      send(exchange, 200, "text/xml; charset=utf-8", envelope(response));
    } catch (Exception e) {
      // Any failure here, such as an unknown list or item ID thrown by find, becomes a SOAP fault
      // with the one fixed code 0x80004005.
      send(exchange, 500, "text/xml; charset=utf-8", fault(String.valueOf(e.getMessage()), "0x80004005"));
    }
  }

  private boolean authorized(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String expected = farm.getAttribute("domain") + "\\" + farm.getAttribute("user") + ":" + farm.getAttribute("password");
    return authorization != null && authorization.equals("Basic " + Base64.getEncoder().encodeToString(expected.getBytes(StandardCharsets.UTF_8)));
  }

  /** Answers the site's configured misbehaviour, if any, and tells whether it did. */
  private boolean misbehaves(HttpExchange exchange, Element site, int request) throws Exception {
    // Without failures every request fails; with failures='2', requests 1 and 2 fail and request 3
    // onward gets the real answer.
    boolean failing = !site.hasAttribute("failures") || request <= Integer.parseInt(site.getAttribute("failures"));
    if (site.hasAttribute("status") && failing) {
      send(exchange, Integer.parseInt(site.getAttribute("status")), "text/html", "<html><body>Error</body></html>");
      return true;
    }
    if (site.hasAttribute("fault") && failing) {
      String[] fault = site.getAttribute("fault").split("\\|", 2);
      send(exchange, 500, "text/xml; charset=utf-8", fault(fault[0], fault[1]));
      return true;
    }
    return false;
  }

  private String getContent(String objectType, String objectId, String itemId, Element site, String host) {
    StringBuilder xml = new StringBuilder();
    switch (objectType) {
      case "VirtualServer":
        xml.append("<VirtualServer><Metadata URL=\"").append(escape(host)).append("\" /><ContentDatabases>");
        for (Element database : children(farm, "database")) {
          xml.append("<ContentDatabase ID=\"{").append(escape(database.getAttribute("id"))).append("}\" />");
        }
        return xml.append("</ContentDatabases></VirtualServer>").toString();
      case "ContentDatabase":
        xml.append("<ContentDatabase><Metadata ID=\"{").append(escape(objectId)).append("}\" /><Sites>");
        for (Element each : children(find(farm, "database", "id", objectId), "site")) {
          xml.append("<Site URL=\"").append(escape(host + each.getAttribute("url").replaceAll("/$", ""))).append("\" />");
        }
        return xml.append("</Sites></ContentDatabase>").toString();
      case "Site":
        return "<Web><Metadata" + attributes(site, "") + " /><ACL><permissions>" + permissions(site)
            + "</permissions></ACL></Web>";
      case "List":
        Element list = find(site, "list", "ID", objectId);
        return "<List><Metadata" + attributes(list, "") + " /><ACL><permissions>" + permissions(list)
            + "</permissions></ACL></List>";
      case "ListItem":
        Element item = find(find(site, "list", "ID", objectId), "item", "ID", itemId);
        return "<Item><Metadata><permissions>" + permissions(item) + "</permissions></Metadata>"
            + "<xml xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data ItemCount=\"1\">"
            + "<z:row" + attributes(item, "ows_") + " /></rs:data></xml></Item>";
      default:
        throw new IllegalArgumentException("Unknown object type " + objectType);
    }
  }

  private String listCollection(Element site) {
    StringBuilder xml = new StringBuilder();
    for (Element list : children(site, "list")) {
      xml.append("<_sList><InternalName>").append(escape(list.getAttribute("ID"))).append("</InternalName><Title>")
          .append(escape(list.getAttribute("Title"))).append("</Title><BaseType>").append(escape(list.getAttribute("BaseType")))
          .append("</BaseType><DefaultViewUrl>").append(escape(list.getAttribute("DefaultViewUrl"))).append("</DefaultViewUrl></_sList>");
    }
    return xml.toString();
  }

  private String users(String groupName) {
    StringBuilder xml = new StringBuilder();
    for (Element member : children(find(farm, "group", "name", groupName), "member")) {
      xml.append("<User").append(attributes(member, "")).append(" />");
    }
    return xml.toString();
  }

  private static String permissions(Element element) {
    StringBuilder xml = new StringBuilder();
    for (Element permission : children(element, "permission")) {
      xml.append("<permission").append(attributes(permission, "")).append(" />");
    }
    return xml.toString();
  }

  /** The element's data attributes whose names start with the prefix, as XML attributes. */
  private static String attributes(Element element, String prefix) {
    StringBuilder xml = new StringBuilder();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attribute = attributes.item(i);
      String name = attribute.getNodeName();
      if (name.startsWith(prefix) && !CONTROL_ATTRIBUTES.contains(" " + name + " ")) {
        xml.append(' ').append(name).append("=\"").append(escape(attribute.getNodeValue())).append('"');
      }
    }
    return xml.toString();
  }

  private int count(String key) {
    return calls.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
  }

  private static Element find(Element parent, String name, String attribute, String value) {
    for (Element child : children(parent, name)) {
      if (child.getAttribute(attribute).equals(value)) {
        return child;
      }
    }
    for (Element child : children(parent, "database")) {
      Element found = find(child, name, attribute, value);
      if (found != null) {
        return found;
      }
    }
    if (parent == null || !name.equals("site")) {
      throw new IllegalArgumentException("No " + name + " with " + attribute + " " + value);
    }
    return null;
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    NodeList nodes = parent == null ? null : parent.getChildNodes();
    for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getLocalName()))) {
        children.add((Element) nodes.item(i));
      }
    }
    return children;
  }

  private static Element firstChild(Element parent, String name) {
    if (name != null && parent.getLocalName().equals(name)) {
      return parent;
    }
    for (Element child : children(parent, null)) {
      Element found = name == null ? child : firstChild(child, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static String text(Element parent, String name) {
    Element element = firstChild(parent, name);
    return element == null ? null : element.getTextContent();
  }

  private static Element parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String envelope(String body) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + body
        + "</soap:Body></soap:Envelope>";
  }

  private static String fault(String errorString, String errorCode) {
    return envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Exception of type 'SoapServerException' was thrown."
        + "</faultstring><detail><errorstring xmlns=\"" + SITE_DATA_NS + "\">" + escape(errorString) + "</errorstring><errorcode xmlns=\""
        + SITE_DATA_NS + "\">" + escape(errorCode) + "</errorcode></detail></soap:Fault>");
  }

  /** Sends the answer in ten parts spread over delayMs, so the connection stays busy all along. */
  private static void sendSlowly(HttpExchange exchange, String body, long delayMs) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      for (int part = 0; part < 10; part++) {
        Thread.sleep(delayMs / 10);
        // Slice bounds part*length/10 cover every byte once even when the length is not a multiple
        // of ten, e.g. 25 bytes go out as 2,3,2,3,2,3,2,3,2,3, each after a pause of delayMs/10.
        out.write(bytes, part * bytes.length / 10, (part + 1) * bytes.length / 10 - part * bytes.length / 10);
        out.flush();
      }
    }
  }

  static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
