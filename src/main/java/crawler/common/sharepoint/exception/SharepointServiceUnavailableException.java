/*
 * Checked SharepointException subtype for HTTP 503, built only with a message and a cause.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 503 from a Sharepoint service.
 */
public class SharepointServiceUnavailableException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointServiceUnavailableException(String msg, Throwable t) {
    super(msg, t);
  }
}
