/*
 * Stand-in for the Hyphenate chat SDK: the chat manager. It keeps the conversations of each account
 * on this device, in one JSON file per account under the app's files folder
 * (files/hyphenate/<account>.json, {"<peer>": [message, ...]}, oldest first). Sending only stores
 * the message; nobody answers.
 */
package com.hyphenate.chat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMChatManager {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final EMClient client;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /**
     * The conversation of the logged-in account with {@code peer}, or null when nobody is logged in.
     */
    public EMConversation getConversation(String peer) {
        if (!client.isLoggedIn()) {
            return null;
        }
        return new EMConversation(this, client.getCurrentUser(), peer);
    }

    /**
     * Sends a message of the logged-in user: it is stored, read, in the conversation with its
     * receiver.
     */
    public void sendMessage(EMMessage message) {
        EMConversation conversation = getConversation(message.getTo());
        if (conversation != null) {
            message.setUnread(false);
            conversation.insertMessage(message);
        }
    }

    synchronized List<EMMessage> read(String account, String peer) {
        List<EMMessage> messages = new ArrayList<>();
        try {
            JSONArray array = readAccount(account).optJSONArray(peer);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    messages.add(EMMessage.fromJson(array.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messages;
    }

    synchronized void write(String account, String peer, List<EMMessage> messages) {
        try {
            JSONObject all = readAccount(account);
            JSONArray array = new JSONArray();
            for (EMMessage m : messages) {
                array.put(m.toJson());
            }
            all.put(peer, array);
            File file = accountFile(account);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(all.toString().getBytes(UTF8));
            } finally {
                out.close();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private JSONObject readAccount(String account) throws JSONException {
        File file = accountFile(account);
        if (!file.exists()) {
            return new JSONObject();
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                return new JSONObject(new String(data, 0, n, UTF8));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private File accountFile(String account) {
        return new File(new File(client.getContext().getFilesDir(), "hyphenate"), account + ".json");
    }
}
