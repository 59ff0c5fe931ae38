/*
 * Checks the hexagram screens against the tables read by HexaListHandler. The cast hexagram's
 * screen shows the question, its number and an HTML heading built from the entry's cle, titre and
 * description, along with the six line images of the cast values. The next screen, reached only
 * when a line changes, shows the changing lines' texts and then the changed hexagram. The info
 * button's PDF and the table order in both languages are covered too.
 */
package org.renralio.meditation.yii_king_tao.ui.hexagramme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renralio.meditation.yii_king_tao.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.renralio.meditation.yii_king_tao.utils.Constant;
import org.renralio.meditation.yii_king_tao.utils.HexaListHandler;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HexagramFragmentTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static String html(MainActivity activity) {
        // The WebView's last loaded data is the HTML that the fragment built.
        return shadowOf((android.webkit.WebView) view(activity, R.id.webView)).getLastLoadData().data;
    }

    private static String heading(JSONObject entry) throws Exception {
        // For cle 1 and titre T this gives "1. T<br><br>" followed by the description.
        return entry.getString("cle") + ". " + entry.getString("titre") + "<br><br>" + entry.getString("description");
    }

    @Test
    public void readsTheCastHexagramInTheDisplayLanguage() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is set before the activity starts so that Constant.LANG can follow
        // it, and restored in finally so other tests keep theirs.
        Locale.setDefault(Locale.FRENCH);
        try {
            MainActivity activity = start();
            String values = cast(activity, v -> true);
            String hexa = argument(activity, MainActivity.HEXABINARY);
            next(activity);

            // Constant.LANG is static; here it must have been set from the French locale.
            assertEquals("fr", Constant.LANG);
            JSONObject entry = new HexaListHandler(activity).getHexaDescription(hexa);
            assertEquals(hexa, entry.getString("hex"));
            // A French word in the description confirms that the French table was read.
            assertTrue(entry.getString("description").contains("au-dessus"));
            assertEquals("Where am I going?", text(activity, R.id.textViewQuestion));
            assertEquals(activity.getString(R.string.fragment_hexagram_title_hexagram) + entry.getString("cle"),
                    text(activity, R.id.textViewHexaNumber));
            assertEquals(entry.getString("cle"), text(activity, R.id.hexaKey));
            assertEquals(heading(entry), html(activity));
            for (int i = 0; i < 6; i++) {
                View line = view(activity, TRAITS[i]);
                assertEquals(View.VISIBLE, line.getVisibility());
                // Each line shows the image for its cast value; charAt(i) - '0' turns '8' into 8.
                assertEquals(lineImage(activity, values.charAt(i) - '0'), imageOf(line));
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void readsThePerspectiveLedByTheChangingLines() throws Exception {
        MainActivity activity = start();
        String values = cast(activity, v -> changing(v));
        String hexa = argument(activity, MainActivity.HEXABINARY);
        String mutant = argument(activity, MainActivity.MUTANTSTRING);
        next(activity);
        // Two nexts: from the cast screen to the hexagram screen, then on to the perspective
        // screen that exists because a line changes.
        next(activity);

        HexaListHandler tables = new HexaListHandler(activity);
        JSONObject cast = tables.getHexaDescription(hexa);
        String expected = "";
        for (int i = 0; i < 6; i++)
            if (values.charAt(i) == '6' || values.charAt(i) == '9')
                expected += cast.getString("trait" + i);
        JSONObject changed = tables.getHexaDescription(mutant);
        assertEquals(expected + "<br><br>" + heading(changed), html(activity));
        assertEquals(changed.getString("cle"), text(activity, R.id.hexaKey));
        for (int i = 0; i < 6; i++)
            assertEquals(lineImage(activity, mutant.charAt(i) == '1' ? 7 : 8), imageOf(view(activity, TRAITS[i])));
    }

    @Test
    public void opensTheHistoryPdf() throws Exception {
        MainActivity activity = start();
        next(activity);
        ask(activity, "Where from?");
        // The info button already works on the cast screen, before any tap.
        click(activity, R.id.buttonInfo);

        File pdf = new File(activity.getExternalFilesDir(null), "history.pdf");
        // Read as ISO-8859-1 so that every byte maps to one char, then checked for the %PDF
        // header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent points at the copied file, not at a resource.
        assertEquals(pdf.getAbsolutePath(), view.getData().getPath());
    }

    @Test
    public void bothTablesHoldTheTraditionalSequence() throws Exception {
        MainActivity activity = start();
        // Binary strings paired with the number each must map to; for example, six 1s give 1 and
        // 101010 gives 63.
        String[][] pairs = {{"111111", "1"}, {"000000", "2"}, {"100010", "3"}, {"010001", "4"},
                {"101010", "63"}, {"010101", "64"}};
        for (String lang : new String[]{Constant.LANG_FR, Constant.LANG_EN}) {
            // Setting the static LANG selects which table the new HexaListHandler reads.
            Constant.LANG = lang;
            for (String[] pair : pairs)
                assertEquals(lang + pair[0], pair[1], new HexaListHandler(activity).getHexaDescription(pair[0]).getString("cle"));
        }
    }
}
