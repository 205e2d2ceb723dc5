/*
 * Adapts the Sharepoint repository type for Sharepoint Online. It inherits the fetcher, limit,
 * recrawl and global settings unchanged, and changes only the title, the schema source, the input
 * check and the authentication fields.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.config.SharepointOnlineConfig;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.LinkedHashMap;

public class SharepointOnlineAndaType extends SharepointAndaType {

  public SharepointOnlineAndaType() {
    super("Repository", "A crawler for Sharepoint online", "Sharepoint Online");
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(SharepointOnlineConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT_ONLINE.test(input);
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    return new LinkedHashMap<String, String[]>() {{
      // Repeats every base Authentication field and adds the Active Directory and ADFS ones.
      // Because this group replaces the inherited one entirely, any field added to the base list
      // must also be added here.
      put("Authentication", new String[]{
        "username",
        "password",
        "adUsername",
        "adPassword",
        "domain",
        "dnsSuffix",
        "adfsStsIssuerURI",
        "loginCookieRefreshRateMs",
        "avoid_ssl_hostname_verification",
        "sharepoint_services_timeout",
        "enable_http_headers_debugging",
        "remove_prepended_ids",
        "log_sharepoint_xml",
        "replace_invalid_xml_entities"
      });
    }};
  }
}
