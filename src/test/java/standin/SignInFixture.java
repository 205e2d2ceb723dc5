package standin;

import com.sun.net.httpserver.HttpServer;

import crawler.common.sharepoint.util.SharepointConstants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;

/**
 * The sign-in stand-in of the tests, started once a JVM on the port the test settings give
 * Microsoft's login, knowing one user.
 */
public class SignInFixture {
  public static final String USERNAME = "alice@example.com";
  public static final String PASSWORD = "s3cret&<pass>";
  public static final SignInStandIn SIGN_IN = new SignInStandIn(Map.of(USERNAME, PASSWORD));
  public static final String ADFS_ISSUER_URI;

  static {
    int port = URI.create(SharepointConstants.MICROSOFT_ONLINE_LOGIN_URL).getPort();
    try {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      SIGN_IN.register(server);
      server.start();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    ADFS_ISSUER_URI = "http://127.0.0.1:" + port + "/adfs/services/trust";
  }
}
