/*
 * Checked exception for a failed Sharepoint links check, carrying a message and optionally the
 * cause; its serialVersionUID equals the credentials exception's.
 */
package crawler.common.sharepoint.exception;

public class SharepointLinksValidationException extends Exception {
    private static final long serialVersionUID = -8263566027279017507L;

    public SharepointLinksValidationException(String msg) {
        super(msg);
    }

    public SharepointLinksValidationException(String msg, Throwable t) {
        super(msg, t);
    }
}
