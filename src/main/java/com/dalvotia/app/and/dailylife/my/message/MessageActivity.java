/*
 * Shows a chat with the customer-service account as a one-column RecyclerView over mMessageList, a
 * mixed list of EMMessage objects and TimeItem separators kept oldest first. History is prepended
 * when the screen opens and on each pull-to-refresh, starting from the oldest shown message. Sent
 * texts and pictures, and messages pushed through the OnMessageReceived callback, are appended at
 * the end. A TimeItem is added wherever neighbouring messages fall outside the same minute, as
 * DateHelper decides. The activity is the listener on G.easemobHelper only between onResume and
 * onPause.
 */
package com.dalvotia.app.and.dailylife.my.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotia.app.and.dailylife.R;
import com.dalvotia.app.and.dailylife.base.BaseActivity;
import com.dalvotia.app.and.dailylife.config.G;
import com.dalvotia.app.and.dailylife.helper.DateHelper;
import com.dalvotia.app.and.dailylife.helper.ModuleHelper;
import com.dalvotia.app.and.dailylife.helper.easemob.EasemobHelper;
import com.dalvotia.app.and.dailylife.service.ImageCacheManager;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.iwf.photopicker.utils.PhotoPickerIntent;

public class MessageActivity extends BaseActivity implements EasemobHelper.OnMessageReceived {

    private static final String TAG = "Chat";

    private SwipeRefreshLayout mMessageRefreshLayout;

    private RecyclerView mMessageView;
    private View mSendButton;
    private MessageAdapter mAdapter;

    private EditText mWordView;

