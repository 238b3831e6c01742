/*
 * Shows the Data passed under the "zetu" extra, as Offline and the main list send it: its title,
 * timestamp and HTML body. It saves the story with DbConnect.addStory only when the read_offline
 * setting is true.
 */
package com.evtevel.zetu.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import com.evtevel.zetu.R;
import com.evtevel.zetu.helper.DbConnect;
import com.evtevel.zetu.model.Data;

/**
 * shows one story, and keeps it for offline reading when that setting is on
 */
public class Reader extends AppCompatActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);
        // The activity must be started with this extra; without it story is null.
        Data story = (Data) getIntent().getSerializableExtra("zetu");
        setTitle(story.getTitle());
        ((TextView) findViewById(R.id.rtitle)).setText(story.getTitle());
        ((TextView) findViewById(R.id.rdate)).setText(story.getTimestamp());
        ((TextView) findViewById(R.id.rstory)).setText(Html.fromHtml(story.getStory()));
        // Defaults to false, so nothing is stored until offline reading is turned on; addStory
        // ignores ids already saved, so rereading a story adds no copy.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("read_offline", false)) {
            new DbConnect(this).addStory(story);
        }
    }
}
