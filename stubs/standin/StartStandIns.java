/*
 * Starts the stand-ins on 127.0.0.1 for trying the example; not part of the product. Sharepoint
 * on-premises on 47300 and a Sharepoint Online site on 47302 serve stubs/data/farm.xml, the sign-in
 * services on 47301 know the accounts of stubs/data/accounts.properties (user=password), and the
 * LDAP server on 47389 holds stubs/data/directory.ldif. Runs until stopped.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StartStandIns {

  public static void main(String[] args) throws Exception {
    String farm = Files.readString(Path.of("stubs/data/farm.xml"));
    Properties accounts = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of("stubs/data/accounts.properties"))) {
      accounts.load(reader);
    }
    Map<String, String> passwords = new HashMap<>();
    accounts.stringPropertyNames().forEach(user -> passwords.put(user, accounts.getProperty(user)));
    SignInStandIn signIn = new SignInStandIn(passwords);
    new SharepointStandIn(farm, null).register(server(47300));
    signIn.register(server(47301));
    new SharepointStandIn(farm, signIn).register(server(47302));
    DirectoryStandIn.start(47389, Path.of("stubs/data/directory.ldif"));
    System.out.println("Sharepoint on-premises: http://127.0.0.1:47300/ (user CORP\\crawler)");
    System.out.println("Sign-in services: http://127.0.0.1:47301/ (ADFS /adfs/services/trust, /login.srf, /extSTS.srf), accounts "
        + passwords.keySet());
    System.out.println("Sharepoint Online: http://contoso.sharepoint.com:47302/ (with -Djdk.net.hosts.file=stubs/hosts)");
    System.out.println("LDAP: ldap://127.0.0.1:47389 (stubs/data/directory.ldif)");
    System.out.println("Running until stopped (Ctrl+C).");
    Thread.currentThread().join();
  }

  /** A started HTTP server on the port of 127.0.0.1. */
  private static HttpServer server(int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.start();
    return server;
  }
}
