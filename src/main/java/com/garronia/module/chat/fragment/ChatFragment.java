/*
 * A chat screen that keeps a list of messages in memory, shows it through MessageAdapter in a
 * RecyclerView, and keeps it in step with a socket.io server and with AppStateReset. Sending text,
 * images and locations follows one pattern. A local message is built with a generated msgId and
 * sendStatus 0, appended and stored at once, then emitted. The server's "notify_message_send"
 * event later swaps in the confirmed copy. Other server events insert older pages, append incoming
 * messages, remove deleted ones or mark everything read. The socket event listeners run off the
 * main thread and post list and view changes through runOnUiThread. The lifecycle order matters:
 * the constructor builds the socket and listeners, onAttach loads the newest 20 messages and the
 * adapter, onCreate registers listeners and request headers, onViewCreated wires the views,
 * onResume connects, and onDestroy/onDetach unregister and disconnect.
 */
package com.garronia.module.chat.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ChatMessage;
import com.garronia.model.db.AppStateReset;
import com.garronia.helper.MultipartRequest;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.chat.Chat01Activity;
import com.garronia.module.chat.LocationSharingActivity;
import com.garronia.module.chat.adapter.MessageAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the adapter's action listener routes row long-presses, image taps and location taps
 * back into this fragment, where the resend, delete and viewer logic lives.
 */
public class ChatFragment extends Fragment implements MessageAdapter.OnMessageActionListener {
    /**
     * Created once in the constructor and never replaced. The connection itself is opened by
     * connect() in onResume and by reconnectRunnable, and closed in onDestroy and onDetach.
     */
    private Socket socket;
    private RecyclerView messagesView;
    private MessageAdapter adapter;
    /**
     * Ordered oldest at index 0 to newest at the end: appendMessage adds at the end and older
     * pages are inserted at 0. The field is reassigned from AppStateReset.getLatest in onAttach,
     * refreshMessageList and onUnreceivedMessages. After a reassignment the adapter must be handed
     * the new list with setMessages, or it keeps drawing the old one.
     */
    private List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private ImageView galleryButton;
    private EditText messageInput;
    private ImageView locationButton;
    private View notConnectedView;
    /**
     * Set by both onDestroy and onDetach. onDisconnect and reconnectRunnable check it, so a
     * connection lost during or after teardown is not retried.
     */
    private boolean isDestroyed = false;
    /**
     * Created lazily inside a runOnUiThread block in scheduleReconnect, so it is bound to the main
     * looper even though reconnects are requested from socket threads.
     */
    private Handler handler;
    /**
     * Holds the first visible adapter position from the previous scroll callback. Comparing it
     * with the current one tells an upward scroll from a downward one when deciding to load older
     * messages.
     */
    private int previousLayoutCount;
    /**
     * Only cleared in onDetach in this code.
     */
    private ChatCallbacks listener;

    // [socket.io] Listener
    private Emitter.Listener onError;

    /**
     * Fires once the socket is connected. Passing !socket.connected() then evaluates to false,
     * which hides the not-connected banner.
     */
    private Emitter.Listener onConnect;

    // [socket.io] Listener
    private Emitter.Listener onConnectError;

    // [socket.io] Listener
    private Emitter.Listener onConnectTimeout;

    // [socket.io] Listener
    private Emitter.Listener onDisconnect;

    // [socket.io] Listener
    private Emitter.Listener onAuthenticationFailed;

    // [socket.io] Listener
    private Emitter.Listener onMessageSent;

    // [socket.io] Listener
    private Emitter.Listener onUnreceivedMessages;

    // [socket.io] Listener
    private Emitter.Listener onPreviousMessages;

    // [socket.io] Listener
    private Emitter.Listener onMessageDeleted;

    // [socket.io] Listener
    private Emitter.Listener onMessage;

    // [socket.io] Listener
    // Notify all shop's message was read
    private Emitter.Listener onShopAlreadyRead;

    /**
     * A public no-argument constructor, which the framework needs to re-create the fragment. It
     * only builds the socket and the listener objects; none of them is registered until onCreate.
     * A malformed chat hostname becomes a RuntimeException, so the fragment cannot exist without a
     * socket.
     */
    public ChatFragment(){
        try {
            // The hostname comes from the application singleton. Building the socket here does not
            // open it; connect() does that later.
            socket = io.socket.client.IO.socket(MyApplication.getInstance().chatSocketHostname);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        onError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Errors are only logged; the banner and reconnect handling is left to the
                // connect_error, connect_timeout and disconnect listeners.
                Log.i("TAG_DEBUG", "ERROR OCCURED");
            }
        };
        
