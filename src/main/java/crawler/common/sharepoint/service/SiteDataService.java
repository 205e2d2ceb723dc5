/*
 * Fetches SharePoint content through the SiteData SOAP service and turns its XML answers into
 * metadata maps, ACL maps and lists of sites and lists. Each remote request is a lambda handed to
 * the inherited call helper; the lambda starts an asynchronous SOAP call, blocks in
 * waitForResponse, and then reads the result the SharepointResponseWrapper received. The process
 * methods parse that XML with a DOM builder that has external entities switched off and copy
 * attributes into the caller's metadata map. When security trimming is on, they map permission
 * member ids to known users or groups, expand nested groups through a cache shared by all callers,
 * and add the site admins found for the endpoint or its nearest parent. Callers own the output
 * maps, and these methods only add entries to them.
 */
package crawler.common.sharepoint.service;

import com.ixsadex.utils.XMLUtils;
import com.uwyn.jhighlight.tools.ExceptionUtils;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointUnauthorizedException;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.stubs.sitedata.ArrayOfSList;
import crawler.common.sharepoint.stubs.sitedata.GetContentResponse;
import crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.stubs.sitedata.SList;
import crawler.common.sharepoint.stubs.sitedata.SiteData;
import crawler.common.sharepoint.stubs.sitedata.SiteDataSoap;
import crawler.common.sharepoint.util.IdMutexProvider;
import crawler.common.sharepoint.util.SharepointPermissions;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Holder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Hands BaseService the SiteDataSoap interface, the _vti_bin/SiteData.asmx path and the generated
 * service descriptor, along with the endpoint and crawl properties given to the constructor.
 */
public class SiteDataService extends BaseService<SiteDataSoap> {

	private static final Logger LOG = LoggerFactory.getLogger(SiteDataService.class);
	/**
	 * Static, so every instance takes the per-login-name mutexes used in handleNestedGroups from
	 * this one provider, whichever service object does the work.
	 */
	static IdMutexProvider MUTEX_PROVIDER = new IdMutexProvider();

