/*
 * Lists output format names, each with a radio button, and tracks one chosen row. The format equal
 * to selectedItem is greyed out and disabled. A radio button click stores its position in
 * selectedPosition and calls notifyDataSetChanged, so every visible row is rebound and the check
 * mark and accent colour move to the new row. getSelectedPosition then hands that index to the
 * caller. selectedItem must be non-null, because every bind calls equals on it.
 */
package com.velnolin.allinonevideoeditor.musicmeter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

public class AdapterForFormateType extends RecyclerView.Adapter<AdapterForFormateType.MyViewHolder> {

    private Context context;
    String[] items;
    /**
     * A value of -1 means nothing has been picked yet; getSelectedPosition returns -1 until the
     * first radio button click.
     */
    int selectedPosition=-1;
    String selectedItem;

    public AdapterForFormateType(Context context, String[] items, String selectedItem) {
        this.selectedItem=selectedItem;
        this.items =items;
        this.context = context;
    }

    @Override
    public AdapterForFormateType.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public AdapterForFormateType.MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new AdapterForFormateType.MyViewHolder(this,LayoutInflater.from(parent.getContext())
                .inflate(R.layout.formate_type_item_list, null));
    }

    @Override
    public void onBindViewHolder(final AdapterForFormateType.MyViewHolder holder, final int position) {
        populateViewHolder(holder, position);
    }

    /**
     * Each branch sets the checked state, drawable and text colour explicitly, because recycled
     * holders keep the previous row's values. Example: with items {"mp3","wav","aac"},
     * selectedItem "mp3" and selectedPosition 2, mp3 is shown disabled in the disable colour, wav
     * unchecked in white and aac checked in the accent colour.
     */
    public void populateViewHolder(final AdapterForFormateType.MyViewHolder holder, final int position) {
holder.titleText.setText(items[position]);
        // The current format is shown but cannot be chosen
        if (selectedItem.equals(items[position])) {
            holder.radioButton.setButtonDrawable(R.drawable.ic_disable_radio_btn);
            holder.radioButton.setEnabled(false);
            holder.radioButton.setChecked(false);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.disable_clr));
        } else {
            holder.radioButton.setEnabled(true);
            holder.radioButton.setButtonDrawable(R.drawable.custom_radiobutton);
            if (selectedPosition == position) {
                holder.radioButton.setChecked(true);
                holder.titleText.setTextColor(context.getResources().getColor(R.color.colorAccent));
            } else {
                holder.radioButton.setChecked(false);
                holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        // The listener captures this bind's position, and rebinding after notifyDataSetChanged
        // replaces it. Since a single int is compared against each row, at most one row shows as
        // checked.
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.length;
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
         final AdapterForFormateType adapter;
         RadioButton radioButton;
         MyTextView titleText;
         RelativeLayout cellLayout;

        public MyViewHolder(AdapterForFormateType adapter, View view) {
            super(view);
            this.adapter = adapter;
            // The radio button is looked up by the item_title id, while the label text comes from
            // the separate title_text view.
            radioButton = (RadioButton) view.findViewById(R.id.item_title);
           cellLayout = (RelativeLayout) view.findViewById(R.id.cell_layout);
           titleText = (MyTextView) view.findViewById(R.id.title_text);
        }}}
