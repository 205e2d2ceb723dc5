package crawler.fetch.impl.sharepoint;

import static org.junit.Assert.assertEquals;

import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.ixsadex.connectors.anda.type.SharepointOnlineAndaType;
import com.sun.net.httpserver.HttpServer;

import crawler.common.sharepoint.wrapper.ListOrLibrary;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import standin.SharepointStandIn;
import standin.SignInFixture;
import standin.SignInStandIn;

public class SharepointFetcherTest {

  @Test
  public void fetchesTheMetadataAndListsOfAnOnPremisesAndAnOnlineSite() throws Exception {
    // %d takes the server's port; the Online properties carry no domain.
    assertFetched("http://127.0.0.1:%d/sites/dev/", null, Map.of("username", "crawler", "password", "secret", "domain", "CORP"));
    // contoso.sharepoint.com is 127.0.0.1 by the hosts file the test JVM is given
    assertFetched("http://contoso.sharepoint.com:%d/sites/dev/", SignInFixture.SIGN_IN,
        Map.of("username", SignInFixture.USERNAME, "password", SignInFixture.PASSWORD));
  }

  /** Fetches the site through the fetcher class of the type that accepts its URL, as a host does. */
  private static void assertFetched(String url, SignInStandIn online, Map<String, String> properties) throws Exception {
    // The server is started here because SharepointFixture is package-private in another package.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    new SharepointStandIn(Files.readString(Path.of("stubs/data/farm.xml")), online).register(server);
    server.start();
    try {
      String siteUrl = String.format(url, server.getAddress().getPort());
      // List order decides which type wins if both accept a URL; orElseThrow fails the test when
      // none does.
      AndaType type = List.of(new SharepointAndaType(), new SharepointOnlineAndaType()).stream()
          .filter(each -> each.canHandleInput(siteUrl)).findFirst().orElseThrow();
      // The fetcher class needs an accessible no-argument constructor, as the host creates it this
      // way.
      Map<String, Object> result = type.getFetcherClass().getDeclaredConstructor().newInstance().fetch(siteUrl, properties);
      assertEquals("Development", ((Map<?, ?>) result.get("metadata")).get("Title"));
      assertEquals(List.of("/sites/dev/Shared Documents/Forms/AllItems.aspx", "/sites/dev/Lists/Announcements/AllItems.aspx"),
          ((List<?>) result.get("lists")).stream().map(list -> ((ListOrLibrary) list).relativeUrl).collect(Collectors.toList()));
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      server.stop(0);
    }
  }
}
