package com.ixsadex.connectors.anda;

public class SharepointOnlineAuthenticator {
  public void authenticate(String username, String password, String url) throws Exception {
    throw new UnsupportedOperationException("TODO");
  }

  public String getSecurityCookies() {
    return null;
  }

  public String getServerDigest() {
    return null;
  }
}
