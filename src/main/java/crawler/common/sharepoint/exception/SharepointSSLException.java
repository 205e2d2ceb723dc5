package crawler.common.sharepoint.exception;

/**
 * SSL handshake or configuration failure while calling a Sharepoint service.
 */
public class SharepointSSLException extends SharepointException {
  private static final long serialVersionUID = 1L;

  public SharepointSSLException(String msg) {
    super(msg);
  }
}
