/*
 * Shows a list of dashboard entries, each with an icon from images and a label from titles at the
 * same index, and reports taps by index. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to inflateViewHolder and populateViewHolder. The tap callback
 * comes from setDashboardClickListener. It must be called before the first tap, because the bound
 * click handler calls it directly.
 */
package com.velnolin.allinonevideoeditor.musicmeter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnolin.allinonevideoeditor.R;
import com.velnolin.allinonevideoeditor.musicmeter.listener.DashboardClickInterface;
import com.velnolin.allinonevideoeditor.musicmeter.widget.MyTextView;

public class AdapterForDashBoardAudio extends RecyclerView.Adapter<AdapterForDashBoardAudio.MyViewHolder> {

    private Context context;
    /**
     * Runs parallel to titles: index i of both arrays describes the same row, and this array's
     * length sets the row count.
     */
    int[]images;
    String[]titles;
    DashboardClickInterface dashboardClickListener;


    public AdapterForDashBoardAudio(Context context,int[]images,String[]titles) {
        this.images=images;
        this.titles=titles;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    public MyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(this,LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_list_item, null));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        populateViewHolder(holder, position);
    }

    /**
     * Fills one row from the two arrays and attaches a click handler that forwards the bound
     * position; for example, tapping the third row calls onFirstAction(2).
     */
    public void populateViewHolder(final MyViewHolder holder, final int position) {
        holder.title.setText(titles[position]);
        holder.image.setImageResource(images[position]);
        holder.cellLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    dashboardClickListener.onFirstAction(position);
            }
        });


    }


    @Override
    public int getItemCount() {
        // Only images is measured, so titles must hold at least as many entries, since
        // populateViewHolder indexes both by the same position.
        return images.length;
    }

    public void setDashboardClickListener(DashboardClickInterface dashboardClickListener) {
        this.dashboardClickListener = dashboardClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final AdapterForDashBoardAudio adapter;
         ImageView image;
        MyTextView title;
        LinearLayout cellLayout;

        public MyViewHolder(AdapterForDashBoardAudio adapter, View view) {
            super(view);
            this.adapter = adapter;
            image = (ImageView) view.findViewById(R.id.item_image);
            title = (MyTextView) view.findViewById(R.id.item_title);
            cellLayout=(LinearLayout) view.findViewById(R.id.cell_layout);
        }
    }
}
