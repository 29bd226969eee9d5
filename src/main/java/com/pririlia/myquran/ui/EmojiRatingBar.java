/*
 * A horizontal row of five equal-width emoji labels; a tap passes the label's number, 1 to 5, to
 * the listener.
 */
package com.pririlia.myquran.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of five emoji, from angry to delighted. A tap reports its number, 1 to 5.
 */
public class EmojiRatingBar extends LinearLayout implements View.OnClickListener {
    /**
     * The order sets the reported number: EMOJI[i] reports i + 1.
     */
    private static final String[] EMOJI = {"\uD83D\uDE20", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0D"};
    private OnEmojiClickListener listener;

    public interface OnEmojiClickListener {
        void onEmojiClick(int number);
    }

    public EmojiRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < EMOJI.length; i++) {
            TextView emoji = new TextView(context);
            emoji.setText(EMOJI[i]);
            emoji.setTextSize(32);
            emoji.setGravity(Gravity.CENTER);
            // The tag holds the 1-based number, which onClick unboxes; the first label gives 1,
            // the last 5.
            emoji.setTag(i + 1);
            emoji.setOnClickListener(this);
            // Width 0 with weight 1 splits the row's width equally among the five labels.
            addView(emoji, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A listener must be set before any tap, because it is called without a null check.
        listener.onEmojiClick((Integer) v.getTag());
    }
}
