/*
 * Lists the .pkpass files found anywhere under external storage and lets the user open one in the
 * viewer, mark passes as saved, select several at once and filter the list. A background scan
 * first lists the entries of the app cache, then walks storage, hands each pass file to
 * PassbookHelper and keeps those with a serial number, and marks as saved every pass whose serial
 * matches a cache entry. The adapter then gets either the whole list or its filtered part. The
 * saved flag decides what stays in the cache: on refresh and on leaving the screen, entries of
 * unsaved passes are deleted, except on the pause caused by opening the viewer. Selection mode
 * swaps the toolbar colour and menu until back is pressed, and the last applied filter is kept in
 * fields so a rescan reapplies it.
 */
package com.selreren.pkpass.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selreren.pkpass.R;
import com.selreren.pkpass.adapter.FilePassAdapter;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.utils.helper.PassbookHelper;
import com.selreren.pkpass.utils.helper.RealmHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches it and reruns
     * the whole scan once the permission is granted.
     */
    private final int PERMISSIONS_REQUEST_RESULT = 1;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llLoading;
    private RecyclerView recyclerView;
    /**
     * Package-visible so the dialog listeners in this package can flag and redraw rows; it is
     * created empty and is filled only through setFilter.
     */
    FilePassAdapter passAdapter;
    /**
     * Every scanned pass. Click and selection positions count in the adapter's list, which after a
     * filter holds only the filtered passes, so they are read through passAdapter.getItem. The
     * scan fills it on its own thread while the screen reads it, and one scan runs at a time.
     */
    final List<FilePassModel> passList = new CopyOnWriteArrayList<>();
    /**
     * Refilled by each scan from the cache directory; only the serial numbers of its entries are
     * used, to mark matching passes as saved.
     */
    private List<FilePassModel> passListCached = new ArrayList<>();
    private TextView tvHintNoScan;

    /**
     * False only between opening the viewer and the next pause, so that one pause keeps the cache;
     * onPause then sets it back to true.
     */
    private boolean goBack = true;

    /*DIALOG FILTER*/
    private String date;
    /**
     * With date, these hold the last filter applied; an empty or null date means no filter, which
     * both the rescan and the dialog's Clear button rely on.
     */
    private String type;
    private boolean location;
    private boolean time;

    /**
     * Matched case-sensitively against the end of each name, so a file ending in .PKPASS is not
     * listed.
     */
    private static final String FILE_EXTENSION = ".pkpass";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Views first, then the adapter, then its click listener, which needs the adapter; the
        // scan starts last because its UI posts use the adapter and these views.
        initUI();
        setUI();
        setListeners();
        getAllPasses();
    }

    private void initUI() {
        recyclerView = (RecyclerView) findViewById(R.id.rlList);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        tvHintNoScan = (TextView) findViewById(R.id.tvHintNoScan);
    }

    private void setUI() {

        // Starts with an empty list; cards appear only when the scan hands over its list through
        // setFilter.
        passAdapter = new FilePassAdapter(new ArrayList<FilePassModel>(), true, getApplicationContext());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(passAdapter);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
    }

    private void setListeners() {

        passAdapter.setOnItemClickListener(new FilePassAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, FilePassAdapter.FilePassHolder holder) {
                // Opening the viewer must not trim the cache, so the next onPause skips trimming
                // once.
                goBack = false;
                Intent intent = new Intent(ScanActivity.this, ViewerActivity.class);
                // Positions count in the adapter's possibly filtered list, so the pass is read
                // through getItem; request code 1 routes the viewer's answer to onActivityResult.
                intent.putExtra("name", passAdapter.getItem(position).getFile().getName());
                intent.putExtra("save", passAdapter.getItem(position).isSaved());
                startActivityForResult(intent, 1);
            }

            @Override
            public void onItemLongClick(int position, FilePassAdapter.FilePassHolder holder) {
                // A long press only enters selection mode with the pressed row selected; once in
                // that mode, long presses do nothing.
                if (!passAdapter.getSelection()) {
                    passAdapter.setSelection(true);
                    passAdapter.setSelected(position, true);
                    passAdapter.notifyDataSetChanged();
                    // Comes after setSelection(true) because the toolbar update re-inflates the
                    // menu, which reads the selection flag.
                    setSelectionToolbar();
                }
            }

            @Override
            public void onCheckBoxClick(int position, FilePassAdapter.FilePassHolder holder) {
                // Outside selection mode a checkbox tap is ignored.
                if (passAdapter.getSelection()) {
                    onSelectedItemClick(position, holder);
                }
            }

            @Override
            public void onSelectedItemClick(int position, FilePassAdapter.FilePassHolder holder) {
                // Toggles the row; the title count is updated while the menu stays as it is.
                if (passAdapter.getSelected(position)) {
                    passAdapter.setSelected(position, false);
                } else {
                    passAdapter.setSelected(position, true);
                }
                passAdapter.notifyItemChanged(position);
                refreshToolbar();
            }
        });
    }

    private void getAllPasses() {

        // The scan reads the file system, so it runs off the UI thread, and views are only touched
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding passList's lock makes a second refresh wait, so two scans never clear
                // and fill the list at the same time.
                synchronized (passList) {
                    // Order matters: the cache listing must be ready before setSaved compares with
                    // it, and getAllFiles first clears and refills passList.
                    getCachedFiles();
                    getAllFiles();
                    setSaved();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cards are the rescanned passes, through the filter that is set.
                            passAdapter.setFilter(TextUtils.isEmpty(date) ? passList : filter(passList, date, type, location, time));
                            llLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();

    }

    private void setSaved() {
        // Every pass is compared with every cache entry by serial number, so n passes and m
        // entries cost n*m checks; each match sets the flag and posts a redraw of row i.
        for (int i = 0; i < passList.size(); i++) {
            for (FilePassModel passCached : passListCached) {
                if (passList.get(i).getSerialNumber().equals(passCached.getSerialNumber())) {
                    passList.get(i).setSaved(true);
                    final int finalI = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            passAdapter.notifyItemChanged(finalI);
                        }
                    });

                }
            }
        }

    }

    private void getCachedFiles() {
        processCachedFiles();
    }

    private void processCachedFiles() {

        // Entries without a serial number are skipped and never count as saved. Cleared first so
        // a refresh compares with the cache as it is now.
        passListCached.clear();
        File dir = getApplicationContext().getCacheDir();
        if (dir != null && dir.isDirectory()) {

            File[] arr = dir.listFiles();
            Log.i(TAG, "Saved passbooks: " + arr.length);
            for (File f : arr) {
                // Cache entries are turned into models straight from their File, without going
                // through PassbookHelper as files found in storage do.
                FilePassModel pass = new FilePassModel(f);
                if (pass.getSerialNumber() != null) {
                    passListCached.add(pass);
                }
            }
        }
    }

    private void getAllFiles() {
        // Cleared before the walk, so a pass whose file has left storage drops out of the list on
        // refresh.
        passList.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 the read permission is granted at runtime; when it is missing this
            // only asks for it, and the list stays empty until onRequestPermissionsResult rescans.
            permissionCheck();
        } else {
            processAllFiles();
        }
        // Runs after either branch: ends the pull-to-refresh spinner and shows the hint when
        // nothing was found, which includes the case where the permission was still missing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (passList.size() == 0) {
                    tvHintNoScan.setVisibility(View.VISIBLE);
                } else {
                    tvHintNoScan.setVisibility(View.GONE);
                }
            }
        });
    }

    private void processAllFiles() {

        // Starts at the root of external storage, so the whole shared storage tree is walked.
        File parentDir = new File(Environment.getExternalStorageDirectory().getPath());
        List<File> files = getListFiles(parentDir);
        setFilesToList(files);
    }

    //TODO: sterge duplicate din lista 
    private void clearFiles() {
        Set<FilePassModel> s = new HashSet<FilePassModel>();
        s.addAll(passList);
        passList.clear();
        passList.addAll(s);
    }

    private void permissionCheck() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_RESULT);
        } else {
            processAllFiles();
        }
    }

    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        // listFiles gives null for a path that is not a readable directory, so such a folder adds
        // nothing instead of stopping the walk.
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recurses into every subfolder at any depth and merges its matches into this
                    // list.
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(FILE_EXTENSION)) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    private void setFilesToList(List<File> files) {
        for (File file : files) {
            // Each found file goes through PassbookHelper.getUnzippedFile by absolute path; only
            // models with a serial number are kept, and later code relies on this when it calls
            // getSerialNumber().equals.
            FilePassModel pass = new FilePassModel(PassbookHelper.getUnzippedFile(file.getAbsolutePath(), getApplicationContext()));
            if (pass.getSerialNumber() != null) {
                passList.add(pass);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RESULT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The full scan again, now that the permission is held, so the result reaches
                    // the list and the hint.
                    getAllPasses();

                } else {
                    // Denied: nothing is scanned, and the dialog only explains how to grant the
                    // permission in system settings; OK just closes it.
                    new AlertDialog.Builder(this)
                            .setTitle("Action warning")
                            .setMessage("Disabling this permission will not allow you to browse the .pkpass file in local storage.\n" +
                                    "If you want to enable this permission go to Settings->Apps->PKpass and enable required permission")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .show();
                }
                return;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Trimming before the rescan deletes unsaved entries first, so the cache listing that
        // marks passes as saved holds only entries of passes that were saved.
        trimCache();
        getAllPasses();
    }

    @Override
    protected void onPause() {
        // Leaving the screen removes cache entries of unsaved passes; the single pause caused by
        // opening the viewer is skipped and the flag is set again.
        if (goBack) {
            trimCache();
        } else {
            goBack = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so this redraws saved flags set from the viewer's
        // answer.
        passAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public void trimCache() {
        try {
            File dir = getApplicationContext().getCacheDir();
            // With an empty list no entry can match an unsaved pass, so the cache is left alone;
            // any exception from the delete is only printed.
            if (dir != null && dir.isDirectory() && passList.size() > 0) {
                deleteDir(dir, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Deletes the children of unsaved passes (or every child when deleteAll is set), then the directory itself
    public boolean deleteDir(File dir, boolean deleteAll) {
        // At the top call with deleteAll false, a child is deleted only when a pass in passList
        // has that file name and is not saved, and the recursive call with true removes it with
        // all its contents. E.g. children A (unsaved pass), B (saved pass) and C (no pass): A
        // goes, B and C stay, and the final delete of the non-empty directory returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean shouldDelete = deleteAll;
                for (FilePassModel pass : passList) {
                    if (pass.getFile().getName().equals(aChildren) && !pass.isSaved()) {
                        shouldDelete = true;
                        break;
                    }
                }
                if (shouldDelete) {
                    boolean success = deleteDir(new File(dir, aChildren), true);
                    // The first child that fails stops the loop, leaving the children after it in
                    // place.
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // For a plain file this is the only step; File.delete fails on a directory that still has
        // children.
        return dir != null && dir.delete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        // Only RESULT_OK from the viewer counts; every pass with the returned
                        // serial is marked saved, and the redraw happens in onResume.
                        String serial_number = data.getStringExtra("serial_number");
                        for (FilePassModel pass : passList) {
                            // passList only holds passes whose serial number is not null, so
                            // equals is always called on a real string.
                            if (pass.getSerialNumber().equals(serial_number)) {
                                pass.setSaved(true);
                            }
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        handleBack();

    }

    /*OPTIONS MENU TOOLBAR*/

    private void setSelectionToolbar() {
        // Invalidating the menu makes onCreateOptionsMenu run again and pick the selection menu,
        // so the caller must set the selection flag first.
        getSupportActionBar().setTitle(passAdapter.getSelectedCount() + " selected");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorGrey)));
        supportInvalidateOptionsMenu();
    }

    private void setDefaultToolbar() {
        getSupportActionBar().setTitle("Scan");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        supportInvalidateOptionsMenu();
    }

    public void refreshToolbar() {
        // Only the title changes; the menu stays the same for as long as selection mode lasts.
        getSupportActionBar().setTitle(passAdapter.getSelectedCount() + " selected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (passAdapter.getSelection()) {
            getMenuInflater().inflate(R.menu.menu_selected, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_scan, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_filter:
                showFilterDialog();
                break;
            case R.id.action_select:
                passAdapter.setSelection(true);
                passAdapter.notifyDataSetChanged();
                setSelectionToolbar();
                break;
            case R.id.action_add:
                // Marks the selected passes, then leaves selection mode through handleBack, which
                // in that mode never closes the screen.
                saveSelected();
                handleBack();
                break;
            case R.id.action_remove:
                removeSelected();
                handleBack();
                break;
            case R.id.action_select_all:
                passAdapter.selectAll();
                passAdapter.notifyDataSetChanged();
                break;
            case R.id.action_deselect_all:
                passAdapter.clearSelected();
                passAdapter.notifyDataSetChanged();
                break;
        }
        // Every id, handled here or not, is also passed to the base class, which covers Home/Up.
        return super.onOptionsItemSelected(item);
    }

    private void saveSelected() {
        List<Integer> selected = passAdapter.getSelectedList();
        // Selected positions count in the adapter's list, so getItem maps them to the right pass
        // even when a filter hides others; the redraw comes from handleBack.
        for (int select : selected) {

            passAdapter.getItem(select).setSaved(true);
        }
    }

    private void removeSelected() {
        List<Integer> selected = passAdapter.getSelectedList();
        for (int select : selected) {
            passAdapter.getItem(select).setSaved(false);
        }
    }

    private void handleBack() {
        // The first back leaves selection mode and clears the marks, and only a back outside it
        // closes the screen; the flag is cleared before the toolbar reset so the normal menu is
        // inflated.
        if (passAdapter.getSelection()) {

            passAdapter.setSelection(false);
            passAdapter.clearSelected();
            passAdapter.notifyDataSetChanged();
            setDefaultToolbar();

        } else {
            super.onBackPressed();
        }
    }

    /*FILTER DIALOG*/

    private void showFilterDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_filter, null);


        final Spinner sDate = (Spinner) dialogView.findViewById(R.id.sDate);
        final Spinner sType = (Spinner) dialogView.findViewById(R.id.sType);
        final CheckBox cbLocation = (CheckBox) dialogView.findViewById(R.id.cbLocation);
        final CheckBox cbTime = (CheckBox) dialogView.findViewById(R.id.cbTime);
        // The controls open showing the filter last applied, or their first entries when none was.
        setFilterUI(sDate, sType, cbLocation, cbTime);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton("Filter", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Kept in fields so a later rescan reapplies the same filter; it is applied to the
                // full passList, not to the list shown now.
                date = sDate.getSelectedItem().toString();
                type = sType.getSelectedItem().toString();
                location = cbLocation.isChecked();
                time = cbTime.isChecked();

                List<FilePassModel> filteredList = filter(passList, date, type, location, time);
                passAdapter.setFilter(filteredList);

                dialog.dismiss();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton("Clear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows every pass again, and the empty date makes later rescans skip filtering as
                // well.
                passAdapter.setFilter(passList);
                date = "";
                type = "";
                location = false;
                time = false;

                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    private void setFilterUI(Spinner sDate, Spinner sType, CheckBox cbLocation, CheckBox cbTime) {
        sDate.setSelection(getIndex(sDate, date));
        sType.setSelection(getIndex(sType, type));
        cbLocation.setChecked(location);
        cbTime.setChecked(time);
    }

    private int getIndex(Spinner spinner, String myString) {
        // Returns the last position whose item equals the string, or 0 when none does, so a null
        // or empty saved value selects the first entry.
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    private List<FilePassModel> filter(List<FilePassModel> passes, String date, String type, boolean location, boolean time) {
        List<FilePassModel> filteredList = new ArrayList<>();
        // A new helper on each call; every pass's two reminder flags are overwritten from it
        // before the tests below.
        RealmHelper realmHelper = new RealmHelper(getApplicationContext());

        for (FilePassModel pass : passes) {
            // The reminder state is read as it is stored now, so what the viewer changed is seen.
            NotificationRealmObject realmObject = realmHelper.where(pass.getSerialNumber());
            pass.setNotificationTime(realmObject != null && realmObject.isTimeON());
            pass.setNotificationLocation(realmObject != null && realmObject.isLocationON());
            //DATE
            if (checkInterval(date, pass) || date.toLowerCase().equals("all")) {
                //TYPE
                if (pass.getType().toLowerCase().equals(type.replaceAll("\\s+", "").toLowerCase()) || type.toLowerCase().equals("all")) {
                    //LOCATION
                    if (pass.isNotificationLocation() == location) {
                        //TIME
                        if (pass.isNotificationTime() == time) {
                            // Kept only if all four tests pass: the date is in range or is "all";
                            // the type matches the chosen entry with spaces removed and case
                            // ignored (a pass of type boardingPass matches "Boarding Pass") or
                            // "all"; and both reminder flags equal the checkboxes exactly, so an
                            // unchecked box keeps only passes without that reminder.
                            filteredList.add(pass);
                        }
                    }
                }
            }
        }
        return filteredList;
    }

    /**
     * True when the pass's relevant date, read as epoch milliseconds, falls strictly after a
     * local-midnight cutoff: today, seven days back, or the same day a month back. Later dates
     * pass every range, and any other label, such as "all", gives false.
     */
    private boolean checkInterval(String date, FilePassModel pass) {
        boolean inInterval = false;

        switch (date.toLowerCase()) {

            case "today":
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Date today = calendar.getTime();


                Date passbookDate = new Date(pass.getRelevantDate());

                if (passbookDate.after(today)) {
                    inInterval = true;
                }
                break;

            case "last week":
                Calendar calLastWeek = Calendar.getInstance();
                // E.g. at 14:30 on day D the cutoff is 00:00 on day D-7, and a pass at exactly
                // that instant is left out because after is strict.
                calLastWeek.add(Calendar.DAY_OF_YEAR, -7);
                calLastWeek.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
                calLastWeek.set(Calendar.MINUTE, 0);
                calLastWeek.set(Calendar.SECOND, 0);
                calLastWeek.set(Calendar.MILLISECOND, 0);

                Date todayLastWeek = calLastWeek.getTime();

                Date passbookDateLastWeek = new Date(pass.getRelevantDate());

                if (passbookDateLastWeek.after(todayLastWeek)) {
                    inInterval = true;
                }
                break;
            case "last month":
                Calendar calLastMonth = Calendar.getInstance();
                // Calendar clamps the day, so from the 31st the cutoff lands on the last day of a
                // shorter previous month.
                calLastMonth.add(Calendar.MONTH, -1);
                calLastMonth.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
                calLastMonth.set(Calendar.MINUTE, 0);
                calLastMonth.set(Calendar.SECOND, 0);
                calLastMonth.set(Calendar.MILLISECOND, 0);

                Date todayLastMonth = calLastMonth.getTime();

                Date passbookDateLastMonth = new Date(pass.getRelevantDate());

                if (passbookDateLastMonth.after(todayLastMonth)) {
                    inInterval = true;
                }
                break;
        }
        return inInterval;

    }

}
