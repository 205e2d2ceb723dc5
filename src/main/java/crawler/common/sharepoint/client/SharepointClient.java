/*
 * Declares the operations a Sharepoint client offers the crawler: checking credentials and links,
 * and walking sites, site collections and lists or libraries. It also covers reading site, list
 * and item metadata, pulling list changes since a token, fetching documents and attachments, and
 * releasing resources through close.
 */
package crawler.common.sharepoint.client;

import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointCredentialsValidationException;
import crawler.common.sharepoint.exception.SharepointLinksValidationException;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;

import java.util.List;
import java.util.Map;

public interface SharepointClient {

  void getUsersAndGroupsFromSite() throws Exception;

  void close();

  /**
   * Takes a change token and a cap on the number of items, and returns the changes wrapped in a
   * SinceTokenResponse.
   */
  SinceTokenResponse getListItemChangesSinceToken(String siteUrl, String listId, String changeToken, int maxItems) throws Exception;

  Map<String, Object> getSiteMetadata(String siteUrl, String webId) throws Exception;

  List<Site> getSites(String startingSite) throws Exception;

  List<Site> getSitesFromSiteCollections(String startingSite) throws Exception;

  List<ListOrLibrary> getListOrLibraries(String startingSite) throws Exception;

  Map<String, Object> getBasicListMetadata(String listId, String startingSite) throws Exception;

  Map<String, Object> getListMetadata(String listId, String startingSite, String siteUrl) throws Exception;

  /**
   * Returns nothing; instead it receives the caller's metadata map as its last argument rather
   * than building one.
   */
  void getListItemMetadata(String listId, String listItemId, String startingSite, String uri, Map<String, Object> metadata) throws Exception;

  List<SharepointListItemDocument> getAttachments(String listId, String listItemId, String sourceUrl) throws Exception;

  SharepointDocument getDocument(String uri) throws Exception;

  /**
   * Unlike most methods here, which throw plain Exception, the two validation methods declare a
   * dedicated checked exception for their failures.
   */
  void validateCredentials() throws SharepointCredentialsValidationException;

  void validateLinks() throws SharepointLinksValidationException;

  String getListIdByUrl(String listUrl, String siteUrl) throws Exception;
}
