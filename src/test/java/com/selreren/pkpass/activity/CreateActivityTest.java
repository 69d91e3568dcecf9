/*
 * Robolectric tests drive the creator the way a user would, through menu and view clicks, typed
 * text and faked picker results, and then read back what it produced: views, started intents and
 * the files written under the cache directory. Each test starts from form or a built activity. It
 * fills the form with pick, type, chooseColour and backRow, then presses Preview or Done.
 * savedFolder finds the single written folder, and manifest, height and the JSON reader check its
 * contents. The helpers are static and keep no state, and form, pick, type, savedFolder and bitmap
 * are package-visible so the scan test of the creator can reuse them.
 */
package com.selreren.pkpass.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.selreren.pkpass.Passes;
import com.selreren.pkpass.R;
import com.selreren.pkpass.model.FilePassModel;
import com.selreren.pkpass.utils.helper.DirectoryHelper;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pass creator: the style choice, the form's images, colours and back rows, its checks, the
 * preview, and Done, which writes a signed pass folder that the list shows and the viewer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateActivityTest {

    @Test
    public void nextSwapsInTheChosenStylesFormAndMenu() {
        // Pressing Next before any style is chosen only shows a toast, and the style radio group
        // stays on screen.
        CreateActivity first = Robolectric.buildActivity(CreateActivity.class).setup().get();
        assertNotNull(menu(first).findItem(R.id.action_next));
        shadowOf(first).clickMenuItem(R.id.action_next);
        assertEquals("Please, choose one of passbook types listed", ShadowToast.getTextOfLatestToast());
        assertNotNull(first.findViewById(R.id.rgType));

        // Parallel arrays with one entry per style. The name field's hint differs by style, only
        // the boarding, event and store forms have a date title, and only the event form has a
        // thumbnail. Every form's menu is replaced by exactly Preview and Done.
        int[] radios = {R.id.rbBoarding, R.id.rbEvent, R.id.rbCoupon, R.id.rbStore, R.id.rbGeneric};
        String[] nameHints = {"From label", "Event label", "Offer label", "Name label", "Name label"};
        boolean[] hasDate = {true, true, false, true, false};
        for (int i = 0; i < radios.length; i++) {
            CreateActivity a = form(radios[i]);
            assertNull(a.findViewById(R.id.rgType));
            assertEquals(nameHints[i], ((TextInputLayout) a.findViewById(R.id.tilNameTitle)).getHint().toString());
            assertEquals(hasDate[i], a.findViewById(R.id.etDateTitle) != null);
            assertEquals(radios[i] == R.id.rbEvent, a.findViewById(R.id.ivThumbnail) != null);
            RoboMenu menu = menu(a);
            assertEquals(2, menu.size());
            assertNotNull(menu.findItem(R.id.action_preview));
            assertNotNull(menu.findItem(R.id.action_done));
        }
    }

    @Test
    public void imagesColoursAndBackRowsAreSetInTheForm() throws Exception {
        CreateActivity a = form(R.id.rbEvent);
        pick(a, R.id.ivLogo, 120, 60);
        pick(a, R.id.ivIcon, 40, 20);
        pick(a, R.id.ivThumbnail, 50, 100);
        // Picked sizes and the sizes shown. The logo keeps its 2:1 shape at height 90 (120x60
        // becomes 180x90). The icon becomes an 87x87 square even from 40x20. The thumbnail keeps
        // its 1:2 shape at height 270 (50x100 becomes 135x270).
        assertSize(a, R.id.ivLogo, 180, 90);
        assertSize(a, R.id.ivIcon, 87, 87);
        assertSize(a, R.id.ivThumbnail, 135, 270);

        int[] buttons = {R.id.bCircleColor, R.id.bPrimaryText, R.id.bSecondaryText};
        int[] chosen = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // chooseColour returns what the picker holds after setColor, so later checks compare
            // against that kept value rather than the colour asked for.
            chosen[i] = chooseColour(a, buttons[i], chosen[i]);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(chosen[i], buttonColour(a, buttons[i]));
            // The picker reopens at the colour kept for that button; Cancel keeps it.
            a.findViewById(buttons[i]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(chosen[i], ((ColorPicker) dialog.findViewById(R.id.picker)).getColor());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling the main looper lets work posted by the dialog finish before the button's
            // colour is read again.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(chosen[i], buttonColour(a, buttons[i]));
        }

        LinearLayout ll = a.findViewById(R.id.llLayout);
        // ibAdd inserts each new row so that two children still follow it, the last being ibAdd
        // itself. With count children before the tap, the row lands at index count - 2 of the
        // count + 1 children, the same place backRow reaches with getChildCount() - 3.
        int count = ll.getChildCount();
        a.findViewById(R.id.ibAdd).performClick();
        assertEquals(count + 1, ll.getChildCount());
        LinearLayout row = (LinearLayout) ll.getChildAt(count - 2);
        assertNotNull(row.findViewById(R.id.etBackLabel));
        assertTrue(ll.getChildAt(ll.getChildCount() - 1) == a.findViewById(R.id.ibAdd));
        // The row's delete icon removes the whole row, so the child count returns to its old
        // value.
        row.findViewById(R.id.ivDelete).performClick();
        assertEquals(count, ll.getChildCount());
        assertEquals(-1, ll.indexOfChild(row));
    }

    @Test
    public void emptyLogoTextOrBarcodeIsFlaggedUntilFilled() {
        CreateActivity a = form(R.id.rbCoupon);
        // Done on an empty coupon form flags both required fields, shows a toast and leaves the
        // activity open.
        shadowOf(a).clickMenuItem(R.id.action_done);
        TextInputLayout logo = a.findViewById(R.id.tilLogoText), barcode = a.findViewById(R.id.tilBarcode);
        assertEquals("Cannot be empty", logo.getError().toString());
        assertEquals("Cannot be empty or scan barcode", barcode.getError().toString());
        assertEquals("Check all fields to be filled", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Typing into one field clears only that field's error. Preview is still refused while the
        // barcode is empty, so no viewer is started.
        type(a, R.id.etLogoText, "Shop");
        assertNull(logo.getError());
        assertNotNull(barcode.getError());
        shadowOf(a).clickMenuItem(R.id.action_preview);
        assertNull(shadowOf(a).getNextStartedActivity());
        type(a, R.id.etBarcode, "123");
        assertNull(barcode.getError());
    }

    @Test
    public void previewShowsTheEventTicketAndDoneWritesItsThumbnails() throws Exception {
        CreateActivity a = form(R.id.rbEvent);
        // Images and texts for an event ticket. The 120x60 logo is shown 90 high and the 60x90
        // thumbnail 270 high, as the viewer checks below.
        pick(a, R.id.ivLogo, 120, 60);
        pick(a, R.id.ivIcon, 30, 30);
        pick(a, R.id.ivThumbnail, 60, 90);
        type(a, R.id.etLogoText, "Gala");
        type(a, R.id.etName, "Opera night");
        type(a, R.id.etBarcode, "TICKET-7");

        shadowOf(a).clickMenuItem(R.id.action_preview);
        // Preview hands the pass to ViewerScreenActivity as a parcelable extra and the icon as a
        // byte array. The pass's serial number begins with the logo text.
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerScreenActivity.class.getName(), preview.getComponent().getClassName());
        FilePassModel pass = preview.getParcelableExtra("pass");
        assertEquals("eventTicket", pass.getType());
        assertTrue(pass.getSerialNumber().startsWith("Gala"));
        assertNotNull(preview.getByteArrayExtra("icon"));

        // The preview intent is replayed into a real viewer to check that it renders the form's
        // texts and the scaled logo and thumbnail heights.
        ViewerScreenActivity viewer = Robolectric.buildActivity(ViewerScreenActivity.class, preview).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(viewer.isFinishing());
        assertEquals("Gala", text(viewer, R.id.tvLogoText));
        assertEquals("Opera night", text(viewer, R.id.tvNameValue));
        assertEquals(90, bitmap(viewer, R.id.ivLogo).getHeight());
        assertEquals(270, bitmap(viewer, R.id.ivThumbnail).getHeight());

        // An edit after the preview is saved.
        type(a, R.id.etName, "Opera gala");
        shadowOf(a).clickMenuItem(R.id.action_done);
        // Thumbnails are written at three scales from the 270-high shown image: 270, 180 and 90
        // pixels, each step one third of the @3x height.
        File dir = savedFolder(a);
        assertEquals(270, height(new File(dir, "thumbnail@3x.png")));
        assertEquals(180, height(new File(dir, "thumbnail@2x.png")));
        assertEquals(90, height(new File(dir, "thumbnail.png")));
        // Ten manifest entries: pass.json plus three scales each of the icon, logo and thumbnail.
        // manifest also checks every listed file's SHA-1.
        assertEquals(10, manifest(dir).length());
        JSONObject json = new JSONObject(DirectoryHelper.readAllText(new File(dir, "pass.json")));
        assertEquals("Opera gala", json.getJSONObject("eventTicket").getJSONArray("primaryFields").getJSONObject(0).getString("value"));
        // No colour was chosen, so the background is the white default, written in rgb() form. A
        // typed barcode is stored with the PKBarcodeFormatQR format.
        assertEquals("rgb(255, 255, 255)", json.getString("backgroundColor"));
        assertEquals("TICKET-7", json.getJSONObject("barcode").getString("message"));
        assertEquals("PKBarcodeFormatQR", json.getJSONObject("barcode").getString("format"));
    }

    @Test
    public void doneSavesASignedBoardingPassThatTheListShowsAndTheViewerOpens() throws Exception {
        // The creator is reached from the list's menu. The list is paused and stopped so that it
        // can be restarted after Done and show the new pass.
        ActivityController<ListActivity> list = Robolectric.buildActivity(ListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.action_create);
        Intent create = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        CreateActivity a = Robolectric.buildActivity(CreateActivity.class, create).setup().get();
        a.findViewById(R.id.rbBoarding).performClick();
        shadowOf(a).clickMenuItem(R.id.action_next);

        // A 200x100 logo and a 60x40 icon. Their saved heights below are 90, 60 and 30 for the
        // logo and 87, 58 and 29 for the icon: scales 3, 2 and 1 of 30 and 29.
        pick(a, R.id.ivLogo, 200, 100);
        pick(a, R.id.ivIcon, 60, 40);
        int background = chooseColour(a, R.id.bCircleColor, Color.rgb(200, 30, 40));
        // Parallel arrays of boarding pass fields and their values. The fixed back pair
        // etBack1Label and etBack1Value is filled along with the front fields.
        int[] ids = {R.id.etLogoText, R.id.etDateTitle, R.id.etDate, R.id.etNameTitle, R.id.etName,
                R.id.etNameSecondaryTitle, R.id.etSecondaryName, R.id.etNameTitleSecondary, R.id.etNameSecondary,
                R.id.etTimeTitle, R.id.etTime, R.id.etHallTitle, R.id.etHall, R.id.etRowTitle, R.id.etRow,
                R.id.etSeatTitle, R.id.etSeat, R.id.etBarcode, R.id.etBack1Label, R.id.etBack1Value};
        String[] values = {"Air Ro", "GATE", "B12", "FROM", "Bucharest", "TO", "Vienna", "PASSENGER", "Ana Pop",
                "BOARDING", "07:40", "FLIGHT", "RO301", "CLASS", "Economy", "DATE", "May 2", "RO301-ANA",
                "AB123", "Cluj"};
        for (int i = 0; i < ids.length; i++) {
            type(a, ids[i], values[i]);
        }
        backRow(a, "Meal", "Vegetarian");

        shadowOf(a).clickMenuItem(R.id.action_done);
        // Unlike the refused Done in the coupon test, a complete form finishes the activity.
        assertTrue(a.isFinishing());
        File dir = savedFolder(a);
        String[] sizes = {"icon@3x.png", "87", "icon@2x.png", "58", "icon.png", "29",
                "logo@3x.png", "90", "logo@2x.png", "60", "logo.png", "30"};
        for (int i = 0; i < sizes.length; i += 2) {
            assertEquals(sizes[i], Integer.parseInt(sizes[i + 1]), height(new File(dir, sizes[i])));
        }
        // No thumbnail was picked, so no thumbnail file is written.
        assertFalse(new File(dir, "thumbnail.png").exists());

        JSONObject json = new JSONObject(DirectoryHelper.readAllText(new File(dir, "pass.json")));
        assertEquals("rgb(200, 30, 40)", json.getString("backgroundColor"));
        assertEquals("rgb(255, 255, 255)", json.getString("labelColor"));
        // Four back fields, with the added Meal row last at index 3.
        JSONArray back = json.getJSONObject("boardingPass").getJSONArray("backFields");
        assertEquals(4, back.length());
        assertEquals("Meal", back.getJSONObject(3).getString("label"));
        assertEquals("Vegetarian", back.getJSONObject(3).getString("value"));

        // Seven manifest entries: pass.json plus three scales each of the icon and the logo.
        assertEquals(7, manifest(dir).length());
        byte[] manifestBytes = Files.readAllBytes(new File(dir, "manifest.json").toPath());
        byte[] signature = Files.readAllBytes(new File(dir, "signature").toPath());
        // The signature is detached and carries no content of its own. It is checked by pairing it
        // with the manifest bytes and verifying the first signer against the certificate in the
        // app's asset keystore.
        assertNull(new CMSSignedData(signature).getSignedContent());
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(manifestBytes), signature);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(assetCertificate())));

        // Restarting the list rereads the cache directory, which now holds only the new folder.
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.get().findViewById(R.id.rlList);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(viewer.isFinishing());
        // The typed values as the saved-pass viewer shows them. The date value B12 appears in
        // tvDateValue, and the back pair AB123 and Cluj appears as tvEventValue and
        // tvDescriptionValue.
        String[] shown = {"Air Ro", "Bucharest", "Vienna", "Ana Pop", "07:40", "RO301", "Economy", "May 2", "B12"};
        int[] views = {R.id.tvLogoText, R.id.tvNameValue, R.id.tvNameSecondaryValue, R.id.tvNameValueSecondary,
                R.id.tvTimeValue, R.id.tvHallValue, R.id.tvRowValue, R.id.tvSeatValue, R.id.tvDateValue};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], text(viewer, views[i]));
        }
        assertEquals("AB123", text(viewer, R.id.tvEventValue));
        assertEquals("Cluj", text(viewer, R.id.tvDescriptionValue));
        // Reading the folder back with FilePassModel yields the colour the picker kept.
        assertEquals(background, new FilePassModel(dir).getBackgroundColor());
        assertEquals(90, bitmap(viewer, R.id.ivLogo).getHeight());
    }

    @Test
    public void backRowsKeepTheirPlaceWhenAnEarlierRowIsDeleted() throws Exception {
        // A generic pass with only the required logo text and barcode filled in.
        CreateActivity a = form(R.id.rbGeneric);
        type(a, R.id.etLogoText, "Club");
        type(a, R.id.etBarcode, "M-1");
        LinearLayout ll = a.findViewById(R.id.llLayout);
        String[] labels = {"One", "Two", "Three"};
        LinearLayout[] rows = new LinearLayout[3];
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.ibAdd).performClick();
            // getChildCount() - 3 reaches the row just inserted, because two children follow each
            // new row.
            rows[i] = (LinearLayout) ll.getChildAt(ll.getChildCount() - 3);
            ((EditText) rows[i].findViewById(R.id.etBackLabel)).setText(labels[i]);
        }
        // Deleting the first row must not shift the later rows' texts into its place.
        rows[0].findViewById(R.id.ivDelete).performClick();
        shadowOf(a).clickMenuItem(R.id.action_done);

        // Without an icon or logo the manifest lists pass.json alone.
        assertEquals(1, manifest(savedFolder(a)).length());
        JSONObject json = new JSONObject(DirectoryHelper.readAllText(new File(savedFolder(a), "pass.json")));
        // The two remaining rows keep their order, and the fixed terms field follows them.
        JSONArray back = json.getJSONObject("generic").getJSONArray("backFields");
        assertEquals(3, back.length());
        assertEquals("Two", back.getJSONObject(0).getString("label"));
        assertEquals("Three", back.getJSONObject(1).getString("label"));
        assertEquals("terms", back.getJSONObject(2).getString("key"));
    }

    @Test
    public void aSavedStoreCardReadsBackWithAllThatWasTyped() throws Exception {
        // Store card fields map onto shared model slots. The balance reads back as the date, the
        // level as the time and the since value as the hall. The added back row reads back as the
        // back event.
        CreateActivity a = form(R.id.rbStore);
        int[] ids = {R.id.etLogoText, R.id.etDateTitle, R.id.etDate, R.id.etNameTitle, R.id.etName,
                R.id.etTimeTitle, R.id.etTime, R.id.etHallTitle, R.id.etHall, R.id.etBarcode};
        String[] values = {"Shop", "BALANCE", "12.5", "NAME", "Ana Pop", "LEVEL", "Gold", "SINCE", "2019", "CARD-1"};
        for (int i = 0; i < ids.length; i++) {
            type(a, ids[i], values[i]);
        }
        backRow(a, "Points", "120");
        shadowOf(a).clickMenuItem(R.id.action_done);

        FilePassModel pass = new FilePassModel(savedFolder(a));
        assertEquals("12.5", pass.getDate());
        assertEquals("Ana Pop", pass.getName());
        assertEquals("Gold", pass.getTime());
        assertEquals("2019", pass.getHall());
        assertEquals("Points", pass.getBackEventTitle());
        assertEquals("120", pass.getBackEvent());
    }

    private static RoboMenu menu(Activity a) {
        // A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so it reflects
        // whichever step, style choice or form, the activity is in.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /** A new creator with the style chosen and Next pressed. */
    static CreateActivity form(int radio) {
        // check selects the radio without a click, and Next then swaps in that style's form.
        CreateActivity a = Robolectric.buildActivity(CreateActivity.class).setup().get();
        ((RadioGroup) a.findViewById(R.id.rgType)).check(radio);
        shadowOf(a).clickMenuItem(R.id.action_next);
        return a;
    }

    /** Taps the image view and answers the picker with a PNG of that size. */
    static void pick(CreateActivity a, int view, int width, int height) throws Exception {
        a.findViewById(view).performClick();
        // The request must be a GET_CONTENT for any image type. The reply is a file Uri to a PNG
        // in the files directory, named by view id so that picks for different views do not
        // overwrite one another.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        File png = new File(a.getFilesDir(), "picked-" + view + ".png");
        Passes.write(png, Passes.png(width, height, 0x3366CC));
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /** Adds a back row with ibAdd and fills it in. */
    private static void backRow(CreateActivity a, String label, String value) {
        a.findViewById(R.id.ibAdd).performClick();
        LinearLayout ll = a.findViewById(R.id.llLayout);
        LinearLayout row = (LinearLayout) ll.getChildAt(ll.getChildCount() - 3);
        ((EditText) row.findViewById(R.id.etBackLabel)).setText(label);
        ((EditText) row.findViewById(R.id.etBackValue)).setText(value);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the colour in the button's dialog and presses Set; returns the colour the picker kept. */
    private static int chooseColour(CreateActivity a, int button, int colour) {
        a.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(colour);
        int kept = picker.getColor();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return kept;
    }

    private static int buttonColour(Activity a, int button) {
        // The chosen colour is read back from the button's GradientDrawable background.
        return ((GradientDrawable) a.findViewById(button).getBackground()).getColor().getDefaultColor();
    }

    /** The one pass folder Done wrote in the cache dir. */
    static File savedFolder(Activity a) {
        // Only names starting with passbook_ count, and exactly one must exist, so each test can
        // write only one pass.
        File[] dirs = a.getCacheDir().listFiles((d, name) -> name.startsWith("passbook_"));
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    private static void assertSize(Activity a, int id, int width, int height) {
        // Width and height are compared as one string, such as 180x90, so a failure shows both.
        assertEquals(width + "x" + height, bitmap(a, id).getWidth() + "x" + bitmap(a, id).getHeight());
    }

    static Bitmap bitmap(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int height(File png) {
        // A missing file fails with its name instead of a null bitmap further on.
        assertTrue(png.getName(), png.isFile());
        return android.graphics.BitmapFactory.decodeFile(png.getPath()).getHeight();
    }

    /** manifest.json, after checking each file's SHA-1 in it. */
    private static JSONObject manifest(File dir) throws Exception {
        JSONObject manifest = new JSONObject(DirectoryHelper.readAllText(new File(dir, "manifest.json")));
        // Keys are file names relative to the folder, and each value must equal that file's
        // lowercase hex SHA-1.
        for (Iterator<String> names = manifest.keys(); names.hasNext(); ) {
            String name = names.next();
            assertEquals(name, sha1Hex(Files.readAllBytes(new File(dir, name).toPath())), manifest.getString(name));
        }
        return manifest;
    }

    private static String sha1Hex(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            // A Byte formatted with %02x prints as two unsigned hex digits, so -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static X509Certificate assetCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The keystore path is relative to the working directory, and the store's first alias
        // holds the signing certificate.
        try (FileInputStream in = new FileInputStream("src/main/assets/certificate.p12")) {
            store.load(in, "pkpass123".toCharArray());
        }
        return (X509Certificate) store.getCertificate(store.aliases().nextElement());
    }
}
