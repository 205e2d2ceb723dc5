package com.ixsadex.connectors.anda.config;

/**
 * The form of an on-premises Sharepoint data source: one field per property its crawler type
 * lists, named as listed.
 */
public class SharepointConfig {
  public long maxSizeBytes;
  public long minSizeBytes;
  public String username;
  public String password;
  public String domain;
  public boolean avoid_ssl_hostname_verification;
  public int sharepoint_services_timeout;
  public boolean enable_http_headers_debugging;
  public boolean remove_prepended_ids;
  public boolean log_sharepoint_xml;
  public boolean replace_invalid_xml_entities;
}
