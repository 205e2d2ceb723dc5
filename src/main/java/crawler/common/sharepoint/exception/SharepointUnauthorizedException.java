/*
 * Checked SharepointException subtype for HTTP 401, built only with a message and a cause.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 401 from a Sharepoint service.
 */
public class SharepointUnauthorizedException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointUnauthorizedException(String msg, Throwable t) {
    super(msg, t);
  }
}
