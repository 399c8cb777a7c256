/*
 * Binds a list of SVType rows to list item views and routes taps on them to an SVItemHandler.
 * getView reuses each inflated view through its ViewHolder tag and, by row type, shows either an
 * image for categories and tapes or share and download buttons for files. The filter replaces the
 * rows field with its result, and getItem, getCount and getItemId all read that field, so they
 * follow whatever the last filter published. The first filtering copies rows into mOriginalValues,
 * which every later search and the empty-query reset read from.
 */
package com.jalrerix.shiavoice.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalrerix.shiavoice.R;

import java.util.ArrayList;

public class SVAdapter extends ArrayAdapter<SVType> {

    private Context context;
    /**
     * The list currently shown: the caller's list at first, then each published filter result.
     */
    private ArrayList<SVType> rows;
    /**
     * Snapshot of rows taken on the first filtering; null until then.
     */
    private ArrayList<SVType> mOriginalValues;
    private ImageLoader imageLoader;
    private SVItemHandler handler;

    /**
     * Holds a row view's children so a recycled view skips findViewById; stored as the view's tag.
     */
    private static class ViewHolder {
        TextView title, info;
        ImageView image;
        LinearLayout titleView, itemOptions;
        ImageButton btnShare, btnDownload;
    }

    public SVAdapter(Context context, ArrayList<SVType> rows, SVItemHandler handler) {
        // The base class gets the same list, but the overrides below read rows instead, so a
        // filtered list is what the list view sees.
        super(context, R.layout.listview_list_item, rows);
        this.context = context;
        this.rows = rows;
        this.handler = handler;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public SVType getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the page string's hash, so rows with equal page share an id.
        return rows.get(position).page.hashCode();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A view is inflated only when none is handed in; a recycled convertView already carries
        // its holder as its tag.
        if (convertView == null && inflater != null) {

            convertView = inflater.inflate(R.layout.listview_list_item, parent, false);
            holder = new ViewHolder();

            holder.titleView = convertView.findViewById(R.id.titleView);
            holder.itemOptions = convertView.findViewById(R.id.listOpt);
            holder.title = convertView.findViewById(R.id.title);
            holder.info = convertView.findViewById(R.id.info);
            holder.image = convertView.findViewById(R.id.tapeImage);
            holder.btnShare = convertView.findViewById(R.id.btnShare);
            holder.btnDownload = convertView.findViewById(R.id.btnDownload);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(rows.get(position).title);
        holder.title.setTypeface(Utils.TypefaceBold(context));
        holder.info.setText(rows.get(position).title2);
        holder.info.setTypeface(Utils.TypefaceLight(context));
        // The click reads rows when tapped, not when bound, so position indexes whichever list is
        // current at that moment.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Files play at once; categories and tapes go on as item clicks.
                if (rows.get(position).type != SVType.SV_FILE) {
                    handler.onClickItem(rows.get(position));
                } else {
                    handler.onClickPlay(rows.get(position));
                }
            }
        });

        if (rows.get(position).type != SVType.SV_FILE) {
            holder.itemOptions.setVisibility(View.GONE);
            holder.image.setVisibility(View.VISIBLE);
            // The logo is set first, so a row with an empty image shows the logo rather than a
            // recycled row's picture.
            holder.image.setImageResource(R.drawable.ic_logo);
            if (rows.get(position).image.length() > 0) {
                imageLoader.DisplayImage(rows.get(position).getImageURL(), holder.image);
            }
        } else {
            // A recycled view of either kind gets back what its new row shows.
            holder.image.setVisibility(View.GONE);
            holder.itemOptions.setVisibility(View.VISIBLE);

            // Listeners are set on every bind so a recycled view acts on its current row.
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.onClickDownload(rows.get(position));
                }
            });

            holder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Fills the share_text format with the title and the page appended to Api.URL;
                    // the chooser then lets the user pick the target app.
                    String text = String.format(
                            context.getResources().getString(R.string.share_text),
                            rows.get(position).title,
                            Api.URL.concat(rows.get(position).page)
                    );
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TITLE, context.getResources().getString(R.string.app_name));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    Intent chooser = Intent.createChooser(shareIntent, context.getResources().getString(R.string.share));
                    context.startActivity(chooser);
                }
            });
        }
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return myFilter;
    }

    private Filter myFilter = new Filter() {

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            rows = (ArrayList<SVType>)results.values;

            // An empty result invalidates the data set instead of just reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<SVType> filteredRows = new ArrayList<>();

            // Taken once, so every later search runs over the rows as they were at the first
            // filtering, not over an earlier filtered list.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<>(rows); // saves the original data in mOriginalValues
            }

            if (constraint == null || constraint.length() == 0) {
                results.count = mOriginalValues.size();
                results.values = mOriginalValues;
            } else {


                for (int i = 0; i < mOriginalValues.size(); i++) {
                    SVType p = mOriginalValues.get(i);
                    // Case-sensitive substring test on the joined titles from SVType.toString;
                    // e.g. title "Night" and title2 "Talk" give " Night Talk", so "t Ta" matches
                    // across both fields.
                    if (p.toString().contains(constraint.toString())) {
                        filteredRows.add(p);
                    }
                }
                results.count = filteredRows.size();
                results.values = filteredRows;
            }
            return results;
        }
    };

}
