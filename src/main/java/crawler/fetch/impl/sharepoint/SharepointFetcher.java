package crawler.fetch.impl.sharepoint;

import com.ixsadex.connectors.suggester.Suggester;

import crawler.common.sharepoint.service.SiteDataService;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.fetch.Fetcher;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Fetcher of the Sharepoint crawler types: reads a site's metadata and its lists and libraries
 * through the SiteData service, with the data source's properties under the names the types list.
 */
public class SharepointFetcher implements Fetcher {
  /** Milliseconds a service call may take when sharepoint_services_timeout is not given. */
  private static final int DEFAULT_SERVICES_TIMEOUT = 60000;

  /**
   * Returns "metadata", the site's metadata by name, and "lists", its lists and libraries.
   */
  @Override
  public Map<String, Object> fetch(String url, Map<String, String> properties) throws Exception {
    SiteDataService siteDataService = new SiteDataService(url.endsWith("/") ? url : url + "/",
        toPropertiesWrapper(url, properties));
    try {
      siteDataService.init();
      Map<String, Object> metadata = new LinkedHashMap<>();
      siteDataService.getContentBySiteOrList(ObjectType.SITE, null, null, null, false, false, metadata, null,
          null, null, null, null);
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("metadata", metadata);
      result.put("lists", siteDataService.getListsOrLibraries());
      return result;
    } finally {
      siteDataService.close();
    }
  }

  /**
   * The data source's settings; it is Sharepoint Online when the online check accepts the URL.
   */
  private static SharepointPropertiesWrapper toPropertiesWrapper(String url, Map<String, String> properties) {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    wrapper.sharepointOnline = Suggester.DataSourceSuggestionChecker.SHAREPOINT_ONLINE.test(url);
    wrapper.username = properties.get("username");
    wrapper.password = properties.get("password");
    wrapper.domain = properties.get("domain");
    wrapper.adUsername = properties.get("adUsername");
    wrapper.adPassword = properties.get("adPassword");
    wrapper.adfsStsIssuerUri = properties.get("adfsStsIssuerURI");
    String refreshRate = properties.get("loginCookieRefreshRateMs");
    wrapper.loginCookieRefreshRateMs = StringUtils.isBlank(refreshRate) ? 0 : Long.parseLong(refreshRate.trim());
    String timeout = properties.get("sharepoint_services_timeout");
    wrapper.servicesTimeout = StringUtils.isBlank(timeout) ? DEFAULT_SERVICES_TIMEOUT : Integer.parseInt(timeout.trim());
    wrapper.logSoapMessages = Boolean.parseBoolean(properties.get("log_sharepoint_xml"));
    wrapper.replaceInvalidXmlEntities = Boolean.parseBoolean(properties.get("replace_invalid_xml_entities"));
    wrapper.avoidSslHostnameVerification = Boolean.parseBoolean(properties.get("avoid_ssl_hostname_verification"));
    return wrapper;
  }
}
