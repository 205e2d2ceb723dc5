package crawler.common.sharepoint.service;

import com.sun.net.httpserver.HttpServer;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crawler.common.sharepoint.wrapper.Site;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import standin.SharepointStandIn;
import standin.SignInStandIn;

/**
 * Starts the Sharepoint stand-in on a free port of 127.0.0.1 for a test.
 */
class SharepointFixture implements AutoCloseable {
  /**
   * Read once when the class loads, relative to the working directory; a missing file makes read
   * throw, the class fails to initialize and every test using it fails.
   */
  static final String FARM = read("stubs/data/farm.xml");
  final HttpServer server;
  final SharepointStandIn sharepoint;
  final String url;

  SharepointFixture(String farmXml, SignInStandIn online) throws Exception {
    // Port 0 lets the system choose a free port, so fixtures never clash on one, and backlog 0
    // takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    sharepoint = new SharepointStandIn(farmXml, online);
    sharepoint.register(server);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** A farm of one site at /s/ with the given attributes, e.g. status="503". */
  static String site(String attributes) {
    return "<farm user='crawler' domain='CORP' password='secret'><database id='d'><site url='/s/' Title='S' " + attributes
        + "><list ID='L' Title='T' BaseType='GenericList' DefaultViewUrl='/s/T'/></site></database></farm>";
  }

  /**
   * A 401 on the second content database: the sites of the first are returned and the
   * authorization warning is logged.
   */
  static void assertSitesFoundBeforeA401AreReturned() throws Exception {
    String farm = "<farm user='crawler' domain='CORP' password='secret'><database id='a'><site url='/a/'/></database>"
        + "<database id='b' status='401'><site url='/b/'/></database></farm>";
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    try (SharepointFixture fixture = new SharepointFixture(farm, null)) {
      // The authorization warning is expected on standard error; autoflush writes each line into
      // log at once.
      System.setErr(new PrintStream(log, true));
      List<Site> sites = fixture.siteData("/", properties("secret")).getSitesFromSiteCollections();
      System.setErr(err);
      assertEquals(log.toString(), List.of(fixture.url + "/a/"), sites.stream().map(site -> site.url).collect(Collectors.toList()));
    } finally {
      System.setErr(err);
    }
    assertTrue(log.toString().contains("Authorization Error (401) - The user CORP\\crawler"));
  }

  /**
   * Tests pass a wrong password to get a rejected login and change fields such as servicesTimeout
   * on the returned object.
   */
  static SharepointPropertiesWrapper properties(String password) {
    SharepointPropertiesWrapper properties = new SharepointPropertiesWrapper();
    properties.username = "crawler";
    properties.password = password;
    properties.domain = "CORP";
    properties.servicesTimeout = 5000;
    properties.securityTrimming = true;
    return properties;
  }

  /**
   * Each call builds a fresh service and runs init here, so a Sharepoint Online login failure
   * surfaces from this call, as aWrongPasswordFailsTheLogin expects.
   */
  SiteDataService siteData(String path, SharepointPropertiesWrapper properties) {
    SiteDataService service = new SiteDataService(url + path, properties);
    service.init();
    return service;
  }

  static String read(String path) {
    try {
      return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() {
    // Delay 0 stops the server without waiting for open exchanges.
    server.stop(0);
  }
}
