/*
 * Checks InfoActivity's help text, its web page, and the intents started by its rate, mail and
 * close buttons. checkActivities(true) makes startActivity fail for any intent that no registered
 * activity resolves, so addApp installs fake apps by component and intent filter. open installs an
 * https browser before each build. click then reports what, if anything, a button started.
 */
package com.elvarix.selfiepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvarix.selfiepro.ui.info.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    InfoActivity info;

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addApp("browser", Intent.ACTION_VIEW, "https");
        info = Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    /** Another app on the phone that handles this action and scheme. */
    private static void addApp(String name, String action, String scheme) {
        // The package is the given name, and the activity class is that name followed by ".Main".
        ComponentName component = new ComponentName(name, name + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        // The filter matches VIEW or SENDTO intents in the DEFAULT category with the given scheme,
        // which is how implicit intents are resolved.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private String click(int id) {
        info.findViewById(id).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        return started == null ? null : started.getData() != null ? started.getData().toString() : started.getComponent().getClassName();
    }

    @Test
    public void showsTheHelpAndItsPage() {
        String help = ((TextView) info.findViewById(R.id.aboutText)).getText().toString();
        assertTrue(help.contains("tap Find and scan that QR code"));
        // The help is expected to come from HTML rendered into styled text, so no tags remain.
        assertFalse(help.contains("<p>"));
        assertEquals("https://app.example/#adandroid", shadowOf((WebView) info.findViewById(R.id.webContent)).getLastLoadedUrl());
        assertEquals(info.getString(R.string.like_button), ((TextView) info.findViewById(R.id.rateButtonTextView)).getText().toString());
    }

    @Test
    public void rateAndMailOpenTheirAppsThenCloseRestartsHome() {
        // With a store app and a mail app installed, the rate and feedback buttons resolve to
        // their market: and mailto: URIs.
        addApp("store", Intent.ACTION_VIEW, "market");
        addApp("mail", Intent.ACTION_SENDTO, "mailto");
        assertEquals("market://details?id=com.elvarix.selfiepro", click(R.id.rateButtonTextView));
        assertTrue(click(R.id.feedbackButtonTextView).startsWith("mailto:feedback@vendor.example?subject=Baby%20Watcher"));
        assertEquals(SelfieProActivity.class.getName(), click(R.id.buttonClose));
        assertTrue(info.isFinishing());
    }

    @Test
    public void withoutStoreOrMailAppRateOpensTheBrowserAndMailSaysSo() {
        // With no store app, rate falls back to the https store page, which the browser from open
        // resolves.
        assertEquals("https://play.google.com/store/apps/details?id=com.elvarix.selfiepro", click(R.id.rateButtonTextView));
        // With no mail app, the send button starts nothing and shows a toast instead.
        assertNull(click(R.id.sendButtonTextView));
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        // Here close starts no activity, yet the screen still finishes.
        assertNull(click(R.id.buttonClose));
        assertTrue(info.isFinishing());
    }
}
