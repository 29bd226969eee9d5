/*
 * Binds Surah rows to a RecyclerView. When a PlayerService is set and playback is not hidden, each
 * row shows one of three controls: download, progress with stop, or play. Row state is worked out
 * again on each bind from the service's downloads and isAvailable. percents and listening hold
 * this adapter's own progress and listener records, keyed by 0-based index. The holder handles
 * taps by starting or stopping downloads, playing, or passing the row on. DownloadListener
 * callbacks update percents and rebind every row.
 */
package com.pririlia.myquran.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlia.myquran.R;
import com.pririlia.myquran.callback.AudioDownloadListener;
import com.pririlia.myquran.model.Surah;
import com.pririlia.myquran.threads.PlayerService;

import java.util.ArrayList;

/**
 * Surah rows: number, title, location and ayah count. Unless playback is hidden, each row offers
 * its recitation: download, progress with stop while downloading, or play once available.
 * PlayerService takes 0-based indexes for downloads and playAudio, and 1-based surah numbers for
 * isAvailable and getPlayingIndex.
 */
public class SurahListAdapter extends RecyclerView.Adapter<SurahListAdapter.SurahHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Surah> surahs;
    private View.OnClickListener clickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private PlayerService playerService;
    private boolean playbackHidden;
    /**
     * Download progress and the downloads this adapter listens to, by 0-based index.
     */
    private SparseIntArray percents = new SparseIntArray();
    /**
     * Keeps more than one DownloadListener from being attached to the same download.
     */
    private SparseBooleanArray listening = new SparseBooleanArray();

    public SurahListAdapter(Context context, ArrayList<Surah> surahs, View.OnClickListener clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.surahs = surahs;
        this.clickListener = clickListener;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setPlayerService(PlayerService playerService) {
        this.playerService = playerService;
        // Every row is rebound, because the controls can only be worked out once the service is
        // known.
        notifyDataSetChanged();
    }

    public void setPlaybackHidden(boolean playbackHidden) {
        this.playbackHidden = playbackHidden;
        // Every row is rebound, so the controls appear or go away at once.
        notifyDataSetChanged();
    }

    public void setSurahs(ArrayList<Surah> surahs) {
        this.surahs = surahs;
        notifyDataSetChanged();
    }

    @Override
    public SurahHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SurahHolder(inflater.inflate(R.layout.item_surah_list, parent, false));
    }

    @Override
    public void onBindViewHolder(SurahHolder holder, int position) {
        Surah surah = surahs.get(position);
        // The index comes from the surah's own number, not from the position, so a filtered list
        // still reaches the right downloads: surah 36 at position 0 gives index 35.
        int index = surah.getSurahId() - 1;
        holder.surah = surah;
        holder.number.setText(String.valueOf(surah.getSurahId()));
        holder.title.setText(surah.getTitle());
        holder.info.setText(context.getString(R.string.surah_info, surah.getLocation(), surah.getAyahCount()));

        // With no service, or with playback hidden, all four controls stay GONE.
        boolean controls = !playbackHidden && playerService != null;
        // A running download takes precedence over availability; available is only checked when no
        // download is running.
        boolean downloading = controls && playerService.getDownloads().get(index);
        // isAvailable takes the 1-based number, hence index + 1.
        boolean available = controls && !downloading && playerService.isAvailable(index + 1);
        // download shows only when there is neither a download nor a file, so no more than one of
        // download, progress with stop, and play is ever visible.
        holder.download.setVisibility(controls && !downloading && !available ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.stop.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.play.setVisibility(available ? View.VISIBLE : View.GONE);

        if (downloading) {
            // A download started before this adapter was made (the list is rebuilt on resume)
            // gets a listener here once.
            if (!listening.get(index)) {
                playerService.addAudioDownloadListener(new DownloadListener(index), index);
                listening.put(index, true);
            }
            // SparseIntArray.get gives 0 for an index with no reported progress, so a newly seen
            // download starts with an empty bar.
            holder.progress.setProgress(percents.get(index));
        }
        // getPlayingIndex is 1-based and is compared with index + 1. The filter is cleared in
        // every other case because holders are reused.
        if (available && playerService.isPlaying() && playerService.getPlayingIndex() == index + 1) {
            holder.play.setColorFilter(ContextCompat.getColor(context, R.color.playing));
        } else {
            holder.play.clearColorFilter();
        }
    }

    @Override
    public int getItemCount() {
        return surahs.size();
    }

    class SurahHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView number, title, info;
        ImageView download, stop, play;
        ProgressBar progress;
        /**
         * Set on every bind, so onClick acts on the surah the holder shows now and not one from
         * before it was recycled.
         */
        Surah surah;

        SurahHolder(View itemView) {
            super(itemView);
            number = (TextView) itemView.findViewById(R.id.number);
            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            download = (ImageView) itemView.findViewById(R.id.download);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            stop = (ImageView) itemView.findViewById(R.id.stop);
            play = (ImageView) itemView.findViewById(R.id.play);
            // The row and its three buttons share this listener; onClick tells them apart by view
            // id.
            itemView.setOnClickListener(this);
            download.setOnClickListener(this);
            stop.setOnClickListener(this);
            play.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The surah's own index, so a filtered list opens the surah tapped.
            int index = surah.getSurahId() - 1;
            switch (v.getId()) {
                case R.id.download:
                    // Progress goes back to 0, and listening is set before the download starts, so
                    // the next bind shows an empty bar and attaches no second listener.
                    percents.put(index, 0);
                    listening.put(index, true);
                    // downloadAudio takes the 0-based index.
                    playerService.downloadAudio(new DownloadListener(index), index);
                    notifyDataSetChanged();
                    break;
                case R.id.stop:
                    playerService.stopDownloading(index);
                    // Rebinds so the row shows whatever the service now reports for this index.
                    notifyDataSetChanged();
                    break;
                case R.id.play:
                    // Playback starts first, and only then does clickListener get the play view.
                    playerService.playAudio(index);
                    clickListener.onClick(v);
                    break;
                default:
                    // Any other tap reports the 0-based index as both position and id, with no
                    // AdapterView; itemClickListener must already be set.
                    itemClickListener.onItemClick(null, v, index, index);
                    break;
            }
        }
    }

    /**
     * Follows one surah's download. onError comes from the download thread after a stop, and the
     * stop tap has already refreshed the rows.
     */
    private class DownloadListener implements AudioDownloadListener {
        private int index;

        DownloadListener(int index) {
            this.index = index;
        }

        @Override
        public void onStartDownload() {
        }

        @Override
        public void onDownloading(int percent) {
            // Every progress report rebinds all rows, not just this one.
            percents.put(index, percent);
            notifyDataSetChanged();
        }

        @Override
        public void onFinishDownloading(int surah) {
            // Clearing the flag lets a later download of the same surah attach a fresh listener on
            // bind; the rebind shows play once the service reports the file.
            listening.delete(index);
            notifyDataSetChanged();
        }

        @Override
        public void onError() {
        }
    }
}
