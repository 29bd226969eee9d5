package com.pririlia.myquran.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Fast scroll over a list: dragging the handle down its parent's height moves the list to the
 * same share of its items, while the indicator beside the handle shows the position reached
 * (the ayah number in an ayah list, whose header takes position 0).
 */
public class QuickScroll implements View.OnTouchListener {
    private View handle, indicator;
    private TextView indicatorText;
    private LinearLayoutManager layoutManager;

    public QuickScroll(Context context, Activity activity, int handleId, int indicatorId, int indicatorTextId,
                       LinearLayoutManager layoutManager, boolean enabled) {
        handle = activity.findViewById(handleId);
        indicator = activity.findViewById(indicatorId);
        indicatorText = (TextView) activity.findViewById(indicatorTextId);
        this.layoutManager = layoutManager;
        handle.setOnTouchListener(this);
        setQuickScrollEnabled(enabled);
    }

    public void setQuickScrollEnabled(boolean enabled) {
        handle.setVisibility(enabled ? View.VISIBLE : View.GONE);
        indicator.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int range = ((View) handle.getParent()).getHeight() - handle.getHeight();
                float y = Math.max(0, Math.min(range, handle.getY() + event.getY() - handle.getHeight() / 2));
                int position = Math.round(y / range * (layoutManager.getItemCount() - 1));
                handle.setY(y);
                indicator.setY(y);
                indicator.setVisibility(View.VISIBLE);
                indicatorText.setText(String.valueOf(position));
                layoutManager.scrollToPositionWithOffset(position, 0);
                return true;
            default:
                indicator.setVisibility(View.GONE);
                return true;
        }
    }
}
