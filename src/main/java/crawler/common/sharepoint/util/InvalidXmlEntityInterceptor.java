/*
 * A CXF interceptor, run at PRE_STREAM so it acts before any stream is read or written. Inbound,
 * it reads the whole body as UTF-8, filters it and swaps in an in-memory stream. Outbound, it
 * replaces the output stream with a buffer that filters its content and writes it through on
 * close.
 */
package crawler.common.sharepoint.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Drops character references that XML 1.0 forbids (such as &amp;#x1;) from the message text, so
 * that a message holding one still parses. Works on the in and the out chain.
 */
public class InvalidXmlEntityInterceptor extends AbstractPhaseInterceptor<Message> {
  /**
   * Allows 1 to 8 hex digits or 1 to 10 decimal digits. Either limit keeps every matched value
   * within a long, so the parse in replaceInvalidXmlEntities cannot overflow.
   */
  private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&#(?:[xX]([0-9a-fA-F]{1,8})|([0-9]{1,10}));");

  public InvalidXmlEntityInterceptor() {
    super(Phase.PRE_STREAM);
  }

  @Override
  public void handleMessage(Message message) {
    if (MessageUtils.isOutbound(message)) {
      final OutputStream out = message.getContent(OutputStream.class);
      if (out != null) {
        // Buffers all outbound bytes and filters only on close, so a reference written across
        // several write calls is still matched whole.
        message.setContent(OutputStream.class, new ByteArrayOutputStream() {
          @Override
          public void close() throws IOException {
            out.write(replaceInvalidXmlEntities(toString(StandardCharsets.UTF_8.name())).getBytes(StandardCharsets.UTF_8));
            out.close();
          }
        });
      }
      return;
    }
    InputStream in = message.getContent(InputStream.class);
    if (in != null) {
      try {
        // Holding the full body in memory lets a reference be removed wherever it falls. The body
        // is decoded as UTF-8 whatever encoding it declares.
        String text = IOUtils.toString(in, StandardCharsets.UTF_8);
        message.setContent(InputStream.class, new ByteArrayInputStream(replaceInvalidXmlEntities(text).getBytes(StandardCharsets.UTF_8)));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * Scans for references and, for each one, puts back the match unchanged ("$0") or nothing.
   * Example: "a&#x1;b&#65;" becomes "ab&#65;", because code point 1 is not an XML character and 65
   * is.
   */
  static String replaceInvalidXmlEntities(String text) {
    Matcher matcher = CHARACTER_REFERENCE.matcher(text);
    StringBuffer result = new StringBuffer(text.length());
    while (matcher.find()) {
      long codePoint = matcher.group(1) != null ? Long.parseLong(matcher.group(1), 16) : Long.parseLong(matcher.group(2));
      matcher.appendReplacement(result, isXmlChar(codePoint) ? "$0" : "");
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Implements XML 1.0's Char production: tab, LF, CR and three ranges. Surrogates, 0xFFFE, 0xFFFF
   * and anything above 0x10FFFF fail.
   */
  private static boolean isXmlChar(long c) {
    return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
        || (c >= 0x10000 && c <= 0x10FFFF);
  }
}
