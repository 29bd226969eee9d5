/*
 * Shows one surah as a RecyclerView list: position 0 is a header built from info, and each later
 * position shows data entry position minus one. Font sizes and the visibility of the Arabic and
 * translation texts are kept in the adapter and applied to each ayah row on every bind. Each
 * setter triggers notifyDataSetChanged so all rows pick up the change. Touches on an ayah row go
 * through a GestureDetector: a horizontal fling reports a swipe to the OnSwipeListener. A
 * confirmed single tap passes the row view, tagged with its ayah, to the click listener. In
 * favorite mode, the header arrows are hidden and non-favorite rows are dimmed.
 */
package com.pririlia.myquran.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlia.myquran.FragmentAyahList;
import com.pririlia.myquran.R;
import com.pririlia.myquran.callback.OnSwipeListener;
import com.pririlia.myquran.model.Ayah;

import java.util.List;

public class AyahListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<Ayah> data;
    private Typeface arabicFont;
    /**
     * Header texts: index 0 is the surah number, index 1 the title and index 2 the translation, so
     * the array needs at least three entries.
     */
    private String[] info;
    /**
     * Looked up by adapter position, which counts the header row, not by index into data.
     */
    private SparseBooleanArray sajdas;
    private View.OnClickListener listener;
    private OnSwipeListener onSwipeListener;
    /**
     * mustSetTypeface is true on KitKat and later; it decides whether the Arabic font is applied
     * and whether the Arabic size is halved.
     */
    private boolean showBasmallah, mustSetTypeface;
    /**
     * Compared with FragmentAyahList.MODE_FAVORITE to dim rows and to hide and disable the header
     * arrows.
     */
    int mode;
    boolean arabicVisible = true, translationVisible = true;
    /**
     * Index 0 holds the translation size and index 1 the Arabic size; both stay 0 until
     * setFontSizes is called.
     */
    private int[] fontSizes = new int[2];

    public AyahListAdapter(Context context, List<Ayah> data, String[] info,
                           SparseBooleanArray sajdas, boolean showBasmallah, int mode) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.info = info;
        this.sajdas = sajdas;
        arabicFont = Typeface.createFromAsset(context.getAssets(), "AraAlBayanRegular.otf");
        this.showBasmallah = showBasmallah;
        this.mode = mode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mustSetTypeface = true;
        }
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the sizes and rebinds every row, since each bind applies them.
     */
    public void setFontSizes(int translation, int arabic) {
        fontSizes[0] = translation;
        fontSizes[1] = arabic;
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so each one applies the new visibility.
     */
    public void setTextVisible(boolean arabicVisible, boolean translationVisible) {
        this.arabicVisible = arabicVisible;
        this.translationVisible = translationVisible;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        // The cases match getItemViewType: 0 for position 0 and 1 for every other position.
        switch (viewType) {
            case 0: // header
                view = inflater.inflate(R.layout.item_header_surah, null);
                holder = new HeaderHolder(view, showBasmallah);
                break;

            case 1: // content
                view = inflater.inflate(R.layout.item_ayah_list, null);
                holder = new AyahHolder(view, arabicFont);
                break;

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's class; the header is always the holder at position 0.
        if (holder instanceof HeaderHolder) {
            HeaderHolder header = (HeaderHolder) holder;

            header.setId(info[0]);
            header.setTitle(info[1]);
            header.setTranslation(info[2]);
        } else {
            AyahHolder ayahHolder = (AyahHolder) holder;
            // Minus one skips the header; for example, position 1 binds data.get(0).
            Ayah ayah = data.get(position - 1);

            // Also hands the ayah to the row's SwipeListener, so a tap on a recycled holder
            // reports the ayah bound now, not an earlier one.
            ayahHolder.setAyah(ayah);
            ayahHolder.setAyahId(ayah.getId());
            ayahHolder.setArabic(ayah.getArabic());
            ayahHolder.setTranslation(ayah.getTranslation());
            ayahHolder.setJuz(ayah.getJuz());
            ayahHolder.setRub(ayah.getRub());
            // Keyed by adapter position, including the header; keys that are not set give false,
            // which hides the icon.
            ayahHolder.setSajd(sajdas.get(position));
            ayahHolder.setFavorite(ayah.isFavorite());

            // GONE rather than INVISIBLE, so hidden text takes up no space in the row.
            int arabicVisibility, translationVisibility;
            if (arabicVisible)
                arabicVisibility = View.VISIBLE;
            else
                arabicVisibility = View.GONE;

            if (translationVisible)
                translationVisibility = View.VISIBLE;
            else
                translationVisibility = View.GONE;
            ayahHolder.setArabicVisible(arabicVisibility);
            ayahHolder.setTranslationVisible(translationVisibility);

            // Applied on every bind, so sizes changed by setFontSizes reach recycled rows as they
            // rebind.
            ayahHolder.setFontSizes(fontSizes[0], fontSizes[1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so an empty data list still shows the header.
        return data.size() + 1;
    }

    class AyahHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView ayahId, arabic, translation, juz, rub;
        /**
         * Background chosen by rub value minus one, so values 1 to 4 map to rub_1 to rub_4.
         */
        private int[] rubs = {R.drawable.rub_1, R.drawable.rub_2, R.drawable.rub_3, R.drawable.rub_4};
        private ImageView sajd;
        private Typeface arabicFont;
        private Ayah ayah;
        private SwipeListener swipeListener;
        private GestureDetector gestureDetector;

        public AyahHolder(View itemView, final Typeface arabicFont) {
            super(itemView);
            this.ayahId = (TextView) itemView.findViewById(R.id.ayahId);
            this.arabic = (TextView) itemView.findViewById(R.id.arabic);
            this.translation = (TextView) itemView.findViewById(R.id.translation);
            this.juz = (TextView) itemView.findViewById(R.id.juz);
            this.rub = (TextView) itemView.findViewById(R.id.rub);
            this.sajd = (ImageView) itemView.findViewById(R.id.sajda);
            this.arabicFont = arabicFont;

            // Only on KitKat and later; older devices keep the layout's typeface for the Arabic
            // text.
            if (mustSetTypeface)
                arabic.setTypeface(arabicFont);

            // Each row gets its own SwipeListener bound to its own view, so a tap can tag and
            // report that row.
            swipeListener = new SwipeListener(itemView);
            gestureDetector = new GestureDetector(AyahListAdapter.this.context, swipeListener);
            // Row touches are routed only to the gesture detector, so clicks arrive through
            // onSingleTapConfirmed.
            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // generate gesture based on touch event(s)
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        /**
         * Before KitKat the Arabic size is halved with integer division, so 40 becomes 20 and 25
         * becomes 12; the translation size is used unchanged. Both sizes are in scaled pixels.
         */
        protected void setFontSizes(int translationSize, int arabicSize) {
            if (!mustSetTypeface)
                arabicSize = arabicSize / 2;

            translation.setTextSize(translationSize);
            arabic.setTextSize(arabicSize);
        }

        /**
         * Both branches set the badge, the text color and, in favorite mode, the alpha, so a
         * recycled row never keeps another ayah's state.
         */
        protected void setFavorite(boolean favorite) {
            if (favorite) {
                ayahId.setBackgroundResource(R.drawable.ayah_number);
                ayahId.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                if (mode == FragmentAyahList.MODE_FAVORITE)
                    itemView.setAlpha(1.0f);
            } else {
                ayahId.setBackgroundResource(R.drawable.ayah_number_outline);
                ayahId.setTextColor(ContextCompat.getColor(context, R.color.mediumGrey));
                if (mode == FragmentAyahList.MODE_FAVORITE)
                    itemView.setAlpha(0.5f);
            }
        }

        protected void setAyah(Ayah ayah) {
            this.ayah = ayah;
            swipeListener.setAyah(ayah);
        }

        protected void setAyahId(int ayahId) {
            this.ayahId.setText(String.valueOf(ayahId));
        }

        protected void setArabic(String arabic) {
            this.arabic.setText(arabic);
        }

        protected void setTranslation(String translation) {
            this.translation.setText(translation);
        }

        /**
         * Zero means the ayah has no juz marker, so the label is hidden.
         */
        protected void setJuz(int juz) {
            if (juz != 0) {
                this.juz.setText(String.valueOf(juz));
                this.juz.setVisibility(View.VISIBLE);
            } else {
                this.juz.setVisibility(View.GONE);
            }
        }

        /**
         * For example, rub 3 shows "3" over rub_3; zero hides the label.
         */
        protected void setRub(int rub) {
            if (rub != 0) {
                int id = rub - 1;
                this.rub.setText(String.valueOf(rub));
                this.rub.setVisibility(View.VISIBLE);
                this.rub.setBackgroundResource(rubs[id]);
            } else {
                this.rub.setVisibility(View.GONE);
            }
        }

        protected void setSajd(boolean isSajd) {
            if (isSajd)
                sajd.setVisibility(View.VISIBLE);
            else
                sajd.setVisibility(View.GONE);
        }

        protected void setArabicVisible(int visible) {
            arabic.setVisibility(visible);
        }

        protected void setTranslationVisible(int visible) {
            translation.setVisibility(visible);
        }

        @Override
        public void onClick(View v) {
            // hand the ayah to the listener through the view's tag
            v.setId(R.id.ayahHolder);
            v.setTag(ayah);
            AyahListAdapter.this.listener.onClick(v);
        }
    }

    /**
     * Turns gestures on one ayah row into swipe callbacks and clicks on that row.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels of MotionEvent coordinates, and the velocity is in pixels per
         * second.
         */
        private static final int SWIPE_MAX_OFF_PATH = 800;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 400;
        private View view;
        private Ayah ayah;

        public SwipeListener(View view) {
            this.view = view;
        }

        protected void setAyah(Ayah ayah) {
            this.ayah = ayah;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception, such as one from a null first event, is swallowed, and the method
            // falls through to the default result.
            try {
                // A fling that drifts more than 800 pixels vertically is ignored, so that
                // scrolling through the list is not taken as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // For example, moving from x 500 to x 300 at a velocity of -900 gives a
                    // distance of 200, which is over 120, and a speed of 900, which is over 400,
                    // so this right-to-left fling reports onSwipeRight.
                    Log.d("myQuranTag", getClass().getSimpleName() + ": swipe right ");
                    if (onSwipeListener != null)
                        onSwipeListener.onSwipeRight();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d("myQuranTag", getClass().getSimpleName() + ": swipe left ");
                    if (onSwipeListener != null)
                        onSwipeListener.onSwipeLeft();
                }
            } catch (Exception e) {
            }
            // The default implementation returns false, so the fling is never reported as
            // consumed.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only for a tap that is not part of a double tap.
            Log.d("myQuranTag", getClass().getSimpleName() + ": click ");
            // The view is given the id R.id.ayahHolder and tagged with the ayah, so the shared
            // click listener can tell a row tap apart and read which ayah was tapped; the listener
            // must be set before any tap.
            view.setId(R.id.ayahHolder);
            view.setTag(ayah);
            listener.onClick(view);
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Shows the surah number, title and translation, an optional basmallah image, and arrows that
     * act like swipes.
     */
    class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView id, title, translation;
        private ImageView left, right, basmallah;

        public HeaderHolder(View itemView, boolean showBasmallah) {
            super(itemView);

            id = (TextView) itemView.findViewById(R.id.ayahId);
            title = (TextView) itemView.findViewById(R.id.title);
            translation = (TextView) itemView.findViewById(R.id.translation);

            left = (ImageView) itemView.findViewById(R.id.left);
            right = (ImageView) itemView.findViewById(R.id.right);

            basmallah = (ImageView) itemView.findViewById(R.id.basmallah);

            // The basmallah visibility is fixed when the holder is created, from the constructor
            // flag.
            if (showBasmallah)
                basmallah.setVisibility(View.VISIBLE);
            else
                basmallah.setVisibility(View.GONE);

            // The mode is read when the holder is created, so it must be set before the header is
            // first laid out.
            if (mode == FragmentAyahList.MODE_FAVORITE) { // hide arrows
                left.setVisibility(View.GONE);
                right.setVisibility(View.GONE);
                Log.d("myQuranTag", getClass().getSimpleName() + ": hide arrows ");
            }

            if (mode != FragmentAyahList.MODE_FAVORITE)
            {
                left.setOnClickListener(this);

                right.setOnClickListener(this);
            }
        }

        /**
         * Appends a period; for example, "2" shows as "2.".
         */
        protected void setId(String idNum) {
            id.setText(idNum + ".");
        }

        protected void setTitle(String txtTitle) {
            title.setText(txtTitle);
        }

        protected void setTranslation(String txtTranslation) {
            translation.setText(txtTranslation);
        }

        /**
         * The left arrow reports onSwipeLeft, the same callback as a left-to-right fling, and the
         * right arrow reports onSwipeRight.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left:
                    if (onSwipeListener != null)
                        onSwipeListener.onSwipeLeft();

                    break;

                case R.id.right:
                    if (onSwipeListener != null)
                        onSwipeListener.onSwipeRight();

                    break;
            }


        }
    }
}