        // [socket.io] Listener
        onConnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                setConnectionViewVisible(!socket.connected());
            }
        };

        onConnectError = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A failed connection attempt shows the banner and asks for another attempt one
                // second later through scheduleReconnect.
                Log.i("TAG_DEBUG", "CONNECT ERROR OCCURED");
                setConnectionViewVisible(!socket.connected());
                scheduleReconnect();
            }
        };

        onConnectTimeout = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A timeout is handled like a connect error: show the banner, then retry after the
                // one-second delay.
                setConnectionViewVisible(!socket.connected());
                scheduleReconnect();
            }
        };
        
        onDisconnect = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                        // The banner is updated before the teardown check so it reflects the real
                        // state. The return then stops a disconnect caused by onDestroy/onDetach
                        // from scheduling another connect.
                        setConnectionViewVisible(!socket.connected());
                        if(isDestroyed)return;
                        scheduleReconnect();
            }
        };

        onAuthenticationFailed = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The listener runs on a socket thread and the fragment may already be detached,
                // so it bails out before touching the activity.
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog has no negative button. Its only action, OK, finishes the
                        // hosting activity, because the chat cannot work without authentication.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Authentication failed! Please come back again later")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // getActivity() is read again at click time, not captured
                                        // when the dialog was built.
                                        getActivity().finish();
                                    }
                                })
                                .create();
                        alertDialog.show();

                        // Change the font
                        TextView titleTextView = (TextView) alertDialog.findViewById(android.R.id.message);

                        if(titleTextView != null){
                            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
                            // getDimension returns pixels already scaled for the screen. Passing
                            // COMPLEX_UNIT_PX stops setTextSize from scaling the value a second
                            // time.
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            titleTextView.setTypeface(font);
                        }

                        // android.R.id.button1 is the dialog's positive button, here the OK
                        // button.
                        Button buttonTextView = (Button) alertDialog.findViewById(android.R.id.button1);

                        if(buttonTextView != null){
                            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            buttonTextView.setTypeface(font);
                        }
                    }
                });
            }
        };

        // Event handler for when the message was send to server
        onMessageSent = new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // Returns early when detached; parsing and replacing happen on the UI thread
                // because they change the list the adapter is drawing.
                if(getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The event payload is expected to be a single JSONObject; any other type
                        // makes the cast throw.
                        JSONObject eventData = (JSONObject) args[0];

                        // The parsed copy carries sendStatus 1 (set in parseMessage), which marks
                        // the row as confirmed once it replaces the local one.
                        ChatMessage realSentMessage = parseMessage(eventData);

                        // Loop through all messages wait for update.
                        if(realSentMessage.getMsgId() != null && !realSentMessage.getMsgId().isEmpty()){
                            for(int i = 0; i < messages.size(); i++ ){
                                ChatMessage message = messages.get(i);

                                boolean isRealMessage = message.getMsgId() != null && !message.getMsgId().isEmpty();

                                // A row matches either when it has no msgId of its own and its id
                                // equals the server msg_id, or when its msgId equals it. For
                                // example, a local text with msgId "A" and sendStatus 0 is
                                // replaced when an event with msg_id "A" arrives. The loop does
                                // not break, so every matching row is replaced.
                                if((!isRealMessage && message.getId().equals(realSentMessage.getMsgId())) ||
                                        (message.getMsgId() != null && message.getMsgId().equals(realSentMessage.getMsgId()))){
                                    messages.set(i, realSentMessage);

                                    // Save the real sent message to database
                                    AppStateReset.updateByMsgId(getActivity(), realSentMessage.getMsgId(), realSentMessage);

                                    // Only the changed row is rebound instead of redrawing the
                                    // whole list.
                                    adapter.notifyItemChanged(i);
                                }
                            }
                        }
                    }
                });
            }
        };
        
        onUnreceivedMessages = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs on the socket thread; parsing and persisting happen here, and only the list
                // update is posted to the UI thread.
                JSONArray unreceivedMessages = (JSONArray) args[0];

                List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
                for(int i = 0; i < unreceivedMessages.length(); i++){
                    JSONObject messageData = unreceivedMessages.optJSONObject(i);

                    ChatMessage message = parseMessage(messageData);
                    Log.i("TAG_DEBUG_CHAT", "MESSAGE: " + message.getContent());

                    chatMessages.add(message);
                }

                // Oldest first; appended to the messages list on the UI thread below
                Collections.reverse(chatMessages);

                // Save chat messages to database
                if(getActivity() != null && (chatMessages.size() > 0 || messages.size() == 0)){
                    // Stores and redraws when something new arrived, or when the in-memory list is
                    // still empty so the first load still builds and fills the view. Example: 0
                    // new messages and 5 already shown means nothing is stored or redrawn, but
                    // read_all_messages is still emitted.
                    AppStateReset.saveAll(getActivity(), chatMessages);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Right after this, the field is replaced with the newest 20 entries
                            // from AppStateReset, so the list shown is whatever getLatest returns.
                            messages.addAll(chatMessages);

                            // Cause we're going to read the messages from database
                            messages = AppStateReset.getLatest(getActivity(), 20);

                            // The adapter still holds the previous list object, so it is pointed
                            // at the newly loaded one before the full redraw.
                            adapter.setMessages(messages);
                            adapter.notifyDataSetChanged();

                                // Builds the adapter if onAttach could not, then scrolls to the
                                // newest row.
                                refreshMessageList();
                        }
                    });
                }

                // Sent on every delivery of this event, even with an empty batch or no activity,
                // to tell the server the pending messages were seen.
                socket.emit("read_all_messages");
            }
        };

        onPreviousMessages = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONArray previousMessages = (JSONArray) args[0];

                // This local list shadows the field, which is why the UI block writes through
                // ChatFragment.this.messages.
                List<ChatMessage> messages = new ArrayList<ChatMessage>();
                for(int i = 0; i < previousMessages.length(); i++){
                    JSONObject messageData = previousMessages.optJSONObject(i);

                    messages.add(parseMessage(messageData));
                }

                // Reversed into oldest-first order so the batch can be placed in front of the
                // current list as one block.
                Collections.reverse(messages);

                // The in-memory list grows on the UI thread together with the redraw; nothing is
                // applied when the activity is already gone.

                if(getActivity() == null) return;

                // Append previous messages to the database.
                AppStateReset.saveAll(getActivity(), messages);

                // The store is written from the socket thread first; only the list insert and
                // scrolling are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Inserts the older batch at the front, keeping the oldest-to-newest order
                        // of the whole list.
                        ChatFragment.this.messages.addAll(0, messages);
                        // Scrolling to position N, the batch size, keeps the row that was on top
                        // before the insert in place. For example, after 20 older rows arrive, the
                        // previous first row is now at position 20.
                        adapter.notifyDataSetChanged();
                        ((LinearLayoutManager) messagesView.getLayoutManager()).scrollToPositionWithOffset(previousMessages.length(), 0);
                    }
                });
            }
        };

        onMessageDeleted = new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // The payload's "id" field is matched against each row's id, the server-side _id
                // from parseMessage.
                JSONObject deletedMessage = (JSONObject) args[0];

                // Find the message that was deleted
                ChatMessage __deletedMessage = null;

                for(int i = 0; i < messages.size(); i++){
                    __deletedMessage = messages.get(i);

                    if(__deletedMessage.getId().equals(deletedMessage.optString("id"))){
                        break;
                    }

                    // Reset on each miss so the variable is non-null after the loop only when a
                    // row matched.
                    __deletedMessage = null;
                }

                if(getActivity() == null) return;
                // A deletion for a message not in the in-memory list is ignored entirely,
                // including in the store.
                if(__deletedMessage == null) return;
                // Delete the message from the database
                AppStateReset.deleteById(getActivity(), deletedMessage.optString("id"));

                // Copied into a final local so the UI-thread Runnable can capture it.
                final ChatMessage deletedMessage2 = __deletedMessage;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The removal and full redraw run on the UI thread; setMessages re-points
                        // the adapter in case the field was reassigned.
                        messages.remove(deletedMessage2);
                        adapter.setMessages(messages);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        onMessage = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // A new incoming message is ignored when the fragment is detached, and the read
                // acknowledgement below is then skipped too.
                if(getActivity() == null) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];

                        ChatMessage chatMessage = parseMessage(data);
                        // appendMessage adds the row at the end, notifies the adapter, scrolls to
                        // it and passes it to AppStateReset.save.
                        appendMessage(chatMessage);
                        AppStateReset.save(getActivity(), chatMessage);
                    }
                });

                // Emitted from the socket thread right away, without waiting for the UI update, to
                // acknowledge the incoming message.
                socket.emit("read_all_messages");
            }
        };

        onShopAlreadyRead = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if(getActivity() == null) return;

                // The stored messages are marked read before the in-memory copies, so a reload
                // from AppStateReset shows the same state.
                AppStateReset.markAllAsRead(getActivity());

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The event can arrive before any adapter exists; then only the stored
                        // copies are updated.
                        if(adapter == null) return;

                        // Mark all messages as read
                        for(int i = 0; i < messages.size(); i++){
                            ChatMessage message = messages.get(i);

                            // Sets the read flag on every loaded message whoever sent it; the
                            // single full redraw follows the loop.
                            message.setIsRead(1);
                        }

                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    /**
     * Maps one server message object to a ChatMessage. Missing keys fall back to the JSON library
     * defaults: an empty string, 0 or NaN. sendStatus is always 1 because the message came from
     * the server. The sender is 1 for "user_message", 2 for "shop_message", and left unset when
     * neither key exists. Example: {"_id":"x","user_message":"hi"} gives sender 1, content "hi"
     * and an empty msgId.
     */
    private ChatMessage parseMessage(JSONObject messageData){
        Log.i("TAG_DEBUG_CHAT", messageData.toString());

        ChatMessage.Builder messageBuilder = new ChatMessage.Builder();

        messageBuilder.setId(messageData.optString("_id"));
        messageBuilder.setMessageType(messageData.optInt("message_type"));
        messageBuilder.setCreated(messageData.optLong("created"));
        messageBuilder.setIsRead(messageData.optInt("is_read"));
        messageBuilder.setMsgId(messageData.optString("msg_id"));
        messageBuilder.setSendStatus(1);

        if(messageData.has("user_message")){
            messageBuilder.setSender(1);

            // A plain string payload is text. Otherwise the payload is an object, read as an image
            // when it has large_path and as a location when it has address.
            if(messageData.opt("user_message") instanceof String){
                messageBuilder.setContent(messageData.optString("user_message"));
            }else{
                JSONObject userMessage = messageData.optJSONObject("user_message");

                if(userMessage.has("large_path")){
                    messageBuilder.setLargePath(userMessage.optString("large_path"));
                    messageBuilder.setMediumPath(userMessage.optString("medium_path"));
                    messageBuilder.setSmallPath(userMessage.optString("small_path"));
                    messageBuilder.setImageWidth(userMessage.optInt("image_width"));
                    messageBuilder.setImageHeight(userMessage.optInt("image_height"));
                }else if(userMessage.has("address")){
                    messageBuilder.setContent(userMessage.optString("address"));
                    messageBuilder.setLatitude(userMessage.optDouble("latitude"));
                    messageBuilder.setLongitude(userMessage.optDouble("longitude"));
                }
            }
        }else if(messageData.has("shop_message")){
            messageBuilder.setSender(2);

            if(messageData.opt("shop_message") instanceof String){
                messageBuilder.setContent(messageData.optString("shop_message"));
            }else{
                // The shop payload is read with exactly the same keys as the user payload; only
                // the sender value differs.
                JSONObject userMessage = messageData.optJSONObject("shop_message");

                if(userMessage.has("large_path")){
                    messageBuilder.setLargePath(userMessage.optString("large_path"));
                    messageBuilder.setMediumPath(userMessage.optString("medium_path"));
                    messageBuilder.setSmallPath(userMessage.optString("small_path"));
                    messageBuilder.setImageWidth(userMessage.optInt("image_width"));
                    messageBuilder.setImageHeight(userMessage.optInt("image_height"));
                }else if(userMessage.has("address")){
                    messageBuilder.setContent(userMessage.optString("address"));
                    messageBuilder.setLatitude(userMessage.optDouble("latitude"));
                    messageBuilder.setLongitude(userMessage.optDouble("longitude"));
                }
            }
        }

        return messageBuilder.build();
    }

    // Supporting function
    private void sendImageMessage(ChatMessage message, int imageWidth, int imageHeight, JSONObject imagePath) {
        JSONObject eventDataJson = new JSONObject();
        try {
            eventDataJson.put("original_path", imagePath.optString("o"));
            eventDataJson.put("small_path", imagePath.optString("s"));
            eventDataJson.put("medium_path", imagePath.optString("m"));
            eventDataJson.put("large_path", imagePath.optString("l"));
            eventDataJson.put("image_width", imageWidth);
            eventDataJson.put("image_height", imageHeight);
            // The creation time is sent as a decimal string of epoch milliseconds, as in
            // resendText and the location message.
            eventDataJson.put("created", String.valueOf(message.getCreated()));
            eventDataJson.put("msg_id", message.getMsgId());

            socket.emit("image", eventDataJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Supporting function
    private void setConnectionViewVisible(final boolean status) {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notConnectedView.setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }

    // Use for reconnecting socket
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("TAG_DEBUG", "RECONNECT SOCKET");

            if(socket != null && !socket.connected() && !isDestroyed){
                socket.connect();
            }
        }
    };

    /**
     * Hops to the UI thread so the Handler is created on the main looper. Each error or disconnect
     * posts another run of the same Runnable. Extra runs are harmless because reconnectRunnable
     * skips connect() once the socket is connected.
     */
    private void scheduleReconnect(){
        if(getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(handler == null){
                    handler = new Handler();
                }

                handler.postDelayed(reconnectRunnable, 1000);
            }
        });
    }

    private void loadPreviousMessages(){
        if(getActivity() == null) return;

        // Uses the oldest loaded message's creation time as the upper bound and asks AppStateReset
        // for up to 20 earlier messages. Callers check that the list is non-empty, since get(0)
        // would throw otherwise.
        List<ChatMessage> previousMessages = AppStateReset.getBefore(getActivity(), messages.get(0).getCreated(), 20);

        // When the store has nothing older, the next page is requested from the server, and it
        // arrives through onPreviousMessages.
        if(previousMessages.size() <= 0){
            // Request previous messages from server
            requestPreviousFromServer();
        }else{
            messages.addAll(0, previousMessages);
            // A range insert at the front, followed by scrolling to the batch size, keeps the
            // previously first row on screen.
            adapter.notifyItemRangeInserted(0, previousMessages.size());
            ((LinearLayoutManager)messagesView.getLayoutManager()).scrollToPositionWithOffset(previousMessages.size(), 0);
        }
    }

    private void requestPreviousFromServer(){
        Log.i("TAG_DEBUG", "GET IT FROM SERVER");
        JSONObject eventData = new JSONObject();

        try {
            if(messages.size() > 0){
                // The oldest loaded message's time tells the server where to continue. An empty
                // list sends 0.
                eventData.put("timestamp", messages.get(0).getCreated());
            }else{
                eventData.put("timestamp", 0);
            }
            socket.emit("get_previous_messages", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendTextMessage() {
        // Whitespace-only input is treated as empty, so nothing is sent and the input is left as
        // it was.
        String content = messageInput.getText().toString().trim();
        if(TextUtils.isEmpty(content)){
            return;
        }

        messageInput.setText("");

        // The message is sent with sendStatus 0 and a generated msgId; the server's confirmation
        // later replaces it and carries sendStatus 1.
        ChatMessage.Builder messageBuilder = new ChatMessage.Builder(1, 1);

        messageBuilder.setContent(content);
        messageBuilder.generateMsgId();
        // getTimeInMillis gives epoch milliseconds, which do not depend on the time zone, so the
        // GMT calendar only fixes the field view.
        messageBuilder.setCreated(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        messageBuilder.setSendStatus(0);

        ChatMessage chatMessage = messageBuilder.build();

        // Appended before emitting so the row shows up immediately, whether or not the socket is
        // connected.
        appendMessage(chatMessage);

        JSONObject messageData = new JSONObject();

        try {
            messageData.put("text", chatMessage.getContent());
            messageData.put("msg_id", chatMessage.getMsgId());

            socket.emit("text", messageData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread because it notifies the adapter. Every caller runs it from a click
     * handler, a runOnUiThread block or onActivityResult.
     */
    private void appendMessage(ChatMessage chatMessage) {
        messages.add(chatMessage);
        // The new row's position is the last index, which is the size after the add minus one.
        adapter.notifyItemInserted(messages.size() - 1);

        refreshMessageList();

        // The row is shown even when detached; only storing it needs the activity.
        if(getActivity() == null) return;
        AppStateReset.save(getActivity(), chatMessage);
    }

    /**
     * Refresh the message list (recycler view)
     */
    private void refreshMessageList(){
        // Builds the adapter lazily when onAttach did not. If the list is null or empty it is
        // first filled with the newest 20 entries from AppStateReset.
        if(adapter == null){
            if(messages == null || messages.size() == 0){
                messages = AppStateReset.getLatest(getActivity(), 20);
            }

            if(getActivity() == null) return;

            adapter = new MessageAdapter(getActivity(), messages, this);
            messagesView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Runs on every call, not only when the adapter was just built, so the view always lands
        // on the newest message.
        messagesView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void resendImage(ChatMessage message) {
        // Re-runs the upload from the message's large path. For an unconfirmed image this is still
        // the local file path set in sendImage.
        uploadImage(message);
    }

    /**
     * Re-emits the text event for a failed message, sending its id as msg_id and its original
     * creation time as a string.
     */
    private void resendText(ChatMessage message) {
        JSONObject messageData = new JSONObject();

        try {
            messageData.put("text", message.getContent());
            messageData.put("msg_id", message.getId());
            messageData.put("created", String.valueOf(message.getCreated()));

            socket.emit("text", messageData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteRemoteImage(final ChatMessage message) {
        // Posts to the chat API's deleteImage endpoint. Method 1 is Volley's POST, which makes the
        // getParams form body below be sent.
        String urlStr = String.format("%s/deleteImage", MyApplication.getInstance().apiHostnameChat);
        StringRequest request = new StringRequest(1, urlStr, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Any non-zero status counts as success and leads to deleting the message. A
                    // body that isn't JSON only prints the stack trace, and network errors are
                    // ignored, so the message then stays.
                    if (jsonObject.optInt("status") != 0) {
                        // Delete chat message from database and array list
                        deleteMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                // The same API key and member session token as the socket headers and the image
                // upload.
                headers.put("Token", ModuleResolver.currentMember.sessionToken);

                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // Sends only the file name after the last '/' of the large path; for example
                // ".../img/abc.jpg" gives "abc.jpg".
                params.put("filename", message.getLargePath().substring(message.getLargePath().lastIndexOf('/')+1));
                return params;
            }
        };

        // request.setShouldCache(false) is applied before the request is queued under the chat activity's tag.
        request.setShouldCache(false);

        // Tagged with the chat activity's name so the request can be cancelled by that tag through
        // the request queue.
        MyApplication.getInstance().addToRequestQueue(request, Chat01Activity.simpleName);
    }

    private void deleteMessage(final ChatMessage message) {
        // Delete non-send message
        if(message.getSendStatus() == 0){
            if(getActivity() == null) return;

            // Delete chat message from database
            AppStateReset.deleteById(getActivity(), message.getId());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Delete from array list
                    messages.remove(message);
                    adapter.setMessages(messages);
                    adapter.notifyDataSetChanged();
                }
            });
        }else{
            // A confirmed message is removed by asking the server. It is only flagged as deleted
            // here, and onMessageDeleted takes it out of the list once the server reports the
            // deletion.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", message.getId());
                socket.emit("delete_message", jsonObject);
                message.setDeleted(true);

                // refresh message list if available
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * From Android M on, storage and camera permission are checked at runtime. When either is
     * missing, both are requested and the method returns without opening a picker. Otherwise a
     * chooser opens with the gallery pick plus one capture entry for each camera app.
     */
    public void openImagePicker() {
        // Check explicitly to have a permission for manipular storage (Android Marshmallow)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    Chat01Activity.permissionRequestCode);

            return;
        }

        List<Intent> allIntents = new ArrayList<Intent>();
        PackageManager packageManager = getActivity().getPackageManager();

        String messageHelper = "";

        // If the camera permission is granted we will include it into the list of Intents
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions are checked again through the support library. This also covers
            // versions below M, where the first check is skipped.
            messageHelper = " or Take a photo";

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Each activity that handles image capture gets its own explicit intent, so each shows
            // up as a separate entry in the chooser.
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                String pkg = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(pkg);
                // Every camera entry writes its photo to the same cache image path from the
                // application.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///" + MyApplication.getInstance().getCacheImagePath()));

                allIntents.add(intent);
            }
        }

        // Let's prepare the Intent to choose which file manager to use
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Pick image" + messageHelper);

        // If there are Intents from the Camera, we will add it to the list
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));
        // Started from the activity, not the fragment, so the picked or captured image is
        // delivered to the activity's onActivityResult under pickImageRequestCode.
        getActivity().startActivityForResult(chooserIntent, Chat01Activity.pickImageRequestCode);
    }

    // Adapter event listener
    @Override
    public void onMessageLongClick(final ChatMessage message) {
        // Messages sent by the shop have no options
        if(message.getSender() == 2) return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // This local adapter shadows the field, so the click handler reaches the message list
        // adapter through ChatFragment.this.adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.select_dialog_item_chat_msg);

        DialogInterface.OnClickListener alertClickListener = null;

        // Unsent message that failed
        if(message.getSendStatus() == 0 && message.isFailed()){
            adapter.add("Resend message");
            adapter.add("Delete message");

            alertClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int option) {
                    if(option == 0){
                        // The failed flag is cleared and the list redrawn before resending, so the
                        // row no longer shows as failed while the retry runs.
                        message.setFailed(false);
                        ChatFragment.this.adapter.notifyDataSetChanged();

                        // Message type 1 is resent as text; any other type goes through
                        // resendImage.
                        if(message.getMessageType() == 1){
                            resendText(message);
                        }else{
                            resendImage(message);
                        }
                    }else if(option == 1){
                        // An unconfirmed message or a text message is deleted directly. A
                        // confirmed non-text message first has its remote file deleted, and
                        // deleteRemoteImage calls deleteMessage only when the server reports
                        // success.
                        if(message.getSendStatus() == 0 || message.getMessageType() == 1){
                            deleteMessage(message);
                        }else{
                            deleteRemoteImage(message);
                        }
                    }
                }
            };
        }else{
            adapter.add("Delete message");

            alertClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int option) {
                    if(option == 0){
                        if(message.getSendStatus() == 0 || message.getMessageType() == 1){
                            deleteMessage(message);
                        }else{
                            deleteRemoteImage(message);
                        }
                    }
                }
            };
        }

        alertDialog.setAdapter(adapter, alertClickListener);

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public void sendImage(final String imagePath) {
        // Scale the image down
        Bitmap resizedBitmap = co.graphics.image.util.BitmapLoader.loadBitmap(getActivity(), imagePath, 1024, 1024);

        final ChatMessage.Builder messageBuilder = new ChatMessage.Builder(2, 1);
        // All three paths point to the local file so the row can show the image before the upload
        // finishes. The confirmed copy from the server later brings the remote paths.
        messageBuilder.setLargePath(imagePath);
        messageBuilder.setSmallPath(imagePath);
        messageBuilder.setMediumPath(imagePath);
        messageBuilder.setImageWidth(resizedBitmap.getWidth());
        messageBuilder.setImageHeight(resizedBitmap.getHeight());
        messageBuilder.generateMsgId();
        messageBuilder.setCreated(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        messageBuilder.setSendStatus(0);

        final ChatMessage chatMessage = messageBuilder.build();

        // Shown and stored before the upload starts. The upload task then emits the image event,
        // and notify_message_send replaces this row.
        appendMessage(chatMessage);

        (new ImageUploadTask(chatMessage, resizedBitmap.getWidth(), resizedBitmap.getHeight())).execute(resizedBitmap);
    }

    @Override
    public void onImageClick(final ChatMessage message) {
        // The viewer is given a list holding only the tapped message.
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        messages.add(message);

        com.stfalcon.frescoimageviewer.ImageViewer.Builder<ChatMessage> builder =
                new com.stfalcon.frescoimageviewer.ImageViewer.Builder<ChatMessage>(getActivity(), messages);

        builder.setFormatter(new com.stfalcon.frescoimageviewer.ImageViewer.Formatter<ChatMessage>(){
            @Override
            public String format(ChatMessage image) {
                if(image.getSendStatus() == 0){
                    return "file://" + image.getLargePath();
                }else{
                    return image.getLargePath();
                }
            }
        }).show();
    }

    @Override
    public void onLocationClick(ChatMessage message) {
        // Opens a maps directions URL with the message's latitude and longitude as the
        // destination, leaving the choice of app to the system.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr="+message.getLatitude()+","+ message.getLongitude() ) ));
    }

    public void uploadImage(ChatMessage message){
        // The bitmap is decoded again from the stored path, so a resend uses the current file.
        Bitmap resizedBitmap = co.graphics.image.util.BitmapLoader.loadBitmap(getActivity(), message.getLargePath(), 1024, 1024);

        (new ImageUploadTask(message, resizedBitmap.getWidth(), resizedBitmap.getHeight())).execute(resizedBitmap);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3000 is the request code used when LocationSharingActivity is started from the location
        // button. A cancelled result or missing data sends nothing.
        if(requestCode == 3000){
            if(resultCode != Activity.RESULT_OK) return;

            if(data == null) return;

            String address = data.getStringExtra("address");
            // Missing coordinates default to 0; the float literal is widened to double.
            double latitude = data.getDoubleExtra("latitude", 0f);
            double longitude = data.getDoubleExtra("longitude", 0f);

            ChatMessage.Builder messageBuilder = new ChatMessage.Builder(3, 1);

            messageBuilder.setContent(address);
            messageBuilder.generateMsgId();
            messageBuilder.setLatitude(latitude);
            messageBuilder.setLongitude(longitude);
            messageBuilder.setCreated(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
            messageBuilder.setSendStatus(0);

            ChatMessage chatMessage = messageBuilder.build();

            // Add the message to recycler view
            appendMessage(chatMessage);

            JSONObject messageData = new JSONObject();

            try {
                messageData.put("address", chatMessage.getContent());
                messageData.put("latitude", chatMessage.getLatitude());
                messageData.put("longitude", chatMessage.getLongitude());
                messageData.put("msg_id", chatMessage.getMsgId());
                messageData.put("created", String.valueOf(chatMessage.getCreated()));

                socket.emit("location", messageData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        messages = AppStateReset.getLatest(getActivity(), 20);

        // After super.onAttach the activity is normally available; the check only guards the
        // adapter creation.
        if(getActivity() != null)
        {
            adapter = new MessageAdapter(getActivity(), messages, this);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        socket
                .on("error", onError)
                .on("connect", onConnect)
                .on("connect_error", onConnectError)
                .on("connect_timeout", onConnectTimeout)
                .on("disconnect", onDisconnect)
                .on("authentication_failed", onAuthenticationFailed)
                .on("notify_message_send", onMessageSent)
                .on("notify_unreceived_messages", onUnreceivedMessages)
                .on("previous_messages", onPreviousMessages)
                .on("notify_message_was_deleted", onMessageDeleted)
                .on("message", onMessage)
                .on("notify_shop_already_read", onShopAlreadyRead);

        // Each new transport gets a requestHeaders hook that adds the API key, session token and
        // member uuid to its HTTP requests. The values are read anew on each request, so a
        // reconnect uses the current session.
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                io.socket.engineio.client.Transport transport = (io.socket.engineio.client.Transport) args[0];
                transport.on("requestHeaders", new Emitter.Listener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void call(Object... args) {
                        Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                        // modify request headers
                        headers.put("Authorization", Arrays.asList(MyApplication.getInstance().apiKey));
                        headers.put("Token", Arrays.asList(ModuleResolver.currentMember.sessionToken));
                        headers.put("user_uuid", Arrays.asList(ModuleResolver.currentMember.uuid));

                        if(getActivity() != null){
                            // LastTimestamp comes from AppStateReset and is sent only while
                            // attached.
                            headers.put("LastTimestamp", Arrays.asList(String.valueOf(AppStateReset.getLastTimestamp(getActivity()))));
                        }
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is set first so a reconnectRunnable already queued on the handler becomes a
        // no-op.
        isDestroyed = true;

        // off() removes every listener before disconnect(), so the disconnect does not run the
        // fragment's handlers.
        socket.off();
        socket.disconnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Repeats the onDestroy teardown and also drops the listener reference.
        isDestroyed = true;

        socket.off();
        socket.disconnect();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(socket == null) {
            return;
        }

        // Runs on every resume, including the return from the picker or the location screen, and
        // connects only when the socket is not already connected.
        if(!socket.connected()){
            Log.i("TAG_DEBUG", "RECONNECT SOCKET IF DISCONNECTED");
            socket.connect();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notConnectedView = view.findViewById(R.id.notConnectedInternetView);

        galleryButton = (ImageView) view.findViewById(R.id.btnGallery);
        locationButton = (ImageView) view.findViewById(R.id.btnLocation);

        messagesView = (RecyclerView) view.findViewById(R.id.messages);

        // Recycler view design
        messagesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Attaches the adapter built in onAttach; when that was not possible, the
        // refreshMessageList call at the end builds it.
        messagesView.setAdapter(adapter);

        messagesView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A shrinking bottom edge, such as the soft keyboard opening, scrolls to the last
                // message, or to 0 when the list is empty. The 100 ms delay lets the new layout
                // settle first. Example: bottom 1800 to 1100 triggers it, while 1100 to 1800 does
                // not.
                if (bottom < oldBottom) {
                    // Scroll to last if there's messages, or 0 if there isn't
                    messagesView.postDelayed(messagesView.getAdapter().getItemCount() > 0 ? new Runnable() {
                        @Override
                        public void run() {
                            messagesView.smoothScrollToPosition(messagesView.getAdapter().getItemCount() - 1);
                        }
                    } : new Runnable() {
                        @Override
                        public void run() {
                                messagesView.smoothScrollToPosition(0);
                        }
                    }, 100);
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        // Init view to update location to chat (non-send)
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked location is handled in onActivityResult
                Intent locationSharingIntent = new Intent(getActivity(), LocationSharingActivity.class);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult with request code 3000.
                startActivityForResult(locationSharingIntent, 3000);
            }
        });

        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int index = ((LinearLayoutManager)messagesView.getLayoutManager()).findFirstVisibleItemPosition();

                // Fires when the first visible position reaches 2 while coming down from a larger
                // index, which means scrolling up toward the top. Example: 3 to 2 loads older
                // messages, while 1 to 2 does not. Each crossing fires once.
                if(index == 2 && index < previousLayoutCount){
                    // With a non-empty list, older messages are read from AppStateReset first; an
                    // empty list goes straight to the server.
                    if(messages != null && messages.size() > 0){
                        loadPreviousMessages();
                    }else{
                        requestPreviousFromServer();
                    }
                }

                previousLayoutCount = index;
            }
        });

        final ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
        messageInput = (EditText) view.findViewById(R.id.message_input);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTextMessage();
            }
        });

        // Ensures an adapter exists and scrolls to the newest message once the views are ready.
        refreshMessageList();
    }

    public interface ChatCallbacks
    {
    }

    /**
     * Runs the upload off the main thread. It writes the bitmap as a quality 100 JPEG to a file
     * named cache.jpg in the app's files directory, posts it as a multipart request, and on
     * success emits the image event. A status 0 response or an IOException sets the message's
     * failed flag, and onPostExecute redraws the list on the UI thread so the result shows.
     */
    private class ImageUploadTask extends AsyncTask<Bitmap, Void, Void>{
        private ChatMessage message;
        private int imageWidth, imageHeight;
        private File filesDir;

        public ImageUploadTask(ChatMessage message, int imageWidth, int imageHeight){
            this.message = message;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            // Read in the constructor, on the calling thread, because getActivity() may already be
            // null when the background work runs.
            this.filesDir = getActivity().getFilesDir();
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            if(params.length <= 0){
                return null;
            }

            Bitmap bitmap = params[0];

            String url = String.format("%s/uploadImage", MyApplication.getInstance().apiHostnameChat);
            try {
                // The multipart request is authorised with the same API key and session token as
                // the other chat calls.
                MultipartRequest multipart = new MultipartRequest(url, "UTF-8", MyApplication.getInstance().apiKey, ModuleResolver.currentMember.sessionToken);
                multipart.addHeaderField("User-Agent", "Garronia");

                File f = filesDir;
                File file = new File(f, "cache.jpg");
                OutputStream out = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                multipart.addFilePart("image", file);

                if(file.exists()){
                    file.delete();
                }

                // finish() returns the server's response body, which is parsed as JSON below.
                String result = multipart.finish();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status 0 marks the message as failed; any other status continues with the
                    // "data" object. A response that isn't JSON only prints the stack trace and
                    // leaves the failed flag unchanged.
                    if (jsonObject.optInt("status") == 0) {
                        message.setFailed(true);
                    }else{
                        // The "data" object holds the o/s/m/l path keys that sendImageMessage
                        // forwards to the socket.
                        sendImageMessage(message, imageWidth, imageHeight, jsonObject.optJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.i("TAG_DEBUG", "IMAGE RETURN: " + result);
            } catch (IOException e) {
                message.setFailed(true);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            refreshAfterUpload(aVoid);
        }

        /**
         * Runs on the UI thread via onPostExecute, and redraws the whole list so a changed failed
         * flag becomes visible.
         */
        protected void refreshAfterUpload(Void aVoid) {
            adapter.notifyDataSetChanged();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
