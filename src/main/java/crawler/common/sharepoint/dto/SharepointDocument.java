/*
 * Empty data holder, with no fields or methods of its own.
 */
package crawler.common.sharepoint.dto;

public class SharepointDocument {
}
