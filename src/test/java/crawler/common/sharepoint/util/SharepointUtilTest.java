/*
 * Checks three helpers: permission masks, one mutex per id, and dropping character references XML
 * forbids.
 */
package crawler.common.sharepoint.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SharepointUtilTest {

  @Test
  public void aMaskMustHoldEveryBitAskedFor() {
    // 196609 is 0x30001, bits 0, 16 and 17; 138612833 is 0x08431061 and holds all three, while
    // 134287360 is 0x08011000 and lacks bits 0 and 17.
    assertTrue(SharepointPermissions.hasPermissions("138612833", 196609L));
    assertFalse(SharepointPermissions.hasPermissions("134287360", 196609L));
    // -1 and 18446744073709551615, which is 2^64 - 1, both set all 64 bits, so both hold any bits
    // asked for.
    assertTrue(SharepointPermissions.hasPermissions("-1", 196609L));
    assertTrue(SharepointPermissions.hasPermissions("18446744073709551615", 196609L));
    assertFalse(SharepointPermissions.hasPermissions("", 196609L));
  }

  @Test
  public void equalIdsShareOneMutex() {
    IdMutexProvider provider = new IdMutexProvider();
    // new String forces a distinct instance, so getting the same mutex shows ids are matched by
    // value.
    assertSame(provider.getMutex("CORP\\engineering"), provider.getMutex(new String("CORP\\engineering")));
    assertNotSame(provider.getMutex("CORP\\engineering"), provider.getMutex("CORP\\sales"));
  }

  @Test
  public void forbiddenCharacterReferencesAreDropped() {
    // Only &#x1; and &#8; name characters XML 1.0 forbids; the tab &#x9; and &#233; stay.
    assertEquals("abc&#x9;&#233;", InvalidXmlEntityInterceptor.replaceInvalidXmlEntities("a&#x1;b&#8;c&#x9;&#233;"));
  }
}
