/*
 * Checked SharepointException subtype for HTTP 404, built only with a message and a cause.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 404 from a Sharepoint service.
 */
public class SharepointNotFoundException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointNotFoundException(String msg, Throwable t) {
    super(msg, t);
  }
}
