/*
 * Tests FilePassModel, which reads a pass folder built by Passes.saved. The checks cover colour
 * notations, relevantDate offsets in several forms, the name fallback to the description, and
 * localisation. Localisation picks the device language's .lproj strings, then English, then any
 * language present. Some tests change the default Locale, and it is put back after each test.
 */
package com.selreren.pkpass.model;

import android.app.Application;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

import com.selreren.pkpass.Passes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Reading an unzipped pass folder: pass.json's colours, date and name fallback, and its
 * translations.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePassModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default locale is captured when the test instance is created, so restoreLocale can undo
     * each test's Locale.setDefault.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void readsColoursDatesAndTheNameFallback() throws Exception {
        // Label and foreground colours are given in two notations, hex and rgb(), and both must
        // parse.
        JSONObject json = Passes.json("boardingPass", "B1").put("relevantDate", "2024-05-01T10:00:30+0200")
                .put("labelColor", "#336699").put("foregroundColor", "rgb(1,2,3)");
        FilePassModel pass = new FilePassModel(Passes.saved(app, "flight", json));
        assertEquals(Color.rgb(10, 20, 30), pass.getBackgroundColor());
        assertEquals(Color.rgb(1, 2, 3), pass.getForegroundColor());
        assertEquals(Color.parseColor("#336699"), pass.getLabelColor());
        // 10:00:30 at +0200 is 08:00:30 UTC on 2024-05-01, which is 1714521600 s for midnight plus
        // 28830 s, so 1714550430000 ms.
        assertEquals(1714550430000L, pass.getRelevantDate());

        // A date without seconds is read too; a pass without primary fields is named by its description.
        json = Passes.json("generic", "G1").put("relevantDate", "2024-05-01T10:00+0200");
        // With no primary fields the pass has no name value, so the name falls back to the
        // description.
        json.getJSONObject("generic").remove("primaryFields");
        pass = new FilePassModel(Passes.saved(app, "other", json));
        // 10:00 at +0200 is 08:00 UTC, 30 s earlier than above: 1714550400000 ms.
        assertEquals(1714550400000L, pass.getRelevantDate());
        assertEquals("Pass G1", pass.getName());
    }

    @Test
    public void translatesToTheDeviceLanguageElseEnglishElseAny() throws Exception {
        File both = Passes.saved(app, "both", Passes.json("eventTicket", "E1"));
        // The German strings translate a label, the name and the organisation; the English file
        // translates only the name.
        strings(both, "de", "\"NAME\" = \"Name\";\n\"Concert\" = \"Konzert\";\n\"Org E1\" = \"Verein\";\n");
        strings(both, "en", "\"Concert\" = \"Gig\";\n");
        File german = Passes.saved(app, "german", Passes.json("eventTicket", "E2"));
        strings(german, "de", "\"Concert\" = \"Konzert\";\n");

        Locale.setDefault(Locale.GERMANY);
        FilePassModel pass = new FilePassModel(both);
        assertEquals("Konzert", pass.getName());
        assertEquals("Name", pass.getNameTitle());
        assertEquals("Verein", pass.getOrganizationName());
        // A value without an entry in the strings file stays as written.
        assertEquals("Ana Pop", pass.getNameSecondary());

        // French has no .lproj folder, so "both" falls back to English, and "german", which has no
        // English, uses German.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Gig", new FilePassModel(both).getName());
        assertEquals("Konzert", new FilePassModel(german).getName());
    }

    @Test
    public void readsOffsetsWithAColonAndTheUtcDesignator() throws Exception {
        JSONObject json = Passes.json("coupon", "C1").put("relevantDate", "2024-05-01T10:00:30+02:00");
        // A colon in the offset gives the same instant as "+0200" above.
        assertEquals(1714550430000L, new FilePassModel(Passes.saved(app, "colon", json)).getRelevantDate());
        json.put("relevantDate", "2024-05-01T08:00Z");
        // "Z" means UTC, so 08:00Z equals 10:00+0200 from the earlier test.
        assertEquals(1714550400000L, new FilePassModel(Passes.saved(app, "utc", json)).getRelevantDate());
    }

    @Test
    public void optionalKeysAndShortListsKeepTheFieldsAfterThem() throws Exception {
        JSONObject json = Passes.json("eventTicket", "E1");
        // A header field without its label must still give the organisation name.
        json.getJSONObject("eventTicket").getJSONArray("headerFields").getJSONObject(0).remove("label");
        assertEquals("Org E1", new FilePassModel(Passes.saved(app, "label", json)).getOrganizationName());

        json = Passes.json("eventTicket", "E2").put("locations",
                new JSONArray().put(new JSONObject().put("latitude", 1.5).put("longitude", 2)));
        assertEquals("Org E2", new FilePassModel(Passes.saved(app, "text", json)).getOrganizationName());
        json.put("locations", new JSONArray());
        assertEquals("Org E2", new FilePassModel(Passes.saved(app, "empty", json)).getOrganizationName());

        json = Passes.json("eventTicket", "E3");
        // The back fields are replaced by the fixture's single event field, and the organisation
        // name must still read.
        json.getJSONObject("eventTicket").put("backFields", Passes.fields("event", "EVENT", "Opening night"));
        assertEquals("Org E3", new FilePassModel(Passes.saved(app, "back", json)).getOrganizationName());
    }

    @Test
    public void languageFoldersWithoutStringsFirstStillLoad() throws Exception {
        File pass = Passes.saved(app, "odd", Passes.json("eventTicket", "E1"));
        // An empty fr.lproj folder and a plain file whose name contains ".lproj" sit next to
        // pass.json; neither may break loading.
        new File(pass, "fr.lproj").mkdirs();
        Passes.write(new File(pass, "read.lproj.txt"), new byte[0]);
        assertEquals("Concert", new FilePassModel(pass).getName());

        pass = Passes.saved(app, "images", Passes.json("eventTicket", "E2"));
        // The de.lproj folder holds images besides pass.strings, and the German name must still
        // load.
        Passes.write(new File(pass, "de.lproj/logo.png"), Passes.png(2, 2, 0));
        Passes.write(new File(pass, "de.lproj/logo@2x.png"), Passes.png(4, 4, 0));
        strings(pass, "de", "\"Concert\" = \"Konzert\";\n");
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Konzert", new FilePassModel(pass).getName());
    }

    @Test
    public void passesWithoutASerialNumberCompareAndHash() throws Exception {
        JSONObject json = Passes.json("generic", "G1");
        // With serialNumber removed, comparison and hashing must still work.
        json.remove("serialNumber");
        FilePassModel pass = new FilePassModel(Passes.saved(app, "none", json));
        assertFalse(pass.equals(new FilePassModel(Passes.saved(app, "G2", Passes.json("generic", "G2")))));
        // A pass without a serial hashes the same as a model built with no folder.
        assertEquals(new FilePassModel().hashCode(), pass.hashCode());
    }

    /**
     * Writes UTF-8 strings text to <language>.lproj/pass.strings inside the pass folder.
     */
    private static void strings(File pass, String language, String text) throws Exception {
        Passes.write(new File(pass, language + ".lproj/pass.strings"), text.getBytes("UTF-8"));
    }
}
