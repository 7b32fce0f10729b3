/*
 * Stand-in for the Hyphenate chat SDK: a chat message (built as text or image) with its id, time, sender,
 * receiver, unread flag, body and int/string attributes. Messages are kept on this device
 * by EMChatManager; this class also writes and reads them as JSON for that store.
 */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
    }

    private String msgId;
    private long msgTime;
    private Type type;
    private String from = "";
    private String to = "";
    private boolean unread;
    private EMMessageBody body;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    private EMMessage(Type type, boolean unread) {
        this.msgId = UUID.randomUUID().toString();
        this.msgTime = System.currentTimeMillis();
        this.type = type;
        this.unread = unread;
    }

    /**
     * A text message from the logged-in user to {@code to}.
     */
    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage m = new EMMessage(Type.TXT, false);
        m.from = EMClient.getInstance().getCurrentUser();
        m.to = to;
        m.body = new EMTextMessageBody(content);
        return m;
    }

    /**
     * An image message from the logged-in user to {@code to}, holding the picture's local path.
     */
    public static EMMessage createImageSendMessage(String filePath, String to) {
        EMMessage m = new EMMessage(Type.IMAGE, false);
        m.from = EMClient.getInstance().getCurrentUser();
        m.to = to;
        m.body = new EMImageMessageBody(filePath);
        return m;
    }

    /**
     * An empty received message: the caller sets its sender, receiver and body. It is unread until
     * its conversation is marked read.
     */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, true);
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public int getIntAttribute(String name) throws HyphenateException {
        Object value = attributes.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        throw new HyphenateException("no int attribute " + name);
    }

    public int getIntAttribute(String name, int defaultValue) {
        Object value = attributes.get(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public String getStringAttribute(String name) throws HyphenateException {
        Object value = attributes.get(name);
        if (value instanceof String) {
            return (String) value;
        }
        throw new HyphenateException("no string attribute " + name);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", msgId);
        json.put("time", msgTime);
        json.put("type", type.name());
        json.put("from", from);
        json.put("to", to);
        json.put("unread", unread);
        if (body instanceof EMTextMessageBody) {
            json.put("message", ((EMTextMessageBody) body).getMessage());
        } else if (body instanceof EMImageMessageBody) {
            EMImageMessageBody image = (EMImageMessageBody) body;
            json.put("localUrl", image.getLocalUrl());
            json.put("remoteUrl", image.getRemoteUrl());
            json.put("thumbnailUrl", image.getThumbnailUrl());
        }
        JSONObject attrs = new JSONObject();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            attrs.put(e.getKey(), e.getValue());
        }
        json.put("attributes", attrs);
        return json;
    }

    static EMMessage fromJson(JSONObject json) throws JSONException {
        EMMessage m = new EMMessage(Type.valueOf(json.getString("type")), json.getBoolean("unread"));
        m.msgId = json.getString("id");
        m.msgTime = json.getLong("time");
        m.from = json.getString("from");
        m.to = json.getString("to");
        if (m.type == Type.TXT) {
            m.body = new EMTextMessageBody(json.has("message") ? json.getString("message") : null);
        } else {
            m.body = new EMImageMessageBody(json.optString("localUrl"), json.optString("remoteUrl"),
                    json.optString("thumbnailUrl"));
        }
        JSONObject attrs = json.getJSONObject("attributes");
        Iterator<String> names = attrs.keys();
        while (names.hasNext()) {
            String name = names.next();
            m.attributes.put(name, attrs.get(name));
        }
        return m;
    }
}
