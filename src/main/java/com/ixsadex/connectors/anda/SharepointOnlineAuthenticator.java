package com.ixsadex.connectors.anda;

import com.ixsadex.utils.XMLUtils;

import crawler.common.sharepoint.util.SharepointConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Node;

/**
 * Logs in to Sharepoint Online with a Microsoft Online account: a security token from Microsoft's
 * token service, the FedAuth and rtFa cookies from the site's sign-in page for that token, and a
 * request digest from the site's context info.
 */
public class SharepointOnlineAuthenticator {
  private static final String TOKEN_REQUEST_XML_TEMPLATE;

  static {
    try (InputStream is = SharepointOnlineAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/online-token-request.xml")) {
      TOKEN_REQUEST_XML_TEMPLATE = IOUtils.toString(is, "UTF-8");
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private String securityCookies;
  private String serverDigest;

  /**
   * Logs in to the site of the given url, so that the security cookies and the server digest are
   * set.
   *
   * @throws SharepointOnlineMissingRequiredCookies if the site's sign-in sets no FedAuth or no rtFa cookie
   * @throws Exception if the token service issues no token or the site gives no digest
   */
  public void authenticate(String username, String password, String url) throws Exception {
    URI uri = new URI(url);
    String siteUrl = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
      String token = getSecurityToken(client, username, password, siteUrl + "/");

      // The sign-in page sets the cookies; the client sends them on the context info request.
      String signInUrl = siteUrl + ADFSAuthenticator.SHAREPOINT_ONLINE_SIGNIN_PATH;
      HttpPost signInPost = new HttpPost(signInUrl);
      signInPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
      signInPost.setEntity(new ByteArrayEntity(token.getBytes(StandardCharsets.UTF_8)));
      try (CloseableHttpResponse response = client.execute(signInPost)) {
        String fedAuth = null;
        String rtFa = null;
        for (Cookie cookie : cookieStore.getCookies()) {
          if (cookie.getName().equals("FedAuth")) {
            fedAuth = cookie.getValue();
          } else if (cookie.getName().equals("rtFa")) {
            rtFa = cookie.getValue();
          }
        }
        if (fedAuth == null || rtFa == null) {
          throw new SharepointOnlineMissingRequiredCookies(signInUrl, cookieStore.getCookies().size(),
              response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
        }
        securityCookies = "FedAuth=" + fedAuth + "; rtFa=" + rtFa;
      }

      String contextInfoUrl = siteUrl + "/_api/contextinfo";
      try (CloseableHttpResponse response = client.execute(new HttpPost(contextInfoUrl))) {
        int responseCode = response.getStatusLine().getStatusCode();
        Node digestNode = responseCode != 200 ? null
            : XMLUtils.getNode("//*[local-name()='FormDigestValue']", XMLUtils.loadDocument(response.getEntity().getContent()));
        if (digestNode == null) {
          throw new Exception("Could not get a request digest from " + contextInfoUrl + ", response code: " + responseCode);
        }
        serverDigest = digestNode.getTextContent();
      }
    }
  }

  /**
   * Asks Microsoft's token service for a token for the site and returns it; throws, with the
   * service's answer, when it issues none (for instance for a wrong password).
   */
  private String getSecurityToken(CloseableHttpClient client, String username, String password, String siteUrl) throws Exception {
    String stsUrl = SharepointConstants.MICROSOFT_ONLINE_STS_URL;
    String tokenRequest = String.format(TOKEN_REQUEST_XML_TEMPLATE, stsUrl, StringEscapeUtils.escapeXml(username),
        StringEscapeUtils.escapeXml(password), StringEscapeUtils.escapeXml(siteUrl));
    HttpPost tokenPost = new HttpPost(stsUrl);
    tokenPost.setHeader("Content-Type", "application/soap+xml");
    tokenPost.setEntity(new ByteArrayEntity(tokenRequest.getBytes(StandardCharsets.UTF_8)));
    try (CloseableHttpResponse response = client.execute(tokenPost)) {
      String answer = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      Node tokenNode = XMLUtils.getNode("//*[local-name()='BinarySecurityToken']",
          XMLUtils.loadDocument(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8))));
      if (tokenNode == null) {
        throw new Exception("Could not get a security token from " + stsUrl + ", response code: "
            + response.getStatusLine().getStatusCode() + ", answer: " + answer);
      }
      return tokenNode.getTextContent();
    }
  }

  /**
   * The FedAuth and rtFa cookies of the last login, as a Cookie header value.
   */
  public String getSecurityCookies() {
    return securityCookies;
  }

  /**
   * The request digest of the last login, for the X-RequestDigest header.
   */
  public String getServerDigest() {
    return serverDigest;
  }
}
