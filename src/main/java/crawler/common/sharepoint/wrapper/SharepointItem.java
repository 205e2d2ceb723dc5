package crawler.common.sharepoint.wrapper;

/**
 * An entry of an ACL map: a user or a group, keyed by its id.
 */
public class SharepointItem {
  public String id;
}
