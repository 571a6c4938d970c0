/*
 * Compares ChatContent entries by their getTime strings using the default-locale Collator, so they
 * are ordered as locale-aware text, not as numbers.
 */
package com.quavonex.videocalllivechat.Utils;

import com.quavonex.videocalllivechat.Model.ChatContent;

import java.text.Collator;
import java.util.Comparator;

public final class ChatContentTimeComparator implements Comparator {
  public static final ChatContentTimeComparator INSTANCE = new ChatContentTimeComparator();

  private ChatContentTimeComparator() {
  }

  public final int compare(Object first, Object second) {

    return Collator.getInstance().compare(((ChatContent)first).getTime(), ((ChatContent)second).getTime());
   }
}
