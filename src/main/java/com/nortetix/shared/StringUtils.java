package com.nortetix.shared;

import java.util.Optional;

public class StringUtils {
  /**
   * @return text with startMarker + content + endMarker in place of the section that an
   * earlier call put between the same markers, or appended at its end when there is none
   */
  public static String insertSection(String text, String startMarker, String endMarker, String content) {
    String section = startMarker + content + endMarker;
    int start = text.indexOf(startMarker);
    int end = start < 0 ? -1 : text.indexOf(endMarker, start + startMarker.length());
    if(end < 0) {
      return text + section;
    }
    return text.substring(0, start) + section + text.substring(end + endMarker.length());
  }

  /**
   * @return the text from just after the first start to the next end (or to the end of the
   * text); empty when start isn't there
   */
  public static Optional<String> textBetween(String text, String start, String end) {
    int from = text.indexOf(start);
    if(from < 0) {
      return Optional.empty();
    }
    from += start.length();
    int to = text.indexOf(end, from);
    return Optional.of(text.substring(from, to < 0 ? text.length() : to));
  }
}
