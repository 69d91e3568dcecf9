/*
 * Shows one pass on two swipeable pages, front and back, and lets the user toggle whether it is
 * saved. onCreate fills the static pass field from one of three sources, tried in order: a named
 * cache entry, a parcelable pass with optional image byte arrays, or the intent's data URI, which
 * is copied to a temporary zip, unzipped through PassbookHelper and then deleted. setUI then
 * builds the pager and closes the screen when no pass was produced. On pause the cache directory
 * named after the pass file is removed unless the pass is saved, and back returns the serial
 * number of a saved pass.
 */
package com.selreren.pkpass.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.selreren.pkpass.R;
import com.selreren.pkpass.fragment.PassBack;
import com.selreren.pkpass.fragment.PassFront;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.utils.helper.PassbookHelper;
import com.selreren.pkpass.utils.view.FlipPageTransformer;
import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ViewerScreenActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * The number of pages (front and back of the pass).
     */
    private static final int NUM_PAGES = 2;

    /**
     * The pager widget, which handles animation and allows swiping horizontally between
     * the front and back of the pass.
     */
    private ViewPager viewPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter pagerAdapter;

    /**
     * Pass model.
     */
    public static FilePassModel pass;

    /**
     * Toolbar controls: the FAB expands fabToolbar, whose icons are routed to this activity's
     * onClick.
     */
    private FloatingActionButton fabAction;
    private FABToolbarLayout fabToolbar;
    private ImageView ivAddDelete;
    private ImageView ivLocation;
    private ImageView ivTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_pkpass_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views are looked up first because the parcelable branch below hides fabToolbar.
        initUI();
        pass = getIntent().getParcelableExtra("pass");
        String name = getIntent().getStringExtra("name");
        boolean save = getIntent().getBooleanExtra("save", false);
        // A name extra takes precedence: a cache match replaces pass, and with no match pass keeps
        // whatever the parcelable extra held, so the toast appears only when both give nothing.
        if (name != null) {
            getPassFromCache(name, save);
            if (pass == null) {
                Toast.makeText(getApplicationContext(), "File could not be opened", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (pass != null) {
            // A pass handed over as a parcel gets no save controls, so the toolbar is hidden.
            fabToolbar.setVisibility(View.GONE);
            // Images travel as separate encoded byte arrays and are decoded here; each absent key
            // leaves that image unset on the model.
            if (getIntent().getByteArrayExtra("background") != null) {
                Bitmap background = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("background"), 0, getIntent().getByteArrayExtra("background").length);
                pass.setBackground(background);
            }
            if (getIntent().getByteArrayExtra("logo") != null) {
                Bitmap logo = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("logo"), 0, getIntent().getByteArrayExtra("logo").length);
                pass.setLogo(logo);
            }
            if (getIntent().getByteArrayExtra("icon") != null) {
                Bitmap icon = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("icon"), 0, getIntent().getByteArrayExtra("icon").length);
                pass.setIcon(icon);
            }
            if (getIntent().getByteArrayExtra("thumbnail") != null) {
                Bitmap thumbnail = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("thumbnail"), 0, getIntent().getByteArrayExtra("thumbnail").length);
                pass.setThumbnail(thumbnail);
            }
        } else {
            try {
                // This File is built from the URI path only to derive a name for the temporary
                // copy.
                File fileContent = new File(getIntent().getData().getPath());
                InputStream input = getContentResolver().openInputStream(getIntent().getData());
                // For example a path ending in "a.pkpass" gives cacheDir + "/passbook" +
                // "a.pkpass" + that File's hashCode + ".zip".
                String cachePath = getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "passbook" + fileContent.getName() + fileContent.hashCode() + ".zip";
                File tempFile = new File(cachePath);
                createFileFromInputStream(input, tempFile);
                Log.i(TAG, "Opened pass path: " + tempFile.getAbsolutePath());
                pass = new FilePassModel(PassbookHelper.getUnzippedFile(tempFile.getAbsolutePath(), getApplicationContext()));
                // Only the zip copy is deleted; the unzipped result stays until trimCache runs.
                tempFile.delete();
            } catch (Exception ex) {
                // Any failure here leaves pass null, and setUI then shows the error toast and
                // finishes.
                ex.printStackTrace();
            }
        }

        setUI();
        setListeners();
    }

    /**
     * Takes the cache entry with the given name. pass is left untouched when nothing matches.
     */
    private void getPassFromCache(String name, boolean save) {
        // Matching is by exact file name and the first match wins; the save flag from the intent
        // is copied onto the model.
        final File dir = getCacheDir();
        if (dir != null && dir.isDirectory()) {
            final File[] children = dir.listFiles();
            for (final File child : children) {
                if (name.equals(child.getName())) {
                    pass = new FilePassModel(child);
                    pass.setSaved(save);
                    return;
                }
            }
        }
    }

    /**
     * Copies the stream into newFile in 4 KB chunks; both streams are closed even when a read or
     * write throws, the output first, and IOExceptions reach onCreate's catch.
     */
    private void createFileFromInputStream(InputStream inputStream, File newFile) throws IOException {

        try {
            OutputStream outputStream = new FileOutputStream(newFile);
            try {
                byte[] buffer = new byte[4 * 1024];
                int read;

                // read returns -1 at end of stream, and only the bytes actually read are written,
                // so a short last chunk is not padded.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }

    }

    /**
     * Must run before any other method touches these views.
     */
    private void initUI() {
        viewPager = findViewById(R.id.viewPager);
        fabAction = findViewById(R.id.fabAction);
        fabToolbar = findViewById(R.id.fabToolbar);
        ivAddDelete = findViewById(R.id.ivAddDelete);
        ivLocation = findViewById(R.id.ivLocation);
        ivTime = findViewById(R.id.ivTime);
    }

    /**
     * The add/delete icon shows the action a tap will perform: delete when the pass is saved, add
     * otherwise.
     */
    private void setUI() {
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // Set the page transformer to emulate flip animation
        viewPager.setPageTransformer(true, new FlipPageTransformer());
        viewPager.setAdapter(pagerAdapter);

        if (pass != null) {
            if (pass.isSaved()) {
                ivAddDelete.setImageResource(R.drawable.ic_delete_white_24dp);
            } else {
                ivAddDelete.setImageResource(R.drawable.ic_add_white_24dp);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Something goes wrong in passbook processing, please, send your passbook file to developers", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Location and time icons are hidden and their click cases do nothing.
        ivLocation.setVisibility(View.GONE);
        ivTime.setVisibility(View.GONE);
    }

    /**
     * The FAB only expands the toolbar; the toolbar icons share this activity's onClick.
     */
    private void setListeners() {
        fabAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabToolbar.show();
            }
        });

        ivAddDelete.setOnClickListener(this);
        ivLocation.setOnClickListener(this);
        ivTime.setOnClickListener(this);
    }

    /**
     * Toggles the in-memory saved flag and swaps the icon to the opposite action, then toasts and
     * collapses the toolbar; the flag reaches the caller only through onBackPressed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivAddDelete:
                if (pass.isSaved()) {
                    ivAddDelete.setImageResource(R.drawable.ic_add_white_24dp);
                    hideAndMessage("Passbook pass was removed");
                    pass.setSaved(false);
                } else {
                    ivAddDelete.setImageResource(R.drawable.ic_delete_white_24dp);
                    hideAndMessage("Passbook pass was added");
                    pass.setSaved(true);
                }
                break;
            case R.id.ivLocation:
                break;
            case R.id.ivTime:
                break;
        }
    }

    private void hideAndMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        fabToolbar.hide();
    }

    /**
     * Collapses an open toolbar before the screen loses focus, then trims the cache.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (fabToolbar.isToolbar()) {
            fabToolbar.hide();
        }
        trimCache();
    }

    /**
     * Deletes the cache directory named like the pass file. Any exception, for
     * example from a null pass, is only printed.
     */
    private void trimCache() {
        try {
            File dir = getApplicationContext().getCacheDir();
            String[] children = dir.list();
            for (String child : children) {
                // Only the cache entry whose name equals the pass file's name is a candidate for
                // deletion.
                if (pass.getFile().getName().equals(child)) {
                    File cache = new File(dir, child);
                    if (cache.isDirectory()) {
                        if (pass != null) {
                            deleteDir(cache);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes recursively, depth first, and returns false at the first child that fails. For a
     * saved pass the loop breaks before deleting any child, so dir.delete() is called on a
     * non-empty directory, which java.io.File refuses, and the directory is kept. A plain file
     * skips the loop and is deleted directly.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                if (!pass.isSaved()) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                } else {
                    break;
                }
            }
        }

        return dir != null && dir.delete();
    }

    /**
     * The first back press only collapses an open toolbar; the next leaves, setting RESULT_OK with
     * the serial number only for a saved pass and otherwise leaving the result unchanged.
     */
    @Override
    public void onBackPressed() {
        if (fabToolbar.isToolbar()) {
            fabToolbar.hide();
        } else {
            if (pass.isSaved()) {
                Intent data = new Intent();
                data.putExtra("serial_number", pass.getSerialNumber());
                setResult(Activity.RESULT_OK, data);
            }
            super.onBackPressed();
        }
    }

    /**
     * A pager adapter that shows the front and back of the pass.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the front and 1 the back; getCount never asks for more, and the default
         * returns a front page.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new PassFront();
                    break;
                case 1:
                    fragment = new PassBack();
                    break;
                default:
                    fragment = new PassFront();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
