/*
 * Checked SharepointException subtype for HTTP 403, built only with a message and a cause.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 403 from a Sharepoint service.
 */
public class SharepointForbiddenException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointForbiddenException(String msg, Throwable t) {
    super(msg, t);
  }
}
