/*
 * Stands in for the sign-in services: an ADFS STS, Microsoft's online login endpoints (login.srf
 * and the token service extSTS.srf), and SharePoint Online's sign-in side (/_forms/default.aspx,
 * /_api/contextinfo and the check of the cookies and digest on every other request). Not a rebuild:
 * it does the real checks from the usernames and passwords it is given. Everything it issues is
 * random and remembered.
 */
package standin;

import com.ixsadex.utils.XMLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SignInStandIn {
  private static final String SOAP = "application/soap+xml";
  private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>%s</s:Body></s:Envelope>";
  private static final String RSTR = "<t:RequestSecurityTokenResponse xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestedSecurityToken>%s</t:RequestedSecurityToken></t:RequestSecurityTokenResponse>";

  private final Map<String, String> passwords;
  /** AssertionIDs the ADFS STS issued. */
  private final Set<String> assertions = ConcurrentHashMap.newKeySet();
  /** Tokens login.srf and extSTS.srf issued, which the site's sign-in takes. */
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  /** FedAuth cookie value to the rtFa value set with it. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  /** Request digest to the FedAuth cookie value it was issued for. */
  private final Map<String, String> digests = new ConcurrentHashMap<>();
  private final AtomicInteger logins = new AtomicInteger();

  /** @param passwords username to password, known to ADFS and to Microsoft's token service */
  public SignInStandIn(Map<String, String> passwords) {
    this.passwords = passwords;
  }

  /** Adds ADFS (issuer http://host:port/adfs/services/trust), login.srf and extSTS.srf. */
  public void register(HttpServer server) {
    context(server, "/adfs/services/trust/2005/usernamemixed", exchange -> {
      String user = user(parse(body(exchange)));
      if (user == null) {
        fault(exchange);
        return;
      }
      String id = "_" + random();
      assertions.add(id);
      logins.incrementAndGet();
      String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/adfs/services/trust";
      SharepointStandIn.send(exchange, 200, SOAP, String.format(ENVELOPE, String.format(RSTR, "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"" + id
          + "\" Issuer=\"" + issuer + "\"><saml:AttributeStatement><saml:Subject><saml:NameIdentifier>" + SharepointStandIn.escape(user)
          + "</saml:NameIdentifier></saml:Subject></saml:AttributeStatement></saml:Assertion>")));
    });
    context(server, "/login.srf", exchange -> {
      Map<String, String> form = new HashMap<>();
      for (String pair : body(exchange).split("&")) {
        String[] nameValue = pair.split("=", 2);
        form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
      }
      Node id = "wsignin1.0".equals(form.get("wa")) && form.containsKey("wresult")
          ? XMLUtils.getNode("//*[local-name()='Assertion']/@AssertionID", parse(form.get("wresult"))) : null;
      if (id == null || !assertions.contains(id.getTextContent())) {
        SharepointStandIn.send(exchange, 403, "application/xhtml+xml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>The sign-in failed.</body></html>");
        return;
      }
      String token = random();
      tokens.add(token);
      SharepointStandIn.send(exchange, 200, "application/xhtml+xml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><form method=\"POST\" action=\"/_forms/default.aspx?wa=wsignin1.0\"><input type=\"hidden\" name=\"t\" id=\"t\" value=\""
          + token + "\"/></form></body></html>");
    });
    context(server, "/extSTS.srf", exchange -> {
      if (user(parse(body(exchange))) == null) {
        fault(exchange);
        return;
      }
      String token = "t=" + random() + "&p=";
      tokens.add(token);
      logins.incrementAndGet();
      SharepointStandIn.send(exchange, 200, SOAP, String.format(ENVELOPE, String.format(RSTR, "<wsse:BinarySecurityToken xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" Id=\"Compact0\">"
          + SharepointStandIn.escape(token) + "</wsse:BinarySecurityToken>")));
    });
  }

  /** Adds the SharePoint Online site's /_forms/default.aspx and /_api/contextinfo. */
  public void registerSite(HttpServer server) {
    context(server, "/_forms/default.aspx", exchange -> {
      if (!"wa=wsignin1.0".equals(exchange.getRequestURI().getQuery()) || !tokens.contains(body(exchange))) {
        SharepointStandIn.send(exchange, 403, "text/plain", "Invalid token");
        return;
      }
      String fedAuth = random();
      String rtFa = random();
      sessions.put(fedAuth, rtFa);
      exchange.getResponseHeaders().add("Set-Cookie", "FedAuth=" + fedAuth + "; path=/; HttpOnly");
      exchange.getResponseHeaders().add("Set-Cookie", "rtFa=" + rtFa + "; path=/; HttpOnly");
      SharepointStandIn.send(exchange, 200, "text/plain", "");
    });
    context(server, "/_api/contextinfo", exchange -> {
      if (!accepts(exchange)) {
        SharepointStandIn.send(exchange, 403, "text/plain", "Access denied");
        return;
      }
      String digest = "0x" + random().toUpperCase() + "," + java.time.Instant.now();
      digests.put(digest, cookies(exchange).get("FedAuth"));
      SharepointStandIn.send(exchange, 200, "application/xml", "<d:GetContextWebInformation xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><d:FormDigestValue>"
          + digest + "</d:FormDigestValue></d:GetContextWebInformation>");
    });
  }

  /**
   * Whether the request carries FedAuth and rtFa cookies set together by the site's sign-in and, if
   * it sends an X-RequestDigest, a digest contextinfo issued for those cookies.
   */
  public boolean accepts(HttpExchange exchange) {
    Map<String, String> cookies = cookies(exchange);
    String fedAuth = cookies.get("FedAuth");
    String rtFa = cookies.get("rtFa");
    String digest = exchange.getRequestHeaders().getFirst("X-RequestDigest");
    return fedAuth != null && rtFa != null && rtFa.equals(sessions.get(fedAuth))
        && (digest == null || fedAuth.equals(digests.get(digest)));
  }

  /** How many tokens the ADFS STS and extSTS.srf issued. */
  public int logins() {
    return logins.get();
  }

  /** The cookies of the Cookie headers, pairs separated by ';' or ','. */
  private static Map<String, String> cookies(HttpExchange exchange) {
    Map<String, String> cookies = new HashMap<>();
    for (String pair : String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of())).split("[;,]")) {
      String[] nameValue = pair.trim().split("=", 2);
      if (nameValue.length == 2) {
        cookies.put(nameValue[0], nameValue[1]);
      }
    }
    return cookies;
  }

  /** The username of the request's UsernameToken when its password is the user's, else null. */
  private String user(Document request) throws Exception {
    Node user = XMLUtils.getNode("//*[local-name()='UsernameToken']/*[local-name()='Username']", request);
    Node password = XMLUtils.getNode("//*[local-name()='UsernameToken']/*[local-name()='Password']", request);
    return user != null && password != null && password.getTextContent().equals(passwords.get(user.getTextContent())) ? user.getTextContent() : null;
  }

  private static void fault(HttpExchange exchange) throws IOException {
    SharepointStandIn.send(exchange, 500, SOAP, String.format(ENVELOPE, "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
        + "Authentication Failure: the username or password is not valid.</s:Text></s:Reason></s:Fault>"));
  }

  private interface Handler {
    void handle(HttpExchange exchange) throws Exception;
  }

  /** Adds the handler; a request it cannot read gets a 400. */
  private static void context(HttpServer server, String path, Handler handler) {
    server.createContext(path, exchange -> {
      try {
        handler.handle(exchange);
      } catch (Exception e) {
        SharepointStandIn.send(exchange, 400, "text/plain", String.valueOf(e));
      }
    });
  }

  private static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static Document parse(String xml) throws Exception {
    return XMLUtils.loadDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static String random() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
