/*
 * Shows a list of translations, built from parallel title, author and size arrays, in one of two
 * modes. In normal mode each row shows a radio button for the one selected position, and clicking
 * a row passes the click to the supplied item-click listener. In delete mode each row shows a
 * checkbox and a size, and clicking a row toggles that position in a shared sparse array of marks.
 * Every setter calls notifyDataSetChanged so the visible rows are redrawn with the new state.
 */
package com.pririlia.myquran.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pririlia.myquran.R;

public class TranslationsAdapter extends ArrayAdapter {
    String[] translations;
    String[] authors;
    String[] values;
    String[] sizes;
    /**
     * Positions marked in delete mode. Only true entries are stored, so a missing key reads as
     * false. getCheckedFiles returns this live array, not a copy.
     */
    SparseBooleanArray checkedFiles = new SparseBooleanArray();
    int resource;
    LayoutInflater inflater;
    Context context;
    AdapterView.OnItemClickListener listener;
    private boolean deleteMode;
    /**
     * Index of the selected translation. In normal mode it decides which radio button is checked,
     * and in delete mode it is the one row that cannot be marked.
     */
    private int checked;

    public TranslationsAdapter(Context activity, int resourceId,
                               String[] sizes, String[] translations, String[] authors, String[] values,
                               int checked, AdapterView.OnItemClickListener listener) {
        super(activity, resourceId, translations);
        this.translations = translations;
        this.authors = authors;
        this.values = values;
        this.sizes = sizes;
        this.resource = resourceId;
        inflater = LayoutInflater.from(activity);
        this.checked = checked;
        this.context = activity;
        this.listener = listener;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
        notifyDataSetChanged();
    }

    public SparseBooleanArray getCheckedFiles() {
        return checkedFiles;
    }

    public void clearCheckedFiles() {
        checkedFiles.clear();
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return checked;
    }

    /**
     * translationId must be a valid index into sizes. The byte count is formatted by the platform
     * Formatter and lowercased, so a result such as "1.2 MB" is stored as "1.2 mb".
     */
    public void setSize(int translationId, int size) {
        String sizeFormatted = Formatter.formatFileSize(getContext(), size)
                .toLowerCase();
        sizes[translationId] = sizeFormatted;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final View finalConvertView;
        ViewHolder holder = null;

        // Child views are looked up only when a new row is inflated. A recycled row brings back
        // its cached ViewHolder through its tag.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.translation = (TextView) convertView
                    .findViewById(R.id.translation_title);
            holder.translationSubtitle = (TextView) convertView
                    .findViewById(R.id.translation_subtitle);
            holder.radioButton = (RadioButton) convertView
                    .findViewById(R.id.translation_radio);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.translation_checkbox);
            holder.sizeText = (TextView) convertView.findViewById(R.id.size);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TextView translation = holder.translation;
        final CheckBox checkBox = holder.checkBox;
        TextView author = holder.translationSubtitle;
        TextView sizeText = holder.sizeText;
        final RadioButton radioButton = holder.radioButton;

        translation.setText(translations[position]);
        author.setText(authors[position]);
        sizeText.setText(sizes[position]);

        // The click listeners below need a final reference to this row.
        finalConvertView = convertView;
        if (!deleteMode) {

            checkBox.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            radioButton.setVisibility(View.VISIBLE);
            radioButton.setChecked(checked == position);
            // The listener is set again on every bind because it captures position. Without this,
            // a recycled row would report its old position. The position is passed as both the
            // position and the id.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick((AdapterView<?>) parent,
                            finalConvertView, position, position);
                }
            });
        } else {
            checkBox.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);


            if (checkedFiles.get(position)) {

                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // The selected row is always shown disabled and unchecked, and any old mark for it is
            // deleted, so checkedFiles never keeps the selected position after a bind.
            if (position == checked) {
                checkBox.setEnabled(false);
                checkBox.setChecked(false);
                checkedFiles.delete(position);
            } else {
                checkBox.setEnabled(true);
            }

            radioButton.setVisibility(View.GONE);
            finalConvertView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    // The toggle reads the checkbox's current state, then redraws the rows so the
                    // box shows the new mark. For example, clicking unchecked row 3 stores put(3,
                    // true), and the redraw then checks its box.
                    if (position != checked) {
                        if (checkBox.isChecked()) {
                            checkedFiles.delete(position);
                        } else {
                            checkedFiles.put(position, true);
                        }
                    }

                    notifyDataSetChanged();
                }
            });


        }

        return convertView;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Changing the mode does not clear checkedFiles, so marks stay until clearCheckedFiles is
     * called.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }


    private static class ViewHolder {
        TextView translation;
        TextView translationSubtitle;
        TextView sizeText;
        CheckBox checkBox;
        RadioButton radioButton;
    }


}
