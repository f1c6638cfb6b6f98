/*
 * Shows one radio row per language name and reports taps to ChangeLanguageActivity.
 * selectedLanguage, set through setSelectedLanguage, decides which row is checked: each bind
 * compares it with the row's position. A tap does not move the check here; changeLanguage only
 * receives the row's index.
 */
package com.velnolin.allinonevideoeditor.musicmeter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.activity.ChangeLanguageActivity;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

import java.util.ArrayList;

/**
 * One row per language, in the order of the list; the saved language is checked. A tap hands the
 * row's index to ChangeLanguageActivity.changeLanguage.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.MyViewHolder> {

    private final ChangeLanguageActivity activity;
    private final ArrayList<String> languages;
    /**
     * Defaults to 0, so the first row is checked until setSelectedLanguage is called; a value
     * outside the list checks no row.
     */
    int selectedLanguage;

    public LanguageAdapter(ChangeLanguageActivity activity, ArrayList<String> languages) {
        this.activity = activity;
        this.languages = languages;
    }

    public void setSelectedLanguage(int selectedLanguage) {
        // Nothing is notified here, so rows already on screen keep their check until they are
        // rebound.
        this.selectedLanguage = selectedLanguage;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.formate_type_item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.titleText.setText(languages.get(position));
        // Set on every bind because holders are recycled; passing false clears a check left over
        // from another row.
        holder.radioButton.setChecked(position == selectedLanguage);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.changeLanguage(position);
            }
        };
        // The same listener is set on the row and on the radio button, so a tap on either reports
        // the same index.
        holder.cellLayout.setOnClickListener(clickListener);
        holder.radioButton.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        MyTextView titleText;
        RelativeLayout cellLayout;

        public MyViewHolder(View view) {
            super(view);
            radioButton = (RadioButton) view.findViewById(R.id.item_title);
            titleText = (MyTextView) view.findViewById(R.id.title_text);
            cellLayout = (RelativeLayout) view.findViewById(R.id.cell_layout);
        }
    }
}
