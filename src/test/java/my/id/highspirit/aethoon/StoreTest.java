/*
 * Checks two bridge round trips: the base list the page saves and reads back, and the file pick
 * whose chosen file's text comes back to the page.
 */
package my.id.highspirit.aethoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 11 and 12: the base list the page stores, and the file pick. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void baseListDropsBlanksAndRepeatsAndEndsWithTheDefault() {
        Bridge n = App.nativ(Robolectric.buildActivity(MainActivity.class).setup().get());
        n.setBases("[\"http://b.local/\",\"\",\"http://a.local/\",\"http://b.local/\"]");
        assertEquals("[\"http:\\/\\/b.local\\/\",\"http:\\/\\/a.local\\/\",\"http:\\/\\/localhost:8080\\/\"]", n.bases());
        // main gives the first entry of the cleaned list.
        assertEquals("http://b.local/", n.main());
    }

    @Test
    public void pickedFileTextReachesThePageAndCancelGivesNull() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.nativ(a).pick("text/plain");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("text/plain", asked.intent.getType());

        File f = new File(a.getCacheDir(), "note.txt");
        try (FileOutputStream os = new FileOutputStream(f)) { os.write("héllo \"x\"".getBytes(StandardCharsets.UTF_8)); }
        // receiveResult delivers a file: URI as the picker's answer. The text holds é and quotes,
        // which checks UTF-8 decoding and escaping.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("window.__hsPicked&&window.__hsPicked(\"héllo \\\"x\\\"\")", App.lastJs(a));
        // A cancel with no data sends null to the page.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.__hsPicked&&window.__hsPicked(null)", App.lastJs(a));
    }
}
