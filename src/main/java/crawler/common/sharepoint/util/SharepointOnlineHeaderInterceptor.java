/*
 * Outbound CXF interceptor that adds the headers held by a SharepointOnlineHeaderUtil to each
 * message's protocol header map, creating that map when it is absent. The cookies are fixed when
 * the interceptor is built. The POST_LOGICAL phase puts the headers on the message before later
 * phases use it.
 */
package crawler.common.sharepoint.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Puts the Sharepoint Online login cookies, and the request digest where one is given, on every
 * outgoing request.
 */
public class SharepointOnlineHeaderInterceptor extends AbstractPhaseInterceptor<Message> {
  /**
   * One util per interceptor, so every message this interceptor handles gets the same cookies.
   */
  private final SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil = new SharepointOnlineHeaderUtil();

  public SharepointOnlineHeaderInterceptor(String cookies, String digest) {
    super(Phase.POST_LOGICAL);
    sharepointOnlineHeaderUtil.setCookies(cookies, digest);
  }

  public SharepointOnlineHeaderInterceptor(String cookies) {
    super(Phase.POST_LOGICAL);
    sharepointOnlineHeaderUtil.setCookies(cookies);
  }

  @Override
  public void handleMessage(Message message) {
    Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
    // The new map uses case-insensitive keys, matching HTTP header names. It is stored on the
    // message so that later phases see the added headers.
    if (headers == null) {
      headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      message.put(Message.PROTOCOL_HEADERS, headers);
    }
    sharepointOnlineHeaderUtil.writeHeadersToHeaderMap(headers);
  }
}
