/*
 * Shows a toolbar over a list of screen titles read from the home_titles array, and on a tap
 * starts the activity whose class name sits at the same position in home_classes.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: lists its screens by title and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView list = (ListView) findViewById(android.R.id.list);
        // The adapter shows each title as plain text in a built-in one-line row, in array order,
        // so a row's position is also its index in both arrays.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are parallel: row n opens the class at index n, so a home_classes array
        // shorter than home_titles throws ArrayIndexOutOfBoundsException when a later row is
        // tapped.
        String className = getResources().getStringArray(R.array.home_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
