/*
 * Shared string keys for the SharePoint crawler, covering item type labels, XML element and
 * attribute names from SOAP responses, output field names, and field-type suffixes. It also holds
 * retry settings, read from system properties once when the interface initializes. Those settings
 * are turned into wait and stop strategies that any retrying caller can reuse.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.util.concurrent.TimeUnit;

public interface SharepointConstants {
  /**
   * Interface fields are implicitly public, static and final, so these values are compile-time
   * constants inlined into the classes that use them.
   */
  public static final String SITE = "Site";
  public static final String LIST_LIBRARY = "List_Library";
  public static final String LIST_ITEM = "List_Item";
  public static final String DOCUMENT_ATTACHMENT = "Document_attachment";
  public static final String DOCUMENT = "Document";
  public static final String ATTACHMENT = "Attachment";
  public static final String FOLDER = "Folder";
  public static final String CHANGES = "Changes";
  public static final String LAST_CHANGE_TOKEN = "LastChangeToken";
  /**
   * Prefixed XML element names, matched literally, so the prefix must equal the one used in the
   * response.
   */
  public static final String RS_DATA = "rs:data";
  public static final String Z_ROW = "z:row";
  public static final String SURVEY = "Survey";
  public static final String DOCUMENT_LIBRARY = "DocumentLibrary";
  public static final String GENERIC_LIST = "GenericList";
  public static final String ISSUE = "Issue";
  public static final String SID = "Sid";
  public static final String LOGIN_NAME = "LoginName";
  public static final String IS_SITE_ADMIN = "IsSiteAdmin";
  public static final String NAME = "Name";
  public static final String EMAIL = "Email";
  public static final String USERS = "Users";
  public static final String GROUPS = "Groups";
  public static final String OWNER_ID = "OwnerID";
  /**
   * The _s suffix matches SOLR_SUFFIX_STRING below.
   */
  public static final String DESCRIPTION_S = "Description_s";//solr description field
  public static final String MASK = "mask";
  public static final String MEMBER_ID = "memberid";
  public static final String DOWNLOADABLE = "downloadable";
  public static final String HAS_ATTACHMENTS = "has_attachments";
  public static final String ACL = "acl";
  public static final String TYPE = "type";
  public static final String ID = "id";
  public static final String LIST_ID = "list_id";
  public static final String DEFAULT_VIEW_URL = "DefaultViewUrl";
  public static final String LISTS = "Lists";
  public static final String PARENT_ID = "parent_id";
  public static final String PARENT_SITE_URL = "parent_site_url";
  public static final String ITEM_ID = "item_id";
  /**
   * Scheme prefixes used to tell a plain directory URL from an SSL one by string comparison.
   */
  public static final String LDAP_PROTOCOL = "ldap://";
  public static final String LDAP_SSL_PROTOCOL = "ldaps://";
  public static final String USER = "USER";
  public static final String GROUP = "GROUP";
  public static final String SP_PREFIX = "SP";
  /**
   * Marker fragments placed between a prefix and a principal when ACL values are built.
   */
  public static final String ALLOW_GROUP = "_ALLOW_GROUP_";
  public static final String ALLOW_USER = "_ALLOW_USER_";
  public static final String ACLS_SS = "acls_ss";
  public static final String MAX_FILE_SIZE_EXCEEDED_B = "max_file_size_exceeded_b";
  public static final String IS_DOMAIN_GROUP = "IsDomainGroup";
  public static final String TOKEN = "token";
  public static final String PARENT_LIST_URL = "parent_list_url";
  /**
   * BREAK_LINE is the newline character itself, for joining text. BREAK_LINE_REGEX is the escaped
   * form for regex APIs such as String.split. The regex \n also matches a newline, so either works
   * in split.
   */
  public static final String BREAK_LINE = "\n";
  public static final String BREAK_LINE_REGEX = "\\n";
  public static final String LASTMODIFIED = "LastModified";
  public static final String URL = "URL";
  public static final String TITLE = "Title";
  public static final String NS1_LIST = "List";
  public static final String BASE_TYPE = "BaseType";
  public static final String MODIFIED = "Modified";
  public static final String NS1_CHANGES = "Changes";
  public static final String NS1_WEB = "Web";
  public static final String NS1_ATTACHMENT = "Attachment";
  public static final String DEFAULT_USER_AGENT = "Mozilla/5.0";
  public static final String UNMODIFIED = "unmodified";
  public static final String WIKI_PAGE = "Wiki Page";
  /**
   * Query string fragment that expects the item id appended directly after it.
   */
  public static final String DISP_FORM = "DispForm.aspx?ID=";
  public static final String BODY = "Body";
  public static final String SITE_BODY = "Site Body";
  public static final String LIST_LIBRARY_BODY = "List/Library Body";
  public static final String HTTP_WIRE_PACKAGE = "org.apache.http.wire";
  public static final String LIST_ITEM_COLLECTION_POSITION_NEXT = "ListItemCollectionPositionNext";
  public static final String FIELD_REF = "FieldRef";
  public static final String QUERY_OPTIONS = "QueryOptions";
  public static final String INCLUDE_MANDATORY_COLUMNS =  "IncludeMandatoryColumns";
  public static final String DATE_IN_UTC = "DateInUtc";
  public static final String VIEW_ATTRIBUTES = "ViewAttributes";
  public static final String SCOPE = "Scope";
  public static final String RECURSIVE = "Recursive";
  public static final String OPTIMIZE_FOR = "OptimizeFor";
  public static final String ITEM_IDS = "ItemIds";
  public static final String PAGING = "Paging";
  public static final String QUERY = "Query";
  public static final String WHERE = "Where";
  public static final String GT = "Gt";
  public static final String VALUE = "Value";
  public static final String COUNTER = "Counter";
  public static final String VIEW_FIELDS = "ViewFields";
  public static final String PROPERTIES = "Properties";
  public static final String GUI = "gui";

  /**
   * Row attribute names as they appear in list-item XML, with the ows_ prefix.
   */
  public static final String OWS_CONTENT_TYPE = "ows_ContentType";
  public static final String OWS_MODIFIED = "ows_Modified";
  public static final String OWS_ID = "ows_ID";
  public static final String OWS_ENCODED_ABS_URL = "ows_EncodedAbsUrl";
  public static final String OWS_ATTACHMENTS = "ows_Attachments";
  public static final String OWS_TITLE = "ows_Title";

  /**
   * Suffixes appended to a field name so the index can infer its type; for example, Modified plus
   * _dt gives Modified_dt.
   */
  public static final String SOLR_SUFFIX_LONG = "_l";
  public static final String SOLR_SUFFIX_DOUBLE = "_d";
  public static final String SOLR_SUFFIX_DATE = "_dt";
  public static final String SOLR_SUFFIX_BOOLEAN = "_b";
  public static final String SOLR_SUFFIX_STRING = "_s";
  public static final String INCLUDE_ATTACHMENT_URLS = "IncludeAttachmentUrls";
  public static final String PARENT_WEB_TITLE = "parentwebtitle";

  /**
   * Boolean.parseBoolean gives true only for "true", ignoring case, so any other value disables
   * retries. The numeric parses throw NumberFormatException on bad input. That fails interface
   * initialization, and every later use then fails too.
   */
  public static final boolean RETRY_ENABLED = Boolean.parseBoolean(System.getProperty("connectors.sharepoint.retry.enabled", "false"));
  public static final long RETRY_WAIT_MULTIPLIER = Long.parseLong(System.getProperty("connectors.sharepoint.retry.waitMultiplier", "300"));
  public static final long RETRY_WAIT_MAX_TIME_MS = Long.parseLong(System.getProperty("connectors.sharepoint.retry.waitMaxTimeMs", "10000"));
  public static final int RETRY_STOP_AFTER_ATTEMPT = Integer.parseInt(System.getProperty("connectors.sharepoint.retry.stopAfterAttempt", "4"));

  /**
   * Microsoft's online login endpoint, where an ADFS assertion is exchanged for a sign-in token.
   */
  public static final String MICROSOFT_ONLINE_LOGIN_URL = System.getProperty("connectors.sharepoint.microsoftOnlineLoginUrl", "https://login.microsoftonline.com/login.srf");
  /**
   * Microsoft's online security token service, which issues a sign-in token for a username and
   * password.
   */
  public static final String MICROSOFT_ONLINE_STS_URL = System.getProperty("connectors.sharepoint.microsoftOnlineStsUrl", "https://login.microsoftonline.com/extSTS.srf");

  /**
   * The guava-retrying exponential wait is multiplier times 2 to the power of the attempt number,
   * capped at the maximum. With the defaults 300 and 10000 this gives 600, 1200 and 2400 ms after
   * attempts 1, 2 and 3, and the cap is not reached.
   */
  public static final WaitStrategy SHAREPOINT_WAIT_STRATEGY = WaitStrategies.exponentialWait(RETRY_WAIT_MULTIPLIER, RETRY_WAIT_MAX_TIME_MS, TimeUnit.MILLISECONDS);
  /**
   * Allows at most this many calls in total, so the default of 4 means one call plus three retries
   * before the retryer gives up.
   */
  public static final StopStrategy SHAREPOINT_STOP_STRATEGY = StopStrategies.stopAfterAttempt(RETRY_STOP_AFTER_ATTEMPT);
}
