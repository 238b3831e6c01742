/*
 * Binds a list of Data to story_row views. The list is the caller's own, held by reference, so a
 * caller that changes it must notify the adapter itself. Each bind fills in the title (bold while
 * the story is unread), the hint, the timestamp and a one-letter upper-case icon on the story's
 * colour. Icon taps and row taps go to the listener with the row's current adapter position.
 */
package com.evtevel.zetu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevel.zetu.R;
import com.evtevel.zetu.model.Data;

import java.util.List;

/**
 * list rows of stories: initial on its colour, title (bold until read), hint and date
 */
public class DataAdapter extends RecyclerView.Adapter<DataAdapter.StoryHolder> {
    private final Context context;
    private final List<Data> datas;
    private final StoryAdapterListener listener;

    /**
     * Implemented by the screens showing the list; both callbacks get the adapter position of the
     * tapped row.
     */
    public interface StoryAdapterListener {
        void onIconClicked(int position);

        void onStoryRowClicked(int position);
    }

    /**
     * Holds the four text views of one row, so binding does not repeat the lookups.
     */
    class StoryHolder extends RecyclerView.ViewHolder {
        TextView icon, title, hint, timestamp;

        StoryHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            hint = view.findViewById(R.id.hint);
            timestamp = view.findViewById(R.id.timestamp);
        }
    }

    public DataAdapter(Context context, List<Data> datas, StoryAdapterListener listener) {
        this.context = context;
        this.datas = datas;
        this.listener = listener;
    }

    @Override
    public StoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StoryHolder(LayoutInflater.from(context).inflate(R.layout.story_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final StoryHolder holder, int position) {
        Data data = datas.get(position);
        holder.title.setText(data.getTitle());
        // Both branches set a style, so a recycled row never keeps bold from the story it showed
        // before.
        holder.title.setTypeface(null, data.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.hint.setText(data.getHint());
        holder.timestamp.setText(data.getTimestamp());
        // Takes only the first character of initial; an empty initial throws here, so every story
        // needs at least one character there.
        holder.icon.setText(data.getInitial().substring(0, 1).toUpperCase());
        holder.icon.setBackgroundColor(data.getColor());
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after rows move.
                listener.onIconClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onStoryRowClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
