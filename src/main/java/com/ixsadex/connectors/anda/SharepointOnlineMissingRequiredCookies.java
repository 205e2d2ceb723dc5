/*
 * Checked exception whose single message joins a URL, a cookie count, an HTTP response code and
 * any text the server sent.
 */
package com.ixsadex.connectors.anda;

public class SharepointOnlineMissingRequiredCookies extends Exception {
  public SharepointOnlineMissingRequiredCookies(String url, int cookiesRequested, int responseCode, String textFromServerIfAny) {
    // A null textFromServerIfAny shows up as "null", because string concatenation renders null
    // that way.
    super("Could not get cookies from " + url + ", cookies received: " + cookiesRequested + ", response code from server: " + responseCode + ", message contents from server: " + textFromServerIfAny);
  }
}
