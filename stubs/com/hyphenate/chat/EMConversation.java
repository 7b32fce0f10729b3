/*
 * Stand-in for the Hyphenate chat SDK: the conversation of one account with one peer, kept on this
 * device by EMChatManager (every call reads or writes that account's file).
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

    private final EMChatManager manager;
    private final String account;
    private final String peer;

    EMConversation(EMChatManager manager, String account, String peer) {
        this.manager = manager;
        this.account = account;
        this.peer = peer;
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage m : manager.read(account, peer)) {
            if (m.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public void markAllMessagesAsRead() {
        List<EMMessage> messages = manager.read(account, peer);
        for (EMMessage m : messages) {
            m.setUnread(false);
        }
        manager.write(account, peer, messages);
    }

    /**
     * Appends a message as the newest one.
     */
    public void insertMessage(EMMessage message) {
        List<EMMessage> messages = manager.read(account, peer);
        messages.add(message);
        manager.write(account, peer, messages);
    }

    /**
     * Up to {@code pageSize} messages just before the message {@code startMsgId}, oldest first; the
     * newest ones when {@code startMsgId} is null or "". Empty when that message is not here.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> messages = manager.read(account, peer);
        int end = messages.size();
        if (startMsgId != null && !startMsgId.equals("")) {
            end = -1;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId().equals(startMsgId)) {
                    end = i;
                    break;
                }
            }
            if (end < 0) {
                return new ArrayList<>();
            }
        }
        return new ArrayList<>(messages.subList(Math.max(0, end - pageSize), end));
    }
}
