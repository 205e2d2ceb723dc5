/*
 * Checked SharepointException subtype for HTTP 500, built only with a message and a cause.
 */
package crawler.common.sharepoint.exception;

/**
 * HTTP 500 from a Sharepoint service.
 */
public class SharepointInternalServerErrorException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointInternalServerErrorException(String msg, Throwable t) {
    super(msg, t);
  }
}
