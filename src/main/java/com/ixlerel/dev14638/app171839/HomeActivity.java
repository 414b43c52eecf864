/*
 * Builds a list whose first rows are the titles from one string array and whose last row is a
 * Google Play entry. A tap starts the activity named at the same index of a parallel class-name
 * array, or else calls runIntent on a new Google Play object.
 */
package com.ixlerel.dev14638.app171839;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists its player screens and the Google Play link, and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are read index for index with the titles. A title with no class at its index falls
        // to the Google Play branch.
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        List<String> entries = new ArrayList<>();
        for (String title : getResources().getStringArray(R.array.home_screen_titles)) {
            entries.add(title);
        }
        entries.add(getString(R.string.home_google_play));
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With three classes and three titles, rows 0 to 2 open screens and row 3 is Google Play.
        if (position < screenClasses.length) {
            startActivity(new Intent().setClassName(this, screenClasses[position]));
        } else {
            new Googleplay_1621781997_e258684f3e().runIntent(this);
        }
    }
}
