package com.selreren.pkpass.model;

import android.app.Application;
import android.graphics.Color;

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

/**
 * Reading an unzipped pass folder: pass.json's colours, date and name fallback, and its
 * translations.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePassModelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void readsColoursDatesAndTheNameFallback() throws Exception {
        JSONObject json = Passes.json("boardingPass", "B1").put("relevantDate", "2024-05-01T10:00:30+0200")
                .put("labelColor", "#336699").put("foregroundColor", "rgb(1,2,3)");
        FilePassModel pass = new FilePassModel(Passes.saved(app, "flight", json));
        assertEquals(Color.rgb(10, 20, 30), pass.getBackgroundColor());
        assertEquals(Color.rgb(1, 2, 3), pass.getForegroundColor());
        assertEquals(Color.parseColor("#336699"), pass.getLabelColor());
        assertEquals(1714550430000L, pass.getRelevantDate());

        // A date without seconds is read too; a pass without primary fields is named by its description.
        json = Passes.json("generic", "G1").put("relevantDate", "2024-05-01T10:00+0200");
        json.getJSONObject("generic").remove("primaryFields");
        pass = new FilePassModel(Passes.saved(app, "other", json));
        assertEquals(1714550400000L, pass.getRelevantDate());
        assertEquals("Pass G1", pass.getName());
    }

    @Test
    public void translatesToTheDeviceLanguageElseEnglishElseAny() throws Exception {
        File both = Passes.saved(app, "both", Passes.json("eventTicket", "E1"));
        strings(both, "de", "\"NAME\" = \"Name\";\n\"Concert\" = \"Konzert\";\n\"Org E1\" = \"Verein\";\n");
        strings(both, "en", "\"Concert\" = \"Gig\";\n");
        File german = Passes.saved(app, "german", Passes.json("eventTicket", "E2"));
        strings(german, "de", "\"Concert\" = \"Konzert\";\n");

        Locale.setDefault(Locale.GERMANY);
        FilePassModel pass = new FilePassModel(both);
        assertEquals("Konzert", pass.getName());
        assertEquals("Name", pass.getNameTitle());
        assertEquals("Verein", pass.getOrganizationName());
        assertEquals("Ana Pop", pass.getNameSecondary());

        Locale.setDefault(Locale.FRANCE);
        assertEquals("Gig", new FilePassModel(both).getName());
        assertEquals("Konzert", new FilePassModel(german).getName());
    }

    private static void strings(File pass, String language, String text) throws Exception {
        Passes.write(new File(pass, language + ".lproj/pass.strings"), text.getBytes("UTF-8"));
    }
}
