/*
 * Builds its list view in code, loads every saved story from DbConnect once in onCreate and hands
 * that list to DataAdapter with this activity as the click listener. Icon taps and row taps both
 * open Reader with the tapped story under the "zetu" extra. The list is kept in a field so clicks
 * index into the same rows the adapter shows.
 */
package com.evtevel.zetu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.evtevel.zetu.adapter.DataAdapter;
import com.evtevel.zetu.helper.DbConnect;
import com.evtevel.zetu.helper.DividerItemDecoration;
import com.evtevel.zetu.model.Data;

import java.util.List;

/**
 * lists the stories saved for offline reading
 */
public class Offline extends AppCompatActivity implements DataAdapter.StoryAdapterListener {
    private List<Data> stories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Read once: stories that Reader saves later appear only when this screen is created
        // again.
        stories = new DbConnect(this).getStories();
        recyclerView.setAdapter(new DataAdapter(this, stories, this));
        setContentView(recyclerView);
    }

    @Override
    public void onIconClicked(int position) {
        onStoryRowClicked(position);
    }

    @Override
    public void onStoryRowClicked(int position) {
        startActivity(new Intent(this, Reader.class).putExtra("zetu", stories.get(position)));
    }
}
