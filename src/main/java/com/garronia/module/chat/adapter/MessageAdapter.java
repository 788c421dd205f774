/*
 * Shows a chat conversation in a RecyclerView. Each message's sender value picks a right-hand
 * bubble layout (sender 1) or a left-hand one (any other value). Each view holder shows one of
 * three content kinds: an image, HTML text with tappable links, or a location address. It also
 * sets a time or status label beside that content. A holder keeps the message it last bound, so
 * the click listeners it creates once can pass the current message to the OnMessageActionListener
 * given to the constructor.
 */
package com.garronia.module.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ChatMessage;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * The caller's list, read by position in getItemCount, getItemViewType and bindMessage.
     */
    private List<ChatMessage> messages;

    /**
     * Shared by every holder: set on the time label at holder creation, and on the message text
     * and address on each bind.
     */
    private Typeface boldTypeface;

    private Typeface regularTypeface;

    /**
     * The holder's click listeners call this without a null check, so it must be non-null by the
     * time any bubble is tapped.
     */
    private OnMessageActionListener listener;


    public interface OnMessageActionListener {
        public void onMessageLongClick(ChatMessage message);

        public void onImageClick(ChatMessage message);

        public void onLocationClick(ChatMessage message);
    }

    public MessageAdapter(Context context, List<ChatMessage> messages, OnMessageActionListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;

        // Both fonts are loaded once per adapter from the app's assets rather than once per row.
        this.regularTypeface = Typeface.createFromAsset(context.getAssets(), "NotoSansThai-Regular.ttf");
        this.boldTypeface = Typeface.createFromAsset(context.getAssets(), "NotoSansThai-Bold.ttf");
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the raw sender value, which createMessageViewHolder maps to a bubble
        // side: 1 gives the right layout, anything else the left.
        return messages.get(position).getSender();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createMessageViewHolder is the only holder factory here and
        // always returns a MessageViewHolder.
        bindMessage((MessageViewHolder) holder, position);
    }

    public void bindMessage(MessageViewHolder holder, int position) {
        // A position past the end leaves the holder showing whatever it held before, for example
        // after setMessages swapped in a shorter list.
        if (position >= messages.size()) {
            return;
        }
        holder.bind(messages.get(position));
    }

    public void setMessages(List<ChatMessage> messages) {
        // Only swaps the reference; no notify method is called here.
        this.messages = messages;
    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        View v1;
        // View type 1 uses the right-aligned bubble layout
        if (viewType == 1) {
            v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_message_right, parent, false);
        } else {
            v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_message, parent, false);
        }
        MessageViewHolder holder = new MessageViewHolder(v1);
        return holder;
    }



    /**
     * Holds the views of one bubble and the message last bound to it; it reads the outer adapter's
     * listener, context and fonts.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image;

        private View locationView;

        private TextView messageText;

        private TextView timeText;

        private TextView addressText;

        /**
         * Read by the listeners below when a tap happens, so the listeners, created once per
         * holder, always report the latest bound message.
         */
        private ChatMessage message;

        private View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLocationClick(message);
            }
        };

        private View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onImageClick(message);
            }
        };

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMessageLongClick(message);
                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling still runs.
                return false;
            }
        };

        public MessageViewHolder(View itemView) {
            super(itemView);
            // Both bubble layouts must provide these ids; lblDateTime is used right away, so a
            // layout without it fails in the constructor.
            this.image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            this.locationView = itemView.findViewById(R.id.viewLocation);
            this.messageText = (TextView) itemView.findViewById(R.id.message);
            this.timeText = (TextView) itemView.findViewById(R.id.lblDateTime);
            this.addressText = (TextView) itemView.findViewById(R.id.address);

            this.timeText.setTypeface(boldTypeface);
        }

        /**
         * Swaps a URLSpan for a ClickableSpan covering the same range with the same flags; a tap
         * on it sends ACTION_VIEW with the span's URL through the adapter's context.
         */
        protected void replaceUrlSpan(SpannableStringBuilder spannableStringBuilder, final URLSpan span) {
            // Start, end and flags are read before removeSpan because a span that has been removed
            // no longer reports its position.
            int start = spannableStringBuilder.getSpanStart(span);
            int end = spannableStringBuilder.getSpanEnd(span);
            int flags = spannableStringBuilder.getSpanFlags(span);
            ClickableSpan clickable = new ClickableSpan() {
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(span.getURL()));
                    context.startActivity(browserIntent);
                }
            };
            spannableStringBuilder.setSpan(clickable, start, end, flags);
            spannableStringBuilder.removeSpan(span);
        }

        protected void setHtmlText(TextView textView, String str) {
            CharSequence sequence;
            // The overload that takes a flags argument exists only from API 24; older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                sequence = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
            } else {
                sequence = Html.fromHtml(str);
            }
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
            // Collects every link span in the whole parsed text so each one can be replaced.
            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
            for(final URLSpan span : urls) {
                replaceUrlSpan(strBuilder, span);
            }
            textView.setText(strBuilder);
            // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public void bind(ChatMessage message) {
            // Stored before the null checks below, so a null message is still what the listeners
            // pass on.
            this.message = message;

            if (messageText == null) {
                return;
            }

            if (message == null) {
                return;
            }

            // Type 2 is an image. With send status 1 the path is parsed as a URI; otherwise it is
            // a local file path and is shown only if the file exists.
            if (message.getMessageType() == 2) {
                image.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
                if (message.getSendStatus() == 1) {
                    image.setImageURI(Uri.parse(this.message.getLargePath()));
                } else {
                    File imageFile = new File(message.getLargePath());
                    if (imageFile.exists()) {
                        image.setImageURI(Uri.fromFile(new File(message.getLargePath())));
                    }
                }

                // Scale the height to keep the image's aspect ratio
                if(message.getImageWidth() > message.getImageHeight() || message.getImageHeight() > message.getImageWidth()) {
                    // Example: a 800x400 image gives ratio 2.0, and a layout width of 300 gives
                    // height 150. This works only when the image view's layout width is a fixed
                    // pixel size.
                    float ratio = message.getImageWidth() / (message.getImageHeight() * 1.0f);
                    int height = (int) (image.getLayoutParams().width / ratio);
                    image.getLayoutParams().height = height;
                } else {
                    // Equal dimensions give a square view.
                    image.getLayoutParams().height = image.getLayoutParams().width;
                }
            } else if(message.getMessageType() == 1) {
                image.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                setHtmlText(messageText, message.getContent());
                messageText.setTypeface(boldTypeface);
            } else if(message.getMessageType() == 3) {
                image.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                locationView.setVisibility(View.VISIBLE);
                addressText.setTypeface(boldTypeface);
                addressText.setText(message.getContent());
            }

            // Place the time label beside the visible content view
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timeText.getLayoutParams();
            // Sender 2 puts the label to the right of the visible content view, bottom-aligned;
            // every other sender puts it to the left.
            if (message.getSender() == 2) {
                if (message.getMessageType() == 2) {
                    lp.addRule(RelativeLayout.RIGHT_OF, image.getId());
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, image.getId());
                } else if(message.getMessageType() == 1) {
                    lp.addRule(RelativeLayout.RIGHT_OF, messageText.getId());
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, messageText.getId());
                } else if(message.getMessageType() == 3) {
                    lp.addRule(RelativeLayout.RIGHT_OF, locationView.getId());
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, locationView.getId());
                }
            } else {
                if (message.getMessageType() == 2) {
                    lp.addRule(RelativeLayout.LEFT_OF, image.getId());
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, image.getId());
                } else if(message.getMessageType() == 1) {
                    lp.addRule(RelativeLayout.LEFT_OF, messageText.getId());
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, messageText.getId());
                } else if(message.getMessageType() == 3) {
                    lp.addRule(RelativeLayout.LEFT_OF, locationView.getId());
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, locationView.getId());
                }
            }

            // Send status 1 shows a date label, or a deleting notice while the message is flagged
            // deleted. Any other status shows either a red failure label or a gray sending label.
            if (message.getSendStatus() == 1) {
                timeText.setTextColor(Color.GRAY);
                String strTime = "";

                if (message.isDeleted()) {
                    strTime = "Deleting...";
                } else {
                    // Formatted with the English locale as a two-line label: abbreviated month and
                    // day, then 24-hour time.
                    Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                    calendar.setTimeInMillis(message.getCreated());
                    strTime = DateFormat.format("MMM dd\nHH:mm", calendar).toString();
                    // Only messages from sender 1 with a non-zero read flag get the Read line
                    // added above the time.
                    if (message.getIsRead() != 0 && message.getSender() == 1) {
                        strTime = "Read\n" + strTime;
                    }
                }
                timeText.setText(strTime);
            } else {
                if (message.isFailed()) {
                    timeText.setText("Failed");
                    timeText.setTextColor(Color.RED);
                } else {
                    timeText.setTextColor(Color.GRAY);
                    timeText.setText("Sending...");
                }
            }

            // The same listener instances are attached on every bind; each reads the holder's
            // current message field when it fires.
            messageText.setOnLongClickListener(longClickListener);
            image.setOnLongClickListener(longClickListener);
            image.setOnClickListener(imageClickListener);

            locationView.setOnClickListener(locationClickListener);
        }
    }


}
