/*
 * Feeds a RecyclerView from one flat list of Juz items: items whose isSection() is true become
 * header rows, and all others are cast to Rub and shown as child rows. getItemViewType maps each
 * position to 0 for a header or 1 for a child, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder then fills that layout from the same list position, so the type chosen
 * for a position and the cast made when binding must agree. Tapping a child row reports its rub's
 * surah and ayah to the listener set through setOnAyahSelectListener.
 */
package com.pririlia.myquran.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlia.myquran.R;
import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.model.Juz;
import com.pririlia.myquran.model.Rub;

import java.util.List;

public class AjzaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    LayoutInflater inflater;
    List<Juz> ajza;
    /**
     * Quarter images indexed by rub id minus one, so rub ids 1 to 4 map to entries 0 to 3; for
     * example, rub id 3 picks rub_3.
     */
    int[] imageIds = {R.drawable.rub_1, R.drawable.rub_2, R.drawable.rub_3, R.drawable.rub_4};
    /**
     * Optional: while it is null, taps on child rows do nothing.
     */
    OnAyahSelectListener listener;

    public AjzaAdapter(Context context, List<Juz> ajza) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.ajza = ajza;
    }

    public void setOnAyahSelectListener(OnAyahSelectListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // The cases match the values returned by getItemViewType; any other view type leaves
        // holder null.
        switch (viewType) {
            case 0:
                // header
                View headerView = inflater.inflate(R.layout.item_ajza_header, null);
                holder = new HeaderHolder(headerView);
                break;

            case 1:
                // child
                View childView = inflater.inflate(R.layout.item_ajza_child, null);
                holder = new ChildHolder(childView);
                break;

        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Juz juz = ajza.get(position);

        if (juz.isSection()) {
            HeaderHolder header = (HeaderHolder) holder;
            header.setJuz(juz.getJuzId());
            header.setText(juz.getText());

        } else {
            // Every entry whose isSection() is false must be a Rub instance, or this cast throws
            // ClassCastException.
            Rub rub = (Rub) ajza.get(position);
            ChildHolder child = (ChildHolder) holder;
            // This must run before setHizbId, because setHizbId reads the stored rub when the hizb
            // is 0.
            child.setRub(rub);
            child.setHizbId(rub.getHizbId());
            child.setText(rub.getText());
            child.setSource(rub.getSurahId(), rub.getAyahId());

        }
    }

    @Override
    public int getItemViewType(int position) {
        Juz juz = ajza.get(position);

        if (juz.isSection())
            return 0;
        else
            return 1;
    }

    @Override
    public int getItemCount() {
        return ajza.size();
    }

    class ChildHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView hizbId, text, source;
        ImageView hizbSecondary;
        Rub rub;

        public ChildHolder(View itemView) {
            super(itemView);
            hizbId = (TextView) itemView.findViewById(R.id.hizb);
            hizbSecondary = (ImageView) itemView.findViewById(R.id.hizbSecondary);
            text = (TextView) itemView.findViewById(R.id.text);
            source = (TextView) itemView.findViewById(R.id.source);
            itemView.setOnClickListener(this);
        }

        public void setRub(Rub rub) {
            this.rub = rub;
        }

        /**
         * A nonzero hizb is shown as text and the image is hidden; a zero hizb hides the text and
         * shows the quarter image chosen by the rub's id.
         */
        public void setHizbId(int hizb) {
            if (hizb != 0) {
                hizbId.setVisibility(View.VISIBLE);
                hizbSecondary.setVisibility(View.GONE);
                hizbId.setText(String.valueOf(hizb));
            } else {
                hizbId.setVisibility(View.GONE);
                hizbSecondary.setVisibility(View.VISIBLE);
                // The rub id must be from 1 to 4; for example, rub id 2 selects imageIds[1].
                hizbSecondary.setImageResource(imageIds[rub.getRubId() - 1]);
            }
        }

        public void setText(String text) {
            this.text.setText(text);
        }

        public void setSource(int surahId, int ayahId) {
            // For example, surah 2 and ayah 255 show "(2:255)".
            source.setText("(" + surahId + ":" + ayahId + ")");
        }

        @Override
        public void onClick(View v) {
            // The surah id is passed minus one, so surah 2 is reported as 1, while the ayah id is
            // passed unchanged.
            if (listener != null)
                listener.onAyahSelected(AjzaAdapter.class.getName(), rub.getSurahId() - 1, rub.getAyahId());
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView juz, text;

        public HeaderHolder(View itemView) {
            super(itemView);
            juz = (TextView) itemView.findViewById(R.id.juz);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        public void setText(String text) {
            this.text.setText(text);
        }

        public void setJuz(int juz) {
            this.juz.setText(String.valueOf(juz));
        }
    }
}
