package com.ixsadex.connectors.anda;

import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.util.SharepointConstants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ADFSAuthenticator {
  private static final Logger LOG = LoggerFactory.getLogger(ADFSAuthenticator.class);

  /**
   * Null when its classpath resource cannot be read. String.format then throws
   * NullPointerException, so every login fails at the step that uses this template.
   */
  private static final String TOKEN_REQUEST_XML_TEMPLATE;
  private static final String WS_FED_RESULT_TEMPLATE;

  static final String SHAREPOINT_ONLINE_SIGNIN_PATH = "/_forms/default.aspx?wa=wsignin1.0";
  private static final String MICROSOFT_ONLINE_LOGIN_URL = SharepointConstants.MICROSOFT_ONLINE_LOGIN_URL;

  static {
    String tokenRequestXmlTemplate;
    try (InputStream tokenRequestIs = ADFSAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/token-request.xml")) {
      tokenRequestXmlTemplate = IOUtils.toString(tokenRequestIs, "UTF-8");
    } catch (IOException io) {
      LOG.error("Couldn't initialize ADFSAuthenticator's token request XML file", io);
      tokenRequestXmlTemplate = null;
    }

    TOKEN_REQUEST_XML_TEMPLATE = tokenRequestXmlTemplate;

    String wsFedResultTemplate;
    try (InputStream waFedResultIs = ADFSAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/waresult.xml")) {
      wsFedResultTemplate = IOUtils.toString(waFedResultIs, "UTF-8");
    } catch (IOException io) {
      LOG.error("Couldn't initialize ADFSAuthenticator's waresult XML file", io);
      wsFedResultTemplate = null;
    }

    WS_FED_RESULT_TEMPLATE = wsFedResultTemplate;
  }

  /**
   * Gets auth cookies for Sharepoint Online using Active Directory Federation Services (ADFS).
   * <br><br>
   *
   * The process starts by asking the IDP (ADFS or similar) for a token
   * (wsTrust2005Endpoint == IDP /2005/usernamemixed endpoint). After we make the request, we
   * get a response back with a SAMLAssertion token contained within. We then need to make a request
   * to Microsoft's Online login that will generate us a fedAuth token. Once we get that token,
   * we send it to the Sharepoint login endpoint which returns us a fedAuth cookie and an rtfa
   * cookie which we'll send along with future requests to get resources from the Sharepoint instance
   *
   *
   * @param username AD username
   * @param password AD password
   * @param sharepointUrl Sharepoint Online Url (EG: https://{myorg}.sharepoint.com/{site})
   * @param adfsStsIssuerUri wsTrust2005 endpoint (EG: https://{ad-endpoint}/adfs/services/trust)
   * @param diagnosticMode whether or not we should log everything to the logs.
   * @return Cookies for accessing the resources once login is obtained
   * @throws Exception if any step of the login fails
   */
  public String getAuthCookies(String username, String password, String sharepointUrl, String adfsStsIssuerUri, boolean diagnosticMode) throws Exception {
    // One client and one cookie store serve all three steps. Cookies set along the way, including
    // on redirects (which LaxRedirectStrategy follows for POSTs too), collect here and are read in
    // the last step.
    CookieStore httpCookieStore =  new BasicCookieStore();
    try (CloseableHttpClient client = HttpClients.custom()
        .setRedirectStrategy(new LaxRedirectStrategy())
        .setDefaultCookieStore(httpCookieStore)
        .build()) {

      // 1. Get the assertion xml from the IDP (usually ADFS).
      // This assertion is needed to make the request across to Microsoft
      String assertionXmlString = getRequestSecurityTokenResponseXml(username, password, adfsStsIssuerUri, diagnosticMode, client);

      // 2. Get the FedAuthToken that is needed to get any real resources across Sharepoint.
      String fedAuthToken = getFedAuthToken(diagnosticMode, client, assertionXmlString);

      // 3. Now that we have the validated token, we can make the actual
      // WS-Fed request to get cookies allowing us to access services in Sharepoint
      return getCookiesFromSharepointUsingToken(sharepointUrl, diagnosticMode, client, httpCookieStore, fedAuthToken);
    }
  }

  /**
   * Makes WS-Fed request to get cookies allowing us to access services in Sharepoint
   */
  private String getCookiesFromSharepointUsingToken(String sharepointUrl, boolean diagnosticMode, CloseableHttpClient client, CookieStore cookieStore, String token) throws Exception {
    // Plain concatenation, so sharepointUrl should not end with "/" or the path gets a double
    // slash.
    HttpPost getCookiesPost = new HttpPost(sharepointUrl + SHAREPOINT_ONLINE_SIGNIN_PATH);
    getCookiesPost.setHeader("Content-Type", "application/soap+xml");
    getCookiesPost.setEntity(new ByteArrayEntity(token.getBytes("UTF-8")));
    StringBuilder cookies = new StringBuilder();

    try (CloseableHttpResponse response = client.execute(getCookiesPost)) {
      if (diagnosticMode) {
        LOG.info("Received cookies from Sharepoint endpoint {}, Response code: {}", sharepointUrl + SHAREPOINT_ONLINE_SIGNIN_PATH, response.getStatusLine().getStatusCode());
      }

      // Scans the whole store, which includes cookies from earlier steps and redirects. Names
      // match case-sensitively. The result looks like "FedAuth=abc,rtFa=def".
      for (Cookie cookie : cookieStore.getCookies()) {
        if (cookie.getName().equals("FedAuth") || cookie.getName().equals("rtFa")) {
          if (cookies.length() > 0) {
            cookies.append(",");
          }

          cookies.append(cookie.getName()).append("=").append(cookie.getValue());
        }
      }
    }

    // The response code is not checked, and either cookie on its own is enough to get past this.
    if (cookies.length() == 0) {
      throw new Exception("Could not get fedAuth and rtfa cookies from sharepoint.");
    }

    return cookies.toString();
  }

  private String getFedAuthToken(boolean diagnosticMode, CloseableHttpClient client, String assertionXmlString) throws Exception {
    List<NameValuePair> wsFedFormParams = new ArrayList<>(3);
    wsFedFormParams.add(new BasicNameValuePair("wa", "wsignin1.0"));
    // The assertion goes into the template verbatim because it is an XML fragment. Escaping it
    // would break the wresult document.
    wsFedFormParams.add(new BasicNameValuePair("wresult", String.format(WS_FED_RESULT_TEMPLATE, assertionXmlString)));

    HttpPost wsFedPost = new HttpPost(MICROSOFT_ONLINE_LOGIN_URL);
    wsFedPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
    wsFedPost.setEntity(new UrlEncodedFormEntity(wsFedFormParams));
    // When we get this token, it will be used to authenticate with Sharepoint so we can get resources
    String fedAuthToken;

    try (CloseableHttpResponse response = client.execute(wsFedPost)) {
      if (diagnosticMode) {
        LOG.info("Received FedAuthToken from microsoft login endpoint {}, Response code: {}", MICROSOFT_ONLINE_LOGIN_URL, response.getStatusLine().getStatusCode());
      }
      // It doesn't matter if we're in diagnostic mode, there isn't a point continuing if we can't get the token
      fedAuthToken = getFedAuthTokenFromResponse(response);
    }

    if (fedAuthToken == null) {
      throw new Exception("Could not get a fedAuth token. It was null");
    }

    return fedAuthToken;
  }

  private String getRequestSecurityTokenResponseXml(String username, String password, String adfsStsIssuerUri, boolean diagnosticMode, CloseableHttpClient client) throws Exception {
    String wsTrust2005Endpoint = adfsStsIssuerUri + "/2005/usernamemixed";
    // Positional arguments in the order endpoint, fresh message ID, username, password, and the
    // template's specifiers must follow that order. Only the credentials are escaped.
    String tokenXmlStrWithParams = String.format(TOKEN_REQUEST_XML_TEMPLATE, wsTrust2005Endpoint, UUID.randomUUID().toString(), escapeXml(username), escapeXml(password));
    HttpPost wsTrust2005Post = new HttpPost(wsTrust2005Endpoint);
    wsTrust2005Post.setHeader("Content-Type", "application/soap+xml");
    wsTrust2005Post.setEntity(new ByteArrayEntity(tokenXmlStrWithParams.getBytes("UTF-8")));
    String assertionXmlString;

    try (CloseableHttpResponse response = client.execute(wsTrust2005Post)) {

      if (diagnosticMode) {
        LOG.info("Received token from ADFS STS endpoint {}, Response code: {}", adfsStsIssuerUri, response.getStatusLine().getStatusCode());
      }

      // It doesn't matter if we're in diagnostic mode, there isn't a point continuing if we can't get the assertion
      assertionXmlString = getAssertionStringFromResponse(response);
    }

    if (assertionXmlString == null) {
      throw new Exception("Could not get an assertion XML string. It was null");
    }

    return assertionXmlString;
  }

  /**
   * Escapes XML special characters so credentials can be placed safely into the token request.
   */
  private static String escapeXml(String value) {
    // Null passes through, and String.format then renders it as "null". Covers all five predefined
    // XML entities, so the output fits element text and quoted attributes alike. Example: a&b"c
    // becomes a&amp;b&quot;c.
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          escaped.append("&amp;");
          break;
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        case '\'':
          escaped.append("&apos;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  String getAssertionStringFromResponse(HttpResponse response)
      throws TransformerException, XPathExpressionException, IOException, ParserConfigurationException, SAXException {

    // The response body must be well-formed XML, or parsing throws before any lookup.
    Document document = XMLUtils.loadDocument(response.getEntity().getContent());
    // local-name() ignores namespaces, so the Assertion element is found whatever prefix the STS
    // response uses.
    Node assertionNode = XMLUtils.getNode("//*[local-name()='Assertion']", document);

    return XMLUtils.toString(assertionNode, XMLUtils.OMIT_XML);
  }

  String getFedAuthTokenFromResponse(HttpResponse response)
      throws TransformerException, XPathExpressionException, IOException, ParserConfigurationException, SAXException {

    Document document = XMLUtils.loadDocument(response.getEntity().getContent());
    // Reads the value attribute of the element whose id is 't'. The body must parse as XML, not
    // just as lenient HTML.
    Node tokenNode = XMLUtils.getNode("//*[@id='t']/@value", document);

    return tokenNode == null ? null : tokenNode.getTextContent();
  }
}
