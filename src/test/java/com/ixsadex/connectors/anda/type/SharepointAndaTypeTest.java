/*
 * Compares the on-premises and Online Sharepoint types. Each type's schema must declare exactly
 * its fetcher properties plus its Authentication group. Each form must have three sections in a
 * fixed order. Both types must use SharepointFetcher, security trimming and the http and https
 * schemes. A second test checks that each type accepts only URLs of its own kind of site.
 */
package com.ixsadex.connectors.anda.type;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class SharepointAndaTypeTest {
  private final AndaType onPremises = new SharepointAndaType();
  private final AndaType online = new SharepointOnlineAndaType();

  @Test
  public void theHostReadsEachTypesFormFromItsSchema() {
    for (AndaType type : List.of(onPremises, online)) {
      // A TreeSet drops duplicates and ignores order, so a property listed both as a fetcher
      // property and in the Authentication group counts once.
      Set<String> listed = new TreeSet<>(Arrays.asList(type.getFetcherProperties()));
      listed.addAll(Arrays.asList(type.getFetcherPropertyGroups().get("Authentication")));
      assertEquals(listed, new TreeSet<>(type.getSchema().getProperties().keySet()));
      // List.copyOf keeps the form map's iteration order, so this also checks the order of the
      // sections.
      assertEquals(List.of("Authentication", "Limit documents", "Recrawl rules"),
          List.copyOf(type.getForm().keySet()));
      assertTrue(type.isSecurityTrimmingEnabled());
      assertEquals(SharepointFetcher.class, type.getFetcherClass());
      assertArrayEquals(new String[] {"http", "https"},
          (String[]) type.getGlobalStaticProperties().get("legalURISchemes"));
    }
  }

  @Test
  public void eachTypeIsOfferedForItsOwnKindOfSite() {
    assertTrue(onPremises.canHandleInput("http://127.0.0.1:47300/sites/dev/"));
    assertFalse(online.canHandleInput("http://127.0.0.1:47300/sites/dev/"));
    assertTrue(online.canHandleInput("https://contoso.sharepoint.com/sites/team"));
    assertFalse(onPremises.canHandleInput("https://contoso.sharepoint.com/sites/team"));
    // A bare host, a non-HTTP scheme and non-URL text are refused by both types.
    for (String input : List.of("contoso.sharepoint.com", "ftp://host/sites/dev", "not a url")) {
      assertFalse(input, onPremises.canHandleInput(input));
      assertFalse(input, online.canHandleInput(input));
    }
  }
}
