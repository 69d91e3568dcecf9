/*
 * Shows the saved passes in a RecyclerView and opens the chosen one. onCreate hands passList to
 * the adapter once. Each onResume then clears and refills that same list from the cache directory
 * and notifies the adapter, so the list object itself is never replaced. A tap sends the row's
 * folder name to ViewerActivity.
 */
package com.selreren.pkpass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.selreren.pkpass.R;
import com.selreren.pkpass.adapter.FilePassAdapter;
import com.selreren.pkpass.model.FilePassModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved passes: the pass folders in the cache directory that have a serial number. A tap opens
 * the pass in the viewer; the menu opens the scan and the pass creator.
 */
public class ListActivity extends AppCompatActivity {

    /**
     * Given to the adapter in onCreate and refilled in place by onResume, never reassigned.
     */
    private List<FilePassModel> passList = new ArrayList<>();
    private FilePassAdapter passAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_list);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rlList);
        passAdapter = new FilePassAdapter(passList, false, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(passAdapter);
        passAdapter.setOnItemClickListener(new FilePassAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, FilePassAdapter.FilePassHolder holder) {
                Intent intent = new Intent(ListActivity.this, ViewerActivity.class);
                // The position indexes passList, the list the adapter was given. Only the folder
                // name goes to the viewer, not its path, since each pass folder sits directly in
                // the cache directory.
                intent.putExtra("name", passList.get(position).getFile().getName());
                intent.putExtra("save", true);
                startActivity(intent);
            }

            // The listener interface requires all four callbacks; only a plain tap does anything
            // here.
            @Override
            public void onItemLongClick(int position, FilePassAdapter.FilePassHolder holder) {
            }

            @Override
            public void onSelectedItemClick(int position, FilePassAdapter.FilePassHolder holder) {
            }

            @Override
            public void onCheckBoxClick(int position, FilePassAdapter.FilePassHolder holder) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The viewer and the scan add or remove pass folders, so the list is read again each time.
        passList.clear();
        // listFiles returns null when the directory can't be listed, and the list then stays
        // empty. Every entry, file or folder, is wrapped in a FilePassModel and checked.
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                FilePassModel pass = new FilePassModel(file);
                // Entries for which the model finds no serial number are left out of the list.
                if (pass.getSerialNumber() != null) {
                    passList.add(pass);
                }
            }
        }
        // Needed because the list was changed in place rather than handed to the adapter again.
        passAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan:
                startActivity(new Intent(this, ScanActivity.class));
                return true;
            case R.id.action_create:
                startActivity(new Intent(this, CreateActivity.class));
                return true;
        }
        // Items other than scan and create get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
