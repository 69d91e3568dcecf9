/*
 * Shows a pass that was unpacked into the app cache as a two-page pager, front and back, with a
 * flip transformer. A floating button expands into a toolbar with three toggles: saved, location
 * alert and time alert. onCreate finds the pass folder by name and builds the FilePassModel. setUI
 * then merges the stored Realm record's flags into that model and picks the icons. onClick flips a
 * flag in the model, its icon and the Realm record, and adds or removes a proximity alert or an
 * alarm. onPause collapses the toolbar, unregisters the proximity receiver and trims the cache
 * folder. Back returns the serial number when the pass is saved.
 */
package com.selreren.pkpass.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selreren.pkpass.R;
import com.selreren.pkpass.fragment.PassBack;
import com.selreren.pkpass.fragment.PassFront;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.model.NotificationRealmObject;
import com.selreren.pkpass.notification.NotificationEventReceiver;
import com.selreren.pkpass.notification.ProximityReceiver;
import com.selreren.pkpass.utils.helper.RealmHelper;
import com.selreren.pkpass.utils.view.FlipPageTransformer;
import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;

public class ViewerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Two pages: position 0 is the front of the pass and position 1 is the back.
     */
    private static final int NUM_PAGES = 2;

    private FloatingActionButton fabAction;
    private LinearLayout llToolbar;
    private FABToolbarLayout fabToolbar;
    private ImageView ivAddDelete, ivLocation, ivTime;


    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Stays null when no cache entry matched the "name" extra; setUI then shows a toast and
     * finishes.
     */
    private FilePassModel file;
    /**
     * Non-null only while a receiver is registered, so onPause can tell whether it must unregister
     * it.
     */
    private ProximityReceiver proximityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Request the action bar feature before the content is set
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // The bar is hidden right away, so the screen's own toolbar and buttons take its place.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_pkpass_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "name" is the cache folder of the pass (see getPassFromCache). "save" seeds the saved
        // flag before any stored record is read.
        String name = getIntent().getStringExtra("name");
        boolean saved = getIntent().getBooleanExtra("save", false);
        // This must run before setUI, because setUI reads file to decide the icons and whether the
        // activity stays open.
        getPassFromCache(name, saved);

        // The views are found first because setUI sets their images and visibility and
        // setListeners attaches handlers to them.
        initUI();
        setUI();
        setListeners();
    }

    private void initUI(){
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        fabAction = (FloatingActionButton) findViewById(R.id.fabAction);
        fabToolbar = (FABToolbarLayout) findViewById(R.id.fabToolbar);
        llToolbar = (LinearLayout) findViewById(R.id.llToolbar);
        ivAddDelete = (ImageView) findViewById(R.id.ivAddDelete);
        ivLocation = (ImageView) findViewById(R.id.ivLocation);
        ivTime = (ImageView) findViewById(R.id.ivTime);
    }

    private void setUI(){
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        viewPager.setPageTransformer(true, new FlipPageTransformer());
        viewPager.setAdapter(pagerAdapter);

        if(file != null) {
            RealmHelper realm = new RealmHelper(getApplicationContext());
            // The stored record keyed by serial number overrides both notification flags. The
            // saved flag can only go from false to true: with extra save=false and record
            // saved=true the pass shows as saved, but with extra true and record false it stays
            // saved.
            NotificationRealmObject realmObject = realm.where(file.getSerialNumber());
            if(realmObject != null) {
                file.setNotificationTime(realmObject.isTimeON());
                file.setNotificationLocation(realmObject.isLocationON());
                if (!file.isSaved()) {
                    file.setSaved(realmObject.isSaved());
                }
            }

            // The icon shows the action a tap will take: delete when the pass is saved, add when
            // it is not.
            if (file.isSaved()) {
                ivAddDelete.setImageResource(R.drawable.ic_delete_white_24dp);
            } else {
                ivAddDelete.setImageResource(R.drawable.ic_add_white_24dp);
            }

            // The location toggle exists only for passes with a location; hiding it here means
            // onClick and setProximityAlert never reach getLocations() when it is null.
            if (file.getLocations() != null) {
                if (file.isNotificationLocation()) {
                    ivLocation.setImageResource(R.drawable.ic_location_off_white_24dp);
                } else {
                    ivLocation.setImageResource(R.drawable.ic_location_on_white_24dp);
                }
            } else {
                ivLocation.setVisibility(View.GONE);
            }

            // Only eventTicket and boardingPass passes get a time toggle. When the type is null
            // neither branch runs and the button keeps its layout visibility.
            if(file.getType() != null) {
                if (file.getType().equals("eventTicket") || file.getType().equals("boardingPass")) {
                    if (file.isNotificationTime()) {
                        ivTime.setImageResource(R.drawable.ic_event_busy_white_24dp);
                    } else {
                        ivTime.setImageResource(R.drawable.ic_event_white_24dp);
                    }
                } else {
                    ivTime.setVisibility(View.GONE);
                }
            }

            // A positive difference means the relevant date has already passed. For example, a
            // date 1000 ms ago gives 1000 > 0, so the time toggle is hidden whatever the pass
            // type.
            if((Calendar.getInstance().getTimeInMillis() - file.getRelevantDate()) > 0){
                ivTime.setVisibility(View.GONE);
            }
        } else {
            // finish() does not stop onCreate, so setListeners still runs on the views found by
            // initUI.
            Toast.makeText(getApplicationContext(), "Something goes wrong in passbook processing, please, send your passbook file to developers. Thanks!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setListeners(){
        //When we click on the main button, we activate the toolbar
        fabAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabToolbar.show();
            }
        });

        //Setup listeners for ask options (add/delete, set location, set notification)
        ivAddDelete.setOnClickListener(this);
        ivLocation.setOnClickListener(this);
        ivTime.setOnClickListener(this);

        //Just to hide when we lose focus on the toolbar
        llToolbar.setFocusable(true);
        llToolbar.setFocusableInTouchMode(true);
        // Losing focus is the only path that collapses the toolbar besides a toggle tap, Back and
        // onPause; dispatchTouchEvent produces that focus loss for touches outside it.
        llToolbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) fabToolbar.hide();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (v instanceof LinearLayout) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                }
            }
        }

        return super.dispatchTouchEvent( event );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivAddDelete:
                if (file.isSaved()) {
                    ivAddDelete.setImageResource(R.drawable.ic_add_white_24dp);
                    hideAndMessage("Passbook file was removed");
                    file.setSaved(false);
                    RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                    NotificationRealmObject realmObject = realmHelper.where(file.getSerialNumber());
                    // The saved flag is written only into a record that already exists; without a
                    // record, the state lives only in the model and reaches the caller through
                    // onBackPressed.
                    if(realmObject != null) {
                        realmHelper.realm.beginTransaction();
                        realmObject.setSaved(false);
                        realmHelper.realm.commitTransaction();
                    }
                } else {
                    ivAddDelete.setImageResource(R.drawable.ic_delete_white_24dp);
                    hideAndMessage("Passbook file was added");
                    file.setSaved(true);
                    RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                    NotificationRealmObject realmObject = realmHelper.where(file.getSerialNumber());
                    if(realmObject != null) {
                        realmHelper.realm.beginTransaction();
                        realmObject.setSaved(true);
                        realmHelper.realm.commitTransaction();
                    }
                }
                break;
            case R.id.ivLocation:
                if (file.isNotificationLocation()) {
                    ivLocation.setImageResource(R.drawable.ic_location_on_white_24dp);
                    hideAndMessage("Passbook location notification was removed");
                    file.setNotificationLocation(false);
                    RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                    NotificationRealmObject realmObject = realmHelper.where(file.getSerialNumber());
                    // This assumes a record exists for this serial: the flag was either read from
                    // one in setUI or set by the enabling branch, which writes one.
                    realmHelper.realm.beginTransaction();
                    realmObject.setLocationON(false);
                    realmHelper.realm.commitTransaction();
                    // The alert is removed by the same PendingIntent setProximityAlert adds.
                    ((LocationManager) getSystemService(LOCATION_SERVICE)).removeProximityAlert(
                            ProximityReceiver.getLocationPendingIntent(getApplicationContext(), file.getSerialNumber()));
                } else {
                    ivLocation.setImageResource(R.drawable.ic_location_off_white_24dp);
                    hideAndMessage("Passbook location notification was enabled");
                    file.setNotificationLocation(true);

                    // The icon is compressed to PNG bytes for the record; PNG is lossless, so the
                    // quality value of 100 does not change the result.
                    Bitmap imageBitmap = file.getIcon();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] image = bos.toByteArray();

                    RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                    // A full record is built from the model, so enabling one alert also stores the
                    // current saved flag, the time flag and the pass details under the same serial
                    // number.
                    NotificationRealmObject realmObject = new NotificationRealmObject();
                    realmObject.setSerialNumber(file.getSerialNumber());
                    realmObject.setSaved(file.isSaved());
                    realmObject.setImage(image);
                    realmObject.setName(file.getFile().getName());
                    realmObject.setType(file.getType());
                    realmObject.setTimeON(file.isNotificationTime());
                    realmObject.setTime(file.getRelevantDate());
                    realmObject.setOrganizationName(file.getOrganizationName());
                    // Coordinates are stored only when the pass has a location; otherwise the
                    // location flag is forced off.
                    if(file.getLocations() != null) {
                        realmObject.setLocationON(file.isNotificationLocation());
                        realmObject.setLatitude(file.getLocations().getLatitude());
                        realmObject.setLongitude(file.getLocations().getLongitude());
                    } else {
                        realmObject.setLocationON(false);
                    }
                    realmHelper.copyOrUpdate(realmObject);

                    // The record is written before the alert is added, so the record says the
                    // alert is on even if permissions are missing and no alert is added.
                    setProximityAlert();
                }
                break;
            case R.id.ivTime:
                if (file.isNotificationTime()) {
                    ivTime.setImageResource(R.drawable.ic_event_white_24dp);
                    hideAndMessage("Passbook time notification was removed");
                    file.setNotificationTime(false);
                    RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                    NotificationRealmObject realmObject = realmHelper.where(file.getSerialNumber());
                    realmHelper.realm.beginTransaction();
                    // Like the location branch, this relies on a record already existing for this
                    // serial.
                    realmObject.setTimeON(false);
                    realmHelper.realm.commitTransaction();
                    // The alarm is found by serial number, the same key setupAlarm below uses.
                    NotificationEventReceiver.deleteAlarm(getApplicationContext(), file.getSerialNumber());
                } else {
                    ivTime.setImageResource(R.drawable.ic_event_busy_white_24dp);
                    hideAndMessage("Passbook time notification was enabled");
                    file.setNotificationTime(true);

                    // Same record-building steps as the location branch, so whichever toggle is
                    // enabled first writes the full record.
                    Bitmap imageBitmap = file.getIcon();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] image = bos.toByteArray();

                    RealmHelper realmHelper = new RealmHelper(getApplicationContext());
                    NotificationRealmObject realmObject = new NotificationRealmObject();
                    realmObject.setSerialNumber(file.getSerialNumber());
                    realmObject.setSaved(file.isSaved());
                    realmObject.setImage(image);
                    realmObject.setName(file.getFile().getName());
                    realmObject.setType(file.getType());
                    realmObject.setTimeON(file.isNotificationTime());
                    realmObject.setTime(file.getRelevantDate());
                    realmObject.setOrganizationName(file.getOrganizationName());
                    if(file.getLocations() != null) {
                        realmObject.setLocationON(file.isNotificationLocation());
                        realmObject.setLatitude(file.getLocations().getLatitude());
                        realmObject.setLongitude(file.getLocations().getLongitude());
                    } else {
                        realmObject.setLocationON(false);
                    }
                    realmHelper.copyOrUpdate(realmObject);

                    // Schedules the time alarm for this serial; deleteAlarm above cancels it by
                    // the same serial.
                    NotificationEventReceiver.setupAlarm(getApplicationContext(), file.getSerialNumber(), "tomorrow");
                }
                break;
        }
    }

    private void setProximityAlert() {
        // The receiver registered here, once, is unregistered in onPause, so it listens only until
        // the screen is paused.
        if (proximityReceiver == null) {
            proximityReceiver = new ProximityReceiver();
            registerReceiver(proximityReceiver, new IntentFilter(ProximityReceiver.ACTION_FILTER));
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Both fine and coarse location permissions must already be granted; this method does not
        // request them, and without them it only logs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The 5 m radius means the alert fires only very close to the pass's coordinates, and
            // -1 means the alert never expires.
            locationManager.addProximityAlert(
                    file.getLocations().getLatitude(), // the latitude of the central point of the alert region
                    file.getLocations().getLongitude(), // the longitude of the central point of the alert region
                    5.0f, // the radius of the central point of the alert region, in meters
                    -1, // time for this proximity alert, in milliseconds, or -1 to indicate no expiration
                    ProximityReceiver.getLocationPendingIntent(getApplicationContext(), file.getSerialNumber()) // will be used to generate an Intent to fire when entry to or exit from the alert region is detected
            );

        } else {
            Log.e("LOG", "NO permissions");
        }
    }

    /**
     * Every toggle ends here, so each change both confirms itself with a toast and collapses the
     * toolbar.
     */
    private void hideAndMessage(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        fabToolbar.hide();
    }

    /**
     * Takes the cache entry with the given name. If nothing matches, file stays null.
     */
    private void getPassFromCache(String name, boolean saved){
        // Only the top-level entries of the cache directory are scanned, and the first exact name
        // match wins. The intent's saved flag is applied before setUI merges in the stored one.
        File dir = getCacheDir();
        if (dir!= null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File file1 : children) {
                if (name.equals(file1.getName())) {
                    file = new FilePassModel(file1);
                    file.setSaved(saved);
                    return;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fabToolbar.isToolbar()) fabToolbar.hide();
        if (proximityReceiver != null) {
            unregisterReceiver(proximityReceiver);
            proximityReceiver = null;
        }
        trimCache();
    }

    /**
     * Deletes the cache directory named like the pass file. Any exception is printed
     * and ignored, so pausing continues.
     */
    private void trimCache() {
        try {
            File dir = getApplicationContext().getCacheDir();
            String[] children = dir.list();
            // Only the cache entry whose name equals the pass file's name is touched; other cache
            // entries are left alone.
            for (String aChildren : children) if (file.getFile().getName().equals(aChildren)) {
                File cache = new File(dir, aChildren);
                if (cache.isDirectory()) if (file != null) deleteDir(cache);
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Deletes the folder depth first, removing children before their parent. When the pass is
     * saved, the loop stops at the first child, so dir.delete() meets a non-empty folder, fails
     * and returns false, and the files are kept. A plain file skips the loop and is deleted
     * directly.
     */
    public boolean deleteDir(File dir) {
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                if(file.isSaved()) break;
                boolean success = deleteDir(new File(dir, aChildren));
                // The first failure stops the walk, which can leave some entries deleted and the
                // rest kept.
                if (!success) return false;
            }
        }
        return dir!= null && dir.delete();
    }

    @Override
    public void onBackPressed() {
        if (fabToolbar.isToolbar()) fabToolbar.hide();
        else {
            if (file.isSaved()) {
                Intent intent = new Intent();
                intent.putExtra("serial_number", file.getSerialNumber());
                setResult(RESULT_OK, intent);
            }
            super.onBackPressed();
        }
    }

    /**
     * Maps pager positions to new fragments: 0 is PassFront and 1 is PassBack. The default branch
     * is never reached, because getCount caps positions at NUM_PAGES.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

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
