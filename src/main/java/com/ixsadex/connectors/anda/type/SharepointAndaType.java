/*
 * Describes a Sharepoint repository type to the connector framework. It binds the type to
 * SharepointFetcher and names the fetcher properties that are shown loose, those in an
 * Authentication group, those among document limits and those among recrawl rules. It also fixes a
 * set of global values, builds the schema from SharepointConfig and checks whether an input looks
 * like a Sharepoint source. Each method builds a new array or map on every call.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.config.SharepointConfig;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharepointAndaType extends AndaType {
  public SharepointAndaType() {
    super("Repository", "A crawler for Sharepoint 2010 and 2013 sites, lists, and libraries.", "Sharepoint");
  }

  /**
   * Lets a subclass such as SharepointOnlineAndaType supply its own repository name, description
   * and title while inheriting every other setting.
   */
  public SharepointAndaType(final String repoName, final String desc, final String title) {
    super(repoName, desc, title);
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return SharepointFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    return new String[]{
      "maxSizeBytes",
      "minSizeBytes"
    };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    // Double-brace initialisation creates an anonymous LinkedHashMap subclass, so groups keep
    // their insertion order; a subclass that overrides this method replaces the whole group rather
    // than extending it.
    return new LinkedHashMap<String, String[]>() {{
      put("Authentication", new String[]{
        "username",
        "password",
        "domain",
        "avoid_ssl_hostname_verification",
        "sharepoint_services_timeout",
        "enable_http_headers_debugging",
        "remove_prepended_ids",
        "log_sharepoint_xml",
        "replace_invalid_xml_entities"
      });
    }};
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      // HashMap accepts null values, so this key is present with a null value rather than being
      // absent.
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[] { "http", "https" });
      put("reevaluateCrawlDBOnStart", false);

      put("fetchDelayMSPerHost", false);
      put("aliasExpiration", 1);
      put("retainOutlinks", true);
      put("trackEmbeddedIDs", false);
    }};
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    // maxSizeBytes and minSizeBytes also appear in getFetcherProperties, so these two names are
    // listed in both places.
    return new String[]{
      "includeRegexes",
      "excludeRegexes",
      "includeExtensions",
      "excludeExtensions",
      "depth",
      "maxItems",
      "maxSizeBytes",
      "minSizeBytes",
      "delete",
      "deleteErrorsAfter"
    };
  }

  @Override
  protected String[] getRecrawlRulesProps() {
    return new String[]{
      "refreshAll",
      "refreshStartLinks",
      "refreshErrors",
      "refreshOlderThan",
      "refreshIDPrefixes",
      "refreshIDRegexes",
      "refreshScript",
      "forceRefresh"
    };
  }

  @Override
  protected boolean enableSecurityTrimming() {
    return true;
  }

  @Override
  public ObjectType getSchema() {
    // Builds a fresh schema from the SharepointConfig class on each call, with no caching.
    return SchemaGenerator.processObject(SharepointConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    // Delegates to the SHAREPOINT predicate; SharepointOnlineAndaType overrides this to use the
    // online predicate instead.
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT.test(input);
  }

}