    /**
     * Shared by the activity and the adapter: positions in this list are adapter positions, and
     * getItemViewType tells the entries apart by type (TimeItem versus EMMessage).
     */
    private ArrayList<Object> mMessageList = new ArrayList<>();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_message;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the listener here, and setting it again in onResume, stops pushed messages from
        // being added while the activity is paused.
        G.easemobHelper.setOnMessageReceived(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        G.easemobHelper.setOnMessageReceived(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlMessages);
        mMessageRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Passes the id of the oldest EMMessage shown, skipping TimeItems, so the helper
                // returns the page before it. An empty list gives "", which is the same start id
                // as the first load.
                loadHistory(getOldestMsgId());
            }

        });
        mMessageView = (RecyclerView) findViewById(R.id.rcvMessages);
        mMessageView.setLayoutManager(new GridLayoutManager(MessageActivity.this, 1));

        mAdapter = new MessageAdapter(this);
        mMessageView.setAdapter(mAdapter);
        // An empty start id loads the first page of history. The following scroll then jumps to
        // the newest entry.
        loadHistory("");
        mMessageView.scrollToPosition(mMessageList.size() - 1);

        mWordView = (EditText) findViewById(R.id.edtWord);
        mSendButton = findViewById(R.id.btnSend);
        mWordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is visible only while the input holds at least one character.
                mSendButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = mWordView.getText().toString();
                if (!s.equals("")) {
                    // An empty customServiceUsername means no customer-service account is known.
                    // In that case only a toast is shown, and the typed text stays in the input.
                    if (G.easemobHelper.customServiceUsername.equals("")) {
                        G.showToastText("生活圈还没有开通客服服务, 请亲稍后再试");
                    } else {
                        // The message returned by the helper is added to the list right away. Its
                        // sender is not customServiceUsername, so it is drawn with the "my"
                        // layout.
                        appendMessage(G.easemobHelper.sendTextToCustomService(s));
                        mWordView.setText("");
                    }
                }
            }
        });

        findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PhotoPickerIntent intent = new PhotoPickerIntent(MessageActivity.this);
                intent.setPhotoCount(1);
                intent.setShowCamera(true);
                startActivityForResult(intent, CALL_PHOTO);
            }
        });

        // Resets the customer-service unread count on the helper each time the screen is created.
        G.easemobHelper.customServiceUnreadResetZero();
    }

    /**
     * Request code used to match the photo picker's result in onActivityResult.
     */
    private final static int CALL_PHOTO = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == CALL_PHOTO && data != null) {
                // The picker returns the chosen file paths under this key. The picker is limited
                // to one photo, but every path returned is still sent, and each is appended as its
                // own message.
                List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                Log.i(TAG, "照片路径：" + photos);
                for (int i = 0; i < photos.size(); i++) {
                    appendMessage(G.easemobHelper.sendPictureToCustomService(photos.get(i)));
                }
            }
        }
    }

    private String getOldestMsgId() {
        EMMessage m = getOldestMessage();
        return m == null ? "" : m.getMsgId();
    }

    /**
     * Returns the first EMMessage from the top of the list, skipping TimeItems, or null if the
     * list holds no message.
     */
    private EMMessage getOldestMessage() {
        for (int i = 0; i < mMessageList.size(); i++) {
            Object o = mMessageList.get(i);
            if (o instanceof EMMessage) {
                return (EMMessage) o;
            }
        }
        return null;
    }

    /**
     * Returns the last EMMessage by scanning from the bottom, or null if the list holds no
     * message.
     */
    private EMMessage getLatestMessage() {
        for (int i = mMessageList.size() - 1; i >= 0; i--) {
            Object o = mMessageList.get(i);
            if (o instanceof EMMessage) {
                return (EMMessage) o;
            }
        }
        return null;
    }

    private void loadHistory(String startMsgId) {
        // Walks the page from its last element to its first, prepending each one at index 0. When
        // that page is in ascending time order, the list stays oldest first.
        List<EMMessage> history = G.easemobHelper.getCustomServiceHistory(startMsgId);
        int i;
        EMMessage m;
        long date;
        EMMessage first = getOldestMessage();
        // The boundary time starts at the current top message, or 0 on an empty list, so the first
        // message in the page always starts a new minute group.
        date = first == null ? 0 : first.getMsgTime();
        for (i = history.size() - 1; i >= 0; i--) {
            m = history.get(i);
            // When a message leaves the current minute, a header for the group below it is
            // prepended and the boundary moves to this message. For example, an empty list and a
            // page of [a 10:00, b 10:05] gives [a, T10:05, b]. The topmost group gets its header
            // only when a later load prepends an older message from another minute.
            if (!DateHelper.inSameMinuteByLong(date, m.getMsgTime())) {
                if (date > 0) {
                    mMessageList.add(0, new TimeItem(date));
                }
                date = m.getMsgTime();
            }
            mMessageList.add(0, m);
        }
        mAdapter.notifyDataSetChanged();
        // Stops the pull-to-refresh spinner, both after a refresh and after the first load.
        mMessageRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        int i;
        EMMessage m;
        long date;
        EMMessage last = getLatestMessage();
        date = last == null ? 0 : last.getMsgTime();
        for (i = 0; i < messages.size(); i++) {
            m = messages.get(i);
            if (!DateHelper.inSameMinuteByLong(date, m.getMsgTime())) {
                date = m.getMsgTime();
                mMessageList.add(new TimeItem(date));
            }
            mMessageList.add(m);
        }
        mAdapter.notifyDataSetChanged();
        mMessageView.scrollToPosition(mMessageList.size() - 1);
    }

    /**
     * Appends one locally sent message, using the same minute rule as onMessageReceived, then
     * scrolls to it.
     */
    private void appendMessage(EMMessage m) {
        long date;
        EMMessage last = getLatestMessage();
        date = last == null ? 0 : last.getMsgTime();
        if (!DateHelper.inSameMinuteByLong(date, m.getMsgTime())) {
            date = m.getMsgTime();
            mMessageList.add(new TimeItem(date));
        }
        mMessageList.add(m);
        mAdapter.notifyDataSetChanged();
        mMessageView.scrollToPosition(mMessageList.size() - 1);
    }

    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View-type ids returned by getItemViewType. A message type with no id here gets -1 and
         * falls to the empty row created in onCreateViewHolder.
         */
        private final static int ITEM_HINT = 0;
        private final static int ITEM_NOTIFICATION = 1;
        private final static int ITEM_ANNOUNCEMENT = 2;

        private final static int ITEM_TEXT = 3;
        private final static int ITEM_IMAGE = 4;
        private final static int ITEM_TEXT_MY = 5;
        private final static int ITEM_IMAGE_MY = 6;

        public MessageAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        private final LayoutInflater mLayoutInflater;

        /**
         * The tapped view's tag is the EMMessage that ImageMessageHolder.showData stored. The loop
         * collects remote URLs of all image messages in list order.
         */
        private View.OnClickListener mOnImageClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<String> imageUrls = new ArrayList<>();
                EMMessage m;
                for (int i = 0; i < mMessageList.size(); i++) {
                    if (mMessageList.get(i) instanceof EMMessage) {
                        m = (EMMessage) mMessageList.get(i);
                        if (m.getType() == EMMessage.Type.IMAGE) {
                            imageUrls.add(((EMImageMessageBody) m.getBody()).getRemoteUrl());
                        }
                    }
                }

                EMImageMessageBody body = (EMImageMessageBody) ((EMMessage) v.getTag()).getBody();
                body.getRemoteUrl();
            }
        };

        private View.OnClickListener mOnNotificationClick = new View.OnClickListener() {

            // The tag is the message stored by NotificationHolder.showData. Its "module" int and
            // "data" string attributes select what ModuleHelper opens. A HyphenateException while
            // reading them is printed, and the tap then does nothing.
            @Override
            public void onClick(View v) {
                EMMessage data = (EMMessage) v.getTag();
                try {
                    ModuleHelper.showModule(data.getIntAttribute("module"), data.getStringAttribute("data"));
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case ITEM_HINT:
                    holder = new HintHolder(mLayoutInflater.inflate(R.layout.message_hint, parent, false));
                    break;
                case ITEM_NOTIFICATION:
                    holder = new NotificationHolder(mLayoutInflater.inflate(R.layout.message_notification, parent, false));
                    break;
                case ITEM_ANNOUNCEMENT:
                    holder = new AnnouncementHolder(mLayoutInflater.inflate(R.layout.message_announcement, parent, false));
                    break;
                case ITEM_TEXT:
                    holder = new TextMessageHolder(mLayoutInflater.inflate(R.layout.message_text_received, parent, false));
                    break;
                case ITEM_IMAGE:
                    holder = new ImageMessageHolder(mLayoutInflater.inflate(R.layout.message_image_received, parent, false));
                    break;
                case ITEM_TEXT_MY:
                    holder = new TextMessageHolder(mLayoutInflater.inflate(R.layout.message_text_my, parent, false));
                    break;
                case ITEM_IMAGE_MY:
                    holder = new ImageMessageHolder(mLayoutInflater.inflate(R.layout.message_image_my, parent, false));
                    break;
                default:
                    // Voice, location, video and file messages have no layout here: an empty row.
                    holder = new RecyclerView.ViewHolder(new View(parent.getContext())) {};
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position < mMessageList.size()) {
                Object data = mMessageList.get(position);
                if (holder instanceof HintHolder) {
                    ((HintHolder) holder).showData((TimeItem) data, position);
                } else {
                    EMMessage msg = (EMMessage) data;
                    if (holder instanceof MessageHolder) {
                        ((MessageHolder) holder).showData(msg, position);
                    } else if (holder instanceof NotificationHolder) {
                        ((NotificationHolder) holder).showData(msg, position);
                    } else if (holder instanceof AnnouncementHolder) {
                        ((AnnouncementHolder) holder).showData(msg, position);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mMessageList.size()) {
                Object data = mMessageList.get(position);
                if (data instanceof TimeItem) {
                    return ITEM_HINT;
                } else {
                    EMMessage msg = (EMMessage) data;
                    if (msg.getType() == EMMessage.Type.TXT) {
                        // The default of 0 keeps a message without the attribute out of the
                        // notification and announcement layouts.
                        int general = msg.getIntAttribute("general", 0);
                        if (general == 1) {
                            return ITEM_NOTIFICATION;
                        } else if (general == 2) {
                            return ITEM_ANNOUNCEMENT;
                        }
                        if (msg.getFrom().equals(G.easemobHelper.customServiceUsername)) {
                            return ITEM_TEXT;
                        } else {
                            return ITEM_TEXT_MY;
                        }
                    } else if (msg.getType() == EMMessage.Type.IMAGE) {
                        if (msg.getFrom().equals(G.easemobHelper.customServiceUsername)) {
                            return ITEM_IMAGE;
                        } else {
                            return ITEM_IMAGE_MY;
                        }
                    }
                }
            }
            // Reached for non-text, non-image messages. -1 matches no case and yields the empty
            // row.
            return -1;
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }

        private class HintHolder extends RecyclerView.ViewHolder {

            private TextView mHintView;

            HintHolder(View view) {
                super(view);
                mHintView = (TextView) view.findViewById(R.id.txvHint);
            }

            public void showData(TimeItem data, int position) {
                // The text comes from TimeItem.toString, which formats the date without seconds.
                mHintView.setText(data.toString());
            }
        }

        private class AnnouncementHolder extends RecyclerView.ViewHolder {

            private TextView mView;

            AnnouncementHolder(View view) {
                super(view);
                // The announcement layout's root view is itself the TextView.
                mView = (TextView) view;
            }

            public void showData(EMMessage data, int position) {
                EMTextMessageBody body = (EMTextMessageBody) data.getBody();
                mView.setText(body.getMessage());
            }
        }

        private class NotificationHolder extends RecyclerView.ViewHolder {

            private TextView mMessageView;
            private View mClickToView;

            NotificationHolder(View view) {
                super(view);
                mMessageView = (TextView) view.findViewById(R.id.txvMessage);
                mClickToView = view.findViewById(R.id.txvClickToView);
                // The listener is set once per holder. showData updates the tag on every bind, so
                // a recycled row opens the module of the message it currently shows.
                mClickToView.setOnClickListener(mOnNotificationClick);
            }

            public void showData(EMMessage data, int position) {
                EMTextMessageBody body = (EMTextMessageBody) data.getBody();
                mMessageView.setText(body.getMessage());
                mClickToView.setTag(data);
            }
        }

        private class ImageMessageHolder extends MessageHolder {

            private ImageView mImageView;

            ImageMessageHolder(View view) {
                super(view);
                mImageView = (ImageView) view.findViewById(R.id.imvImage);
                mImageView.setOnClickListener(mOnImageClick);
            }

            @Override
            public void showData(EMMessage data, int position) {
                super.showData(data, position);
                EMImageMessageBody body = (EMImageMessageBody) data.getBody();
                String url;
                // Uses the thumbnail URL, falling back to the body's local URL when the thumbnail
                // URL is the empty string.
                url = body.getThumbnailUrl();
                if (url.equals("")) {
                    url = body.getLocalUrl();
                }
                ImageCacheManager.showUrl(url, mImageView);
                // Stores the message for mOnImageClick, the listener attached in the constructor.
                mImageView.setTag(data);
            }
        }

        private class TextMessageHolder extends MessageHolder {

            private TextView mWordView;

            TextMessageHolder(View view) {
                super(view);
                mWordView = (TextView) view.findViewById(R.id.txvWord);
            }

            @Override
            public void showData(EMMessage data, int position) {
                super.showData(data, position);
                EMTextMessageBody body = (EMTextMessageBody) data.getBody();
                mWordView.setText(body.getMessage());
            }
        }

        private class MessageHolder extends RecyclerView.ViewHolder {

            private CircleImageView mAvatarView;

            MessageHolder(View view) {
                super(view);
                mAvatarView = (CircleImageView) view.findViewById(R.id.imvAvatar);
            }

            public void showData(EMMessage data, int position) {
                // The avatar URL is built from the sender name under "svr/user/em/avatar/" and
                // resolved by G.getFullUrl. Text and image rows both get it through
                // super.showData.
                ImageCacheManager.showUrl(G.getFullUrl("svr/user/em/avatar/" + data.getFrom()), mAvatarView);
            }
        }
    }

    /**
     * A minute-separator row. The date is a message time in epoch milliseconds, as returned by
     * getMsgTime.
     */
    private class TimeItem {
        private long date;

        public TimeItem(long date) {
            this.date = date;
        }

        @Override
        public String toString() {
            return DateHelper.datetimeToNoSecond(new Date(date));
        }
    }

}
