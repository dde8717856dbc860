/* Stand-in for the chat SDK's conversation filter (the hosted chat service's SDK can't be had here). */
package com.freshchat.consumer.sdk;

import java.util.ArrayList;
import java.util.Collection;

public class ConversationOptions {
    ArrayList<String> tags = new ArrayList<>();
    String filteredViewTitle;

    public ConversationOptions filterByTags(Collection<String> tags, String filteredViewTitle) {
        this.tags = new ArrayList<>(tags);
        this.filteredViewTitle = filteredViewTitle;
        return this;
    }
}
