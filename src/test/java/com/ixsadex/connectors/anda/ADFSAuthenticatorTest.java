/*
 * Tests ADFS sign-in against a local HTTP server on which SignInFixture registers its sign-in
 * handling. The site answers 200 to requests whose cookies the fixture accepts and 403 to all
 * others. The tests cover a full login whose cookies the site accepts, and the error on a wrong
 * password through both entry points. They also cover cookie reuse in SharepointOnlineHeaderUtil
 * until the refresh time passes, and response readers that return null on bodies without an
 * assertion or token. The shared AdfsLoginCookies state is reset before each test.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static standin.SignInFixture.ADFS_ISSUER_URI;
import static standin.SignInFixture.PASSWORD;
import static standin.SignInFixture.SIGN_IN;
import static standin.SignInFixture.USERNAME;

import com.sun.net.httpserver.HttpServer;

import crawler.common.sharepoint.util.AdfsLoginCookies;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ADFSAuthenticatorTest {
  /**
   * Message of the sign-in failure when the exchange yields no assertion, as happens here with a
   * wrong password.
   */
  private static final String NO_ASSERTION = "Could not get an assertion XML string. It was null";
  private static HttpServer site;
  private static String siteUrl;

  @BeforeClass
  public static void startSite() throws Exception {
    // Port 0 lets the OS pick a free port; siteUrl is then built from the port actually bound.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    SIGN_IN.registerSite(site);
    // Catch-all context for paths the fixture did not register. It sends 200 or 403 with no body
    // (length -1), depending on whether the fixture accepts the request.
    site.createContext("/", exchange -> {
      exchange.sendResponseHeaders(SIGN_IN.accepts(exchange) ? 200 : 403, -1);
      exchange.close();
    });
    site.start();
    siteUrl = "http://127.0.0.1:" + site.getAddress().getPort();
  }

  @AfterClass
  public static void stopSite() {
    site.stop(0);
  }

  @Before
  public void forgetCookies() {
    // Clears the process-wide AdfsLoginCookies cookies and expiry, so that no test starts with
    // cookies left from another.
    AdfsLoginCookies.getAdfsLoginCookies().cookies = null;
    AdfsLoginCookies.getAdfsLoginCookies().expiresSystemMillis = 0;
  }

  @Test
  public void loginGivesCookiesTheSiteAccepts() throws Exception {
    SharepointOnlineHeaderUtil headers = new SharepointOnlineHeaderUtil();
    headers.setCookies(new ADFSAuthenticator().getAuthCookies(USERNAME, PASSWORD, siteUrl, ADFS_ISSUER_URI, true));
    // Any path under the site will do, since the catch-all context only checks what the fixture
    // accepts on the request.
    HttpGet get = new HttpGet(siteUrl + "/_vti_bin/SiteData.asmx");
    headers.writeHeadersToRequest(get);
    try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(get)) {
      assertEquals(200, response.getStatusLine().getStatusCode());
    }
  }

  @Test
  public void wrongPasswordFailsAtTheSts() {
    // The direct call throws the failure itself. getAdfsCookies wraps it in an ExecutionException
    // whose cause carries the same message.
    assertEquals(NO_ASSERTION, assertThrows(Exception.class,
        () -> new ADFSAuthenticator().getAuthCookies(USERNAME, "wrong", siteUrl, ADFS_ISSUER_URI, false)).getMessage());
    assertEquals(NO_ASSERTION, assertThrows(ExecutionException.class, () -> new SharepointOnlineHeaderUtil()
        .getAdfsCookies(new ADFSAuthenticator(), properties("wrong", 60000), siteUrl)).getCause().getMessage());
  }

  @Test
  public void cookiesAreReusedUntilTheRefreshTime() throws Exception {
    SharepointOnlineHeaderUtil headers = new SharepointOnlineHeaderUtil();
    // With a 500 ms refresh rate, the second call comes within the window and reuses the cookies.
    // After sleeping 600 ms, the next call logs in again.
    SharepointPropertiesWrapper properties = properties(PASSWORD, 500);
    // Login counts are compared against the fixture's running total, which other tests also raise.
    int logins = SIGN_IN.logins();
    String cookies = headers.getAdfsCookies(new ADFSAuthenticator(), properties, siteUrl);
    assertEquals(cookies, headers.getAdfsCookies(new ADFSAuthenticator(), properties, siteUrl));
    assertEquals(logins + 1, SIGN_IN.logins());
    Thread.sleep(600);
    // The fresh login gives different cookies, and the total rises by exactly one more.
    assertNotEquals(cookies, headers.getAdfsCookies(new ADFSAuthenticator(), properties, siteUrl));
    assertEquals(logins + 2, SIGN_IN.logins());
  }

  @Test
  public void responseReadersGiveNullWithoutAssertionOrToken() throws Exception {
    // A SOAP 1.2 envelope holding only a fault gives null rather than an exception. So does an
    // HTML page without the token field.
    assertNull(new ADFSAuthenticator().getAssertionStringFromResponse(response(
        "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault/></s:Body></s:Envelope>")));
    assertNull(new ADFSAuthenticator().getFedAuthTokenFromResponse(response(
        "<html><body><input id=\"s\" value=\"v\"/></body></html>")));
  }

  /**
   * Sets only username, password, issuer and refresh rate; every other field keeps its Java
   * default.
   */
  private static SharepointPropertiesWrapper properties(String password, long loginCookieRefreshRateMs) {
    SharepointPropertiesWrapper properties = new SharepointPropertiesWrapper();
    properties.username = USERNAME;
    properties.password = password;
    properties.adfsStsIssuerUri = ADFS_ISSUER_URI;
    properties.loginCookieRefreshRateMs = loginCookieRefreshRateMs;
    return properties;
  }

  /**
   * Builds a 200 response with the given UTF-8 body, for the reader methods to parse.
   */
  private static HttpResponse response(String body) {
    HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    response.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
    return response;
  }
}
