/*
 * Checks that the package's launcher Intent resolves to WiFi_landing_Activity, and that its window
 * contains buttons whose texts are the send and receive strings.
 */
package quavero.sendfilesandapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * Collects button texts depth-first in view-tree order. Views that are neither buttons nor
     * groups add nothing.
     */
    static List<String> buttonTexts(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof Button) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts.addAll(buttonTexts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void launcherStartsAndShowsSendAndReceive() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry. It is null when no such entry exists, which
        // the next assertion catches.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(WiFi_landing_Activity.class.getName(), launch.getComponent().getClassName());

        WiFi_landing_Activity activity = Robolectric.buildActivity(WiFi_landing_Activity.class, launch).setup().get();
        List<String> texts = buttonTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.send)));
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.receive)));
    }
}
