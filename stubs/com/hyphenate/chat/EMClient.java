/*
 * Stand-in for the Hyphenate chat SDK: the client. The chat server and its sign-in are not rebuilt:
 * logging in only records the account (no password check), and every conversation is kept on this
 * device, in the app's files, by EMChatManager. Nobody answers.
 */
package com.hyphenate.chat;

import android.content.Context;

public class EMClient {

    private static final EMClient INSTANCE = new EMClient();

    private Context context;
    private String currentUser = "";
    private final EMChatManager chatManager = new EMChatManager(this);

    private EMClient() {
    }

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the client for this app; nobody is logged in yet.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.currentUser = "";
    }

    public void login(String username, String password) {
        currentUser = username == null ? "" : username;
    }

    public void logout() {
        currentUser = "";
    }

    /** The logged-in account, "" when nobody is. */
    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isLoggedIn() {
        return !currentUser.equals("");
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    Context getContext() {
        return context;
    }
}
