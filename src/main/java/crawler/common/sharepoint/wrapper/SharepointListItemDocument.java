/*
 * Declares an empty public class with no fields or methods.
 */
package crawler.common.sharepoint.wrapper;

public class SharepointListItemDocument {
}
