package crawler.common.sharepoint.util;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Reads Sharepoint permission masks, written as signed or unsigned 64-bit decimal numbers.
 */
public class SharepointPermissions {

  /**
   * True when the mask holds every bit of permissions. A blank mask holds none.
   */
  public static boolean hasPermissions(String mask, long permissions) {
    if (StringUtils.isBlank(mask)) {
      return false;
    }
    long bits = new BigInteger(mask.trim()).longValue();
    return (bits & permissions) == permissions;
  }
}
