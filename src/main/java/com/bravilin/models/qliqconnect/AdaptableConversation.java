/*
 * Wraps a conversation for list display, either as a message row carrying the last message text
 * and unread count, or as a pinned header row that holds only a name. toString supplies the text a
 * search filter matches against. equals identifies rows by conversation id.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

public class AdaptableConversation {

    // data
    public Conversation conversation;
    public boolean pinnedHeader;
    public String recipientNameText;
    public String messageLastMessage;
    public RecipientData recipientData;
    public String latestTimestampText;
    public int unreadMessageCount;


    /**
     * Builds the search text from three parts: the lowercased subject, then a space and the
     * contact name as returned, then a space and the lowercased last message. Empty parts are
     * skipped, and a header row with no conversation yields "". For example, subject "Labs",
     * contact "Ann" and last message "OK" give "labs Ann ok".
     */
    public String toString(){
        StringBuilder searchStr = new StringBuilder();

        if (null != conversation){
            if (null != conversation.subject){
                searchStr.append(conversation.subject.toLowerCase());
            }

            String contactName = conversation.getContactName();
            if (!TextUtils.isEmpty(contactName)) {
                searchStr.append(" ");
                searchStr.append(contactName);
            }

            if (!TextUtils.isEmpty(messageLastMessage) ) {
                searchStr.append(" ");
                searchStr.append(messageLastMessage.toLowerCase());
            }
        }

        return searchStr.toString();
    }

    /**
     * Rows match when both hold conversations with the same conversationId, whatever their other
     * fields; a header row without a conversation equals only itself.
     */
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || conversation == null) return false;

        AdaptableConversation that = (AdaptableConversation) o;

        if (that.conversation == null) return false;

        return conversation.conversationId == that.conversation.conversationId;
    }

    // constructors
    public AdaptableConversation(Conversation conversation,
                                 String messageLastMessage,
                                 int unreadMessageCount) {
        this.conversation = conversation;
        this.messageLastMessage = messageLastMessage;
        pinnedHeader = false;
        this.unreadMessageCount = unreadMessageCount;
    }

    /**
     * Header-row constructor: conversation stays null, so toString returns "" and equals matches
     * only the same instance.
     */
    public AdaptableConversation(boolean pinnedHeader, String recipientNameText){
        this.recipientNameText = recipientNameText;
        this.pinnedHeader = pinnedHeader;
    }
}