	public SiteDataService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		super(endpoint, SiteDataSoap.class, "_vti_bin/SiteData.asmx", SiteData.SERVICE, sharepointPropertiesWrapper);
	}

	/**
	 * Fetches one list item's GetContent XML and passes it to processGetContentByListItem, which
	 * fills the caller's maps. Any exception, whether from the request or from processing, is
	 * logged at info level with the object id, item id and endpoint address and then rethrown
	 * unchanged.
	 */
	public void getContentByListItem(final ObjectType objectType, final String objectId,
			final String folderUrl, final String itemId, final boolean retrieveChildItems, final boolean securityOnly,
			final Map<String, Object> metadata, final Map<String, Object> acls, final Map<String, User> users,
			final Map<String, Group> groups, final ConcurrentHashMap<String, Map<String, Object>> nestedGroups,
			final Map<String, Set<SharepointItem>> siteAdmins) throws Exception {

		try {
			String contentResult = call(() -> {
				SharepointResponseWrapper<GetContentResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getContentAsync(objectType, objectId, folderUrl, itemId, retrieveChildItems,
						securityOnly, null, null, sharepointResponseWrapper);
				// The wrapper is passed as the async handler, so its response field is read only
				// after this wait returns.
				waitForResponse(sharepointResponseWrapper, response);
				return sharepointResponseWrapper.response.getGetContentResult();
			});
			processGetContentByListItem(contentResult, metadata, acls, users, groups, nestedGroups, siteAdmins);
		} catch (Exception e) {
			LOG.info("Error at getContentByListItem for objectId: " + objectId + ", itemId: " + itemId + "  and endpoint: " + endpointAddress, e);
			throw e;
		}
	}

	/**
	 * Parses a list item's GetContent result and uses only the first Item element. If the XML
	 * fails to parse, the error is logged and the method returns with nothing added. A missing
	 * z:row throws SharepointHttpException, possibly after ACL entries have already been added.
	 */
	public void processGetContentByListItem(final String getContentResult, final Map<String, Object> metadata,
			final Map<String, Object> acls, final Map<String, User> users, final Map<String, Group> groups,
			final ConcurrentHashMap<String, Map<String, Object>> nestedGroups, final Map<String, Set<SharepointItem>> siteAdmins) throws SharepointHttpException {

		final Document document;
		try {
			//Create a new  instance of the Document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved from service responses
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(getContentResult)));
		} catch (Exception e) {
			LOG.error("Error while processing getContentByListItem", e);
			return;
		}

		NodeList nodeListItem = document.getElementsByTagName("Item");
		// Any Item elements after the first are ignored.
		Element item = (Element) nodeListItem.item(0);

		// ACLs are gathered only when trimming is enabled and the caller passed a map; otherwise
		// users, groups, nestedGroups and siteAdmins are never read.
		if (sharepointPropertiesWrapper.securityTrimming && acls != null) {
			NodeList nodeListMetadata = item.getElementsByTagName("Metadata");
			Element metadataElement = (Element) nodeListMetadata.item(0);

			// getElementsByTagName searches every descendant, so permission elements at any depth
			// under Metadata are counted.
			NodeList permissionNodeList = metadataElement.getElementsByTagName("permission");
			final int sizePermission = permissionNodeList.getLength();
			for (int permissionIndex = 0; permissionIndex < sizePermission; permissionIndex++) {
				Element permission = (Element) permissionNodeList.item(permissionIndex);
				final String mask = permission.getAttribute("mask");
				final String memberId = permission.getAttribute("memberid");
				if (sharepointPropertiesWrapper.diagnosticMode) { logXML("Permission XML:", permission); }

				// drop permissions that only grant 'Limited Access'
				if (!SharepointPermissions.hasPermissions(mask, 196609L)) {
					if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Dropping 'Limited Access' ACL: memberId={}; mask={}", memberId, mask); }
				} else {
					// Users are checked before groups, so an id found in both maps is recorded as
					// the user and the group is not expanded. Ids found in neither map are
					// skipped.
					User user = users.get(memberId);
					if (user != null) {
						acls.put(memberId, user);
						if (sharepointPropertiesWrapper.diagnosticMode) {
							LOG.info("User found: {} -> {}", user.name, user.nameInAcl);
						}
					} else {
						Group group = groups.get(memberId);
						if (group != null) {
							acls.put(memberId, group);
							if (sharepointPropertiesWrapper.diagnosticMode) {
								LOG.info("Group found: {} -> {}", group.name, group.nameInAcl);
							}
							// Merges the group's nested members, cached per login name, into the
							// same acls map.
							handleNestedGroups(group, sharepointPropertiesWrapper, acls, nestedGroups);
						}
					}
				}
			}
			// Runs once, after all permissions are handled. It adds only admins whose id is not
			// already present, so an entry made from a permission is kept.
			addSiteAdminsToAcls(acls, siteAdmins);
		}

		NodeList rowNodeList = item.getElementsByTagName("z:row");
		Element z_row = (Element) rowNodeList.item(0);
		if (null == z_row) {
			throw new SharepointHttpException("z:row Element Not Found in Node List");
		}
		NamedNodeMap namedNodeMap = z_row.getAttributes();
		// Attribute names are used as keys exactly as they appear in the XML, so ows_ContentType
		// comes straight from the row. A key that already exists in metadata is overwritten.
		for (int namedNodeMapIndex = 0; namedNodeMapIndex < namedNodeMap.getLength(); namedNodeMapIndex++) {
			Attr attr = (Attr) namedNodeMap.item(namedNodeMapIndex);
			String fieldKey = attr.getName();
			String fieldValue = attr.getValue();
			metadata.put(fieldKey, fieldValue);
		}

		// Only the content types Document and Folder are kept. For example, ows_ContentType
		// 'Folder' gives type 'Folder', while 'Task' gives 'List_Item'.
		String type = (String)metadata.get("ows_ContentType");
		if (! (type.equals("Document") || type.equals("Folder"))) {
			type = "List_Item";
		}
		metadata.put("type", type);
	}

    /**
	 * Walks up the parent of current endpoint (site url) until it finds the key in site admins map
	 * With the site admins list of the first URL found, checks if each site admin is present in the acls, if they are not they are added
	 * @param acls
	 */
	private void addSiteAdminsToAcls(Map<String, Object> acls, Map<String, Set<SharepointItem>> siteAdmins) {
		// At this point we know acls already includes the fetched permissions 
		String endpointStr = endpoint;

		Set<SharepointItem> siteAdminSet = siteAdmins.get(endpointStr);
		while ((siteAdminSet == null || siteAdminSet.isEmpty()) && 
				StringUtils.countMatches(endpointStr, "/") > 2) {
			endpointStr = endpointStr.substring(0, endpointStr.lastIndexOf("/"));
			siteAdminSet = siteAdmins.get(endpointStr.endsWith("/") ? endpointStr : endpointStr + "/");
		}
		
		// Only the nearest level with a non-empty set is used; admins from higher levels are not
		// merged in.
		if (siteAdminSet != null && !siteAdminSet.isEmpty()) {
			if (sharepointPropertiesWrapper.diagnosticMode) {
				LOG.info("Found site admins {} at the endpoint of level {}", siteAdminSet, endpointStr.endsWith("/") ? endpointStr : endpointStr + "/");
			}
			for (SharepointItem nextSiteAdmin : siteAdminSet) {
				// Existing entries win, so an admin already granted through a permission keeps the
				// user or group value stored for it.
				if (!acls.containsKey(nextSiteAdmin.id)) {
					acls.put(nextSiteAdmin.id, nextSiteAdmin);
				}
			}
		} else {
			LOG.warn("Not able to find any site admins for any site {} (including parent sites)", endpoint);
		}
	}

	/**
	 * Same request flow as getContentByListItem, but processing depends on objectType, and
	 * failures are logged at error level before being rethrown.
	 */
	public void getContentBySiteOrList(final ObjectType objectType, final String objectId, final String folderUrl,
			final String itemId, final boolean retrieveChildItems, final boolean securityOnly,
			final Map<String, Object> metadata, final Map<String, Object> acls, final Map<String, User> users,
			final Map<String, Group> groups,  final ConcurrentHashMap<String, Map<String, Object>> nestedGroups,
			final Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
		try {
			String contentResult = call(() -> {
				SharepointResponseWrapper<GetContentResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getContentAsync(objectType, objectId, folderUrl, itemId, retrieveChildItems,
						securityOnly, null, null, sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return sharepointResponseWrapper.response.getGetContentResult();
			});
			processGetContentBySiteOrList(objectType, contentResult, metadata, acls, users, groups, nestedGroups, siteAdmins);
		} catch (Exception e) {
			LOG.error("Error at getContentBySiteOrList for objectId: " + objectId + ", itemId: " + itemId + " and endpoint: " + endpointAddress, e);
			throw e;
		}
	}

	/**
	 * For SITE it reads the first Web element, and for LIST the first List element. The attributes
	 * of the first Metadata element go into metadata when that map is non-null. With trimming on,
	 * permissions under the first ACL element are resolved the same way as for list items. Any
	 * exception is logged and swallowed rather than rethrown, so the maps may hold partial
	 * results.
	 */
	public void processGetContentBySiteOrList(final ObjectType objectType, final String getContentResult,
                                              final Map<String, Object> metadata, final Map<String, Object> acls,
                                              final Map<String, User> users, final Map<String, Group> groups,
											  final ConcurrentHashMap<String, Map<String, Object>> nestedGroups,
											  final Map<String, Set<SharepointItem>> siteAdmins) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are never resolved from service responses
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.parse(new InputSource(new StringReader(getContentResult)));

			// Only SITE and LIST are mapped to a root tag here.
			String rootTag = null;
			if (objectType == ObjectType.SITE) {
				rootTag = "Web";
			} else if (objectType == ObjectType.LIST) {
				rootTag = "List";
			}

			NodeList nodeListItem = document.getElementsByTagName(rootTag);
			Element item = (Element) nodeListItem.item(0);

			// read metadata
			NodeList nodeListMetadata = item.getElementsByTagName("Metadata");
			Element metadataElement = (Element) nodeListMetadata.item(0);

			// Here the metadata values are the Metadata element's own attributes, not the
			// attributes of a z:row as for list items.
			if (metadata != null) {
				NamedNodeMap metadataAttribs = metadataElement.getAttributes();
				final int size = metadataAttribs.getLength();
				for (int metadataIndex = 0; metadataIndex < size; metadataIndex++) {
					Node attribNode = metadataAttribs.item(metadataIndex);
					String fieldKey = attribNode.getNodeName();
					String fieldValue = attribNode.getNodeValue();
					metadata.put(fieldKey, fieldValue);
				}
			}

			// read acls
			if (sharepointPropertiesWrapper.securityTrimming && acls != null) {
				NodeList nodeListAcl = item.getElementsByTagName("ACL");
				Element aclElement = (Element) nodeListAcl.item(0);

				// Descendant search again: permission elements anywhere under the first ACL
				// element count.
				NodeList permissionsNodeList = aclElement.getElementsByTagName("permission");
				final int size = permissionsNodeList.getLength();
				for (int nodeIndex = 0; nodeIndex < size; nodeIndex++) {
					Element permission = (Element) permissionsNodeList.item(nodeIndex);
					final String mask = permission.getAttribute("mask");
					final String memberId = permission.getAttribute("memberid");
					if (sharepointPropertiesWrapper.diagnosticMode) { logXML("Permission XML:", permission); }

					// drop permissions that only grant 'Limited Access'
					if (!SharepointPermissions.hasPermissions(mask, 196609L)) {
						if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Dropping 'Limited Access' ACL: memberId={}; mask={}", memberId, mask); }
					} else {
						// As for list items, a user match takes priority and the group map is
						// consulted only when no user has this id.
						User user = users.get(memberId);
						if (user != null) {
							acls.put(memberId, user);
							if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("User [memberid={}]: {}", memberId, user.toString()); }
						} else {
							Group group = groups.get(memberId);
							if (group != null) {
								acls.put(memberId, group);
								if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Group found: {}", group); }
								handleNestedGroups(group, sharepointPropertiesWrapper, acls, nestedGroups);
								if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Group [memberid={}]: {}", memberId, group.toString()); }
							}
						}
					}
				}
				// Site admins are added after every permission has been resolved, and they never
				// replace an existing entry.
				addSiteAdminsToAcls(acls, siteAdmins);
			}
		} catch (Exception e) {
			LOG.error("Error while processing getContentByListOrSite", e);
		}
	}

	/**
	 * Handles nested groups either in AD or Sharepoint groups
	 * @param group
	 * @param ldapData
	 * @param acls
	 * @param nestedGroups 
	 */
	private void handleNestedGroups(Group group, SharepointPropertiesWrapper ldapData, 
			Map<String, Object> acls, ConcurrentHashMap<String, Map<String, Object>> nestedGroups) {
		// Locking per login name lets concurrent callers for the same group resolve it once; later
		// callers wait and then reuse the cached entry. Java monitors are reentrant, so a
		// recursive call on the same name from this thread does not block.
		IdMutexProvider.Mutex mutex = MUTEX_PROVIDER.getMutex(group.loginName);

		synchronized(mutex) {
			// Resolve the group's nested members only if they are not cached yet
			if (!nestedGroups.containsKey(group.loginName)) {
				// A fresh map, not acls, so the cached entry holds only this group's nested
				// members and none of the caller's other entries. A lookup that fails still caches
				// whatever this map holds, possibly nothing, and that group is then served from
				// the cache.
				Map<String, Object> newAcls = new HashMap<String, Object>();
				if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Nested group cache hit for " + (group.sharepointGroup ? "sharepoint" : "AD") + " nested group " + group.loginName); }

				if (!group.sharepointGroup) {
					handleADNestedGroups(group, newAcls, ldapData);
				} else {
					handleSharepointNestedGroups(group, newAcls, ldapData, nestedGroups);
				}

				// Put this nested group in the cache, along with any nested groups that it was nested with
				nestedGroups.put(group.loginName, newAcls);
			} else {
				if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Nested group cache hit for " + group.loginName);	}
			}

			// Runs on both branches, so acls receives the cached members whether they were just
			// resolved or already present. Keys are group names, and existing keys are
			// overwritten.
			acls.putAll(nestedGroups.get(group.loginName));
		}
	}

	/**
	 * Gets any existing nested groups in an AD group
	 * @param group
	 * @param acls
	 * @param ldapData
	 */
	private void handleADNestedGroups(Group group, Map<String,Object> acls, SharepointPropertiesWrapper ldapData) {
		try {
			if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Getting AD nested groups from: {}", group.name); }

			// A new LdapService is created for each group resolved, using the crawl properties
			// passed in.
			LdapService ldapService = new LdapService(ldapData);
			// Closed whether or not the lookups succeed, so a failed lookup leaves no connection open.
			try {
				ldapService.init();

				String groupDistinguishedName = ldapService.getDistinguishedName(group.name);

				if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("groupDistinguishedName: {}", groupDistinguishedName); }

				List<User> userList = new ArrayList<>();
				List<Group> groupList = new ArrayList<>();
				// Only the groups collected here are written to acls, each keyed by its name.
				ldapService.getADGroupMembers(groupDistinguishedName, userList, groupList, null);

				//for groups encountered in AD groups
				for (Group currentGroup : groupList) {
					if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Nested group found {}, {}", currentGroup.name, currentGroup.loginName); }

					acls.put(currentGroup.name, currentGroup);
				}
			} finally {
				ldapService.close();
			}
		} catch (Throwable t) {
			LOG.error("Error handling nested groups", t);
		}
	}

	/**
	 * Gets nested groups from a Sharepoint group and writes them to the ACL
	 * @param group
	 * @param acls
	 * @param ldapData
	 * @param nestedGroups 
	 */
	private void handleSharepointNestedGroups(Group group, Map<String,Object> acls, 
			SharepointPropertiesWrapper ldapData, ConcurrentHashMap<String, Map<String,Object>> nestedGroups) {
		if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Getting SP nested groups from group: {}", group.name); }

		// A separate UserGroupService is built for the same endpoint and properties and must be
		// initialized before the lookup.
		UserGroupService userGroupService = new UserGroupService(endpoint, sharepointPropertiesWrapper);
		userGroupService.init();

		List<Group> innerNestedGroups = userGroupService.getNestedADGroupsFromSharepointGroup(group.loginName);
		for (Group currentNestedGroup : innerNestedGroups) {
			if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Nested group found {}, {}", currentNestedGroup.name, currentNestedGroup.loginName); }

			acls.put(currentNestedGroup.name, currentNestedGroup);

			// The recursion passes this method's acls, which is the outer group's new cache map.
			// Each inner group's own cached members are therefore folded into the outer group's
			// entry too.
			handleNestedGroups(currentNestedGroup, ldapData, acls, nestedGroups);
		}
	}

	/**
	 * Only the wrapper's response is read for the result; the Holders passed in are not read
	 * afterwards. Errors are logged with the endpoint and rethrown.
	 */
	public ArrayOfSList getListCollection() throws Exception {
		try {
			return call(() -> {
				SharepointResponseWrapper<GetListCollectionResponse> sharepointResponseWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Holder<ArrayOfSList> vLists = new Holder<>();
				Holder<Long> getListCollectionResult = new Holder<>();
				Future<?> response = soap.getListCollectionAsync(getListCollectionResult, vLists, sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return sharepointResponseWrapper.response.getVLists();
			});
		} catch (Exception e) { 
			LOG.error("Error retrieving data from " + endpoint, e);
			throw e;
		}
	}

	/**
	 * Collects site URLs in two stages: one GetContent call for the virtual server, then one for
	 * each content database id found in its XML. Any failure is logged, and the sites gathered so
	 * far are returned instead of an exception.
	 */
	public List<Site> getSitesFromSiteCollections() throws Exception {
		List<Site> sites = new ArrayList<>();
		try {
			String vsXML = call(() -> {
				SharepointResponseWrapper<GetContentResponse> respWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> vsResp = soap.getContentAsync(ObjectType.VIRTUAL_SERVER, null, null, null, true, false, null, null, respWrapper);
				waitForResponse(respWrapper, vsResp);
				return respWrapper.response.getGetContentResult();
			});
			if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("VirtualServer XML: \n{}", vsXML); }

			// Expects self-closing tags with the ID in braces followed by a single space. For
			// example, <ContentDatabase ID="{abc-1}" /> captures abc-1 without the braces.
			Matcher cdbMatcher = Pattern.compile("(?:<ContentDatabase ID=\"\\{([^\\}]+)\\}\" />)").matcher(vsXML);
	    	while (cdbMatcher.find()) {
				// Copied into a final local so the lambda below can capture it.
				final String cdbID = cdbMatcher.group(1);
				String cdbXML = call(() -> {
					SharepointResponseWrapper<GetContentResponse> respWrapper = new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
					Future<?> cdbResp = soap.getContentAsync(ObjectType.CONTENT_DATABASE, cdbID, null, null, true, false, null, null, respWrapper);
					waitForResponse(respWrapper, cdbResp);
					return respWrapper.response.getGetContentResult();
				});
				if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("ContentDatabase XML: \n{}", cdbXML); }

				Matcher siteMatcher = Pattern.compile("(?:<Site[^<]*URL=\"([^\"]+)\")").matcher(cdbXML);
				while (siteMatcher.find()) {
					Site site = new Site();
					site.url = siteMatcher.group(1);

					// make sure site ends with a "/", if it doesn't then add "/"
					if (!site.url.endsWith("/")) {
						site.url = site.url + "/";
					}

					sites.add(site);

					if (sharepointPropertiesWrapper.diagnosticMode) { LOG.info("Found a site: {}", site.url); }
				}
	    	}
		} catch (Exception e) {
			// Without retries a 401 is the caught exception itself; with retries the retryer wraps it.
			Throwable cause = e instanceof SharepointUnauthorizedException ? e : e.getCause();
			// Only a 401 found this way gets the warning that names the crawl account; any other
			// failure is logged as a generic error.
			if (cause instanceof SharepointUnauthorizedException ) {
				SharepointUnauthorizedException spUnauthEx = (SharepointUnauthorizedException) cause;
				LOG.warn("Authorization Error (401) - The user {}\\" + sharepointPropertiesWrapper.username +
						" used for crawling may not be a site administrator or does not have permission to getSitesFromSiteCollections.",
						sharepointPropertiesWrapper.domain, spUnauthEx);
				if (sharepointPropertiesWrapper.diagnosticMode) { LOG.warn("Authorization error stacktrace: \n " + ExceptionUtils.getExceptionStackTrace(e)); }
			} else {
				LOG.error("Failed to retrieve sites from site collections", e);
			}
		}
		return sites;
	}

	/**
	 * Needs a full GetListCollection round trip on each call; nothing is cached between calls.
	 */
	public List<ListOrLibrary> getListsOrLibraries() throws Exception {
		ArrayOfSList arrayOfSList = getListCollection();
		return processGetListsOrLibraries(arrayOfSList);
	}

	/**
	 * Keeps the service's order. The internal name becomes the id, the default view URL the
	 * relative URL, and the base type the type.
	 */
	public List<ListOrLibrary> processGetListsOrLibraries(ArrayOfSList vLists) {
		List<SList> sLists = vLists.getSList();
		List<ListOrLibrary> response = new ArrayList<>();
		for (SList cList : sLists) {
			ListOrLibrary listOrLibrary = new ListOrLibrary();
			listOrLibrary.id = cList.getInternalName();
			listOrLibrary.relativeUrl = cList.getDefaultViewUrl();
			listOrLibrary.type = cList.getBaseType();
			response.add(listOrLibrary);
		}
		return response;
	}

	/**
	 * Fetches the whole list collection on each call and searches it for the given URL.
	 */
	public String getListIdByUrl(String relativeListUrl) throws Exception {
		if (sharepointPropertiesWrapper.diagnosticMode) {
			LOG.info("Get list ID from relative URL: {}", relativeListUrl);
		}

		ArrayOfSList arrayOfSList = getListCollection();
		return processGetListIdByUrl(arrayOfSList, relativeListUrl);
	}

	/**
	 * Returns the internal name of the first list whose default view URL equals the argument
	 * exactly and case-sensitively. Throws if no list matches.
	 */
	private String processGetListIdByUrl(ArrayOfSList arrayOfSList, String relativeListUrl) throws Exception {
		List<SList> sLists = arrayOfSList.getSList();

		String id = null;
		for (SList cList : sLists) {
			if (sharepointPropertiesWrapper.diagnosticMode) {
				LOG.info("Next relative URL: {}", cList.getDefaultViewUrl());
			}

			if (cList.getDefaultViewUrl().equals(relativeListUrl)) {
				id = cList.getInternalName();
				break;
			}
		}
		if (id == null)
			throw new Exception("Unknown relative list URL: " + relativeListUrl);
		return id;
	}

	/**
	 * Serializes the element with XMLUtils, passing an empty map, and logs it on a new line.
	 * Failures are only logged as warnings, so diagnostic logging cannot interrupt permission
	 * processing.
	 */
	private static void logXML(String message, Element elem) {
		try {
			LOG.info(message + "{}", String.format("\n%s", XMLUtils.toString(elem, Collections.emptyMap())));
		} catch (Exception e) {
			LOG.warn("Failed to print XML", e);
		}

	}

}
