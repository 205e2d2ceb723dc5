// Stands in for Active Directory, served by UnboundID's in-memory LDAP server.
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * An LDAP server on 127.0.0.1 holding the entries of an LDIF file, without schema checks, that
 * takes a simple bind by userPrincipalName (user@DOMAIN) as well as by DN.
 */
public class DirectoryStandIn {
  /**
   * Starts the server on the given port (0 for a free one) with the entries of the LDIF file; its
   * base DN is that of the file's first entry.
   */
  public static InMemoryDirectoryServer start(int port, Path ldif) throws Exception {
    String base = Files.readAllLines(ldif).stream().filter(line -> line.startsWith("dn:")).findFirst()
        .orElseThrow().substring(3).trim();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
    InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
    config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      @Override
      public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
        SimpleBindRequest bind = request.getRequest();
        if (bind.getBindDN().isEmpty() || DN.isValidDN(bind.getBindDN())) {
          return;
        }
        List<SearchResultEntry> entries = server[0].search(base, SearchScope.SUB,
            Filter.createEqualityFilter("userPrincipalName", bind.getBindDN())).getSearchEntries();
        if (entries.size() != 1) {
          throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
        }
        request.setRequest(new SimpleBindRequest(entries.get(0).getDN(), bind.getPassword().getValue()));
      }
    });
    server[0] = new InMemoryDirectoryServer(config);
    server[0].importFromLDIF(true, ldif.toFile());
    server[0].startListening();
    return server[0];
  }
}
