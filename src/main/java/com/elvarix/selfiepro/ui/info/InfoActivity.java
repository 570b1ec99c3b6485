/*
 * Drives an info screen: it colours the status bar, shows HTML help text and a remote page in a
 * WebView, and wires buttons that leave the app. The rate and feedback buttons hand off to a store
 * app, the store web page or an email app. After such a hand-off succeeds, flagRestartHomeActivity
 * makes the close button start SelfieProActivity before finishing, instead of only finishing.
 */
package com.elvarix.selfiepro.ui.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvarix.selfiepro.R;
import com.elvarix.selfiepro.SelfieProActivity;

public class InfoActivity extends AppCompatActivity {
    /**
     * Stays false until rateApp or sendEmail gets past a successful startActivity; only the close
     * button reads it.
     */
    boolean flagRestartHomeActivity=false;
    ImageButton buttonClose;
    TextView versionTextView;
    WebView webContent;
    TextView rateButtonTextView;
    TextView sendButtonTextView;
    TextView feedbackButtonTextView;
    TextView aboutText;
    TextView checkoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        // setStatusBarColor exists from API 21, and the translucent-status flag must be cleared
        // first or the colour does not show.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }
        setContentView(R.layout.activity_info);
        // These lookups depend on setContentView having run first; before it they would return
        // null.
        versionTextView=findViewById(R.id.versionTextView);
        webContent=findViewById(R.id.webContent);
        rateButtonTextView=findViewById(R.id.rateButtonTextView);
        sendButtonTextView=findViewById(R.id.sendButtonTextView);
        feedbackButtonTextView=findViewById(R.id.feedbackButtonTextView);
        aboutText=findViewById(R.id.aboutText);
        checkoutText=findViewById(R.id.checkoutText);
        buttonClose=findViewById(R.id.buttonClose);
        // The help string holds markup, which Html.fromHtml turns into styled text for the
        // TextView.
        aboutText.setText(Html.fromHtml(getString(R.string.app_help_instructions)));
        webContent.getSettings().setSupportZoom(true);
        // JavaScript is switched on before loadUrl so the page's scripts run from the first load.
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.loadUrl("https://app.example/#adandroid");
        // Both branches finish this activity; they differ only in whether the home activity is
        // started first.
        buttonClose.setOnClickListener(v -> {
            if(flagRestartHomeActivity){
                Intent intent = new Intent(InfoActivity.this, SelfieProActivity.class);
                startActivity(intent);
                finish();
            }else{
                finish();
            }
        });
        rateButtonTextView.setOnClickListener(v -> rateApp());
        feedbackButtonTextView.setOnClickListener(v -> sendEmail());
        // Feedback and send buttons lead to the same email hand-off.
        sendButtonTextView.setOnClickListener(v -> sendEmail());
        // The label comes from code here, so it replaces whatever text the layout set.
        rateButtonTextView.setText(R.string.like_button);
    }

private void sendEmail() {

    try {
        // The version name is read from this app's own package info; if that lookup throws
        // NameNotFoundException, nothing is sent and the flag stays false.
        String subject = "Baby Watcher (Eye WiFi) App, Android, " + InfoActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
        sendEmailIntent.setType("text/plain");
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendEmailIntent.setData(Uri.parse("mailto:feedback@vendor.example" + "?subject=" + Uri.encode(subject))); // only email apps should handle this
        // NEW_TASK opens the email app in its own task rather than on top of this one.
        sendEmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sendEmailIntent);
        // Reached only when startActivity did not throw, so a missing email client leaves the flag
        // false and just shows the toast.
        flagRestartHomeActivity=true;
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    } catch (ActivityNotFoundException ex) {
        Toast.makeText(InfoActivity.this,"There are no email clients installed.",Toast.LENGTH_SHORT).show();
    }

}


    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY keeps the store page out of the back stack; MULTIPLE_TASK with NEW_DOCUMENT
        // (or the older CLEAR_WHEN_TASK_RESET before API 21) keeps it apart from this app's task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= 21) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
            flagRestartHomeActivity=true;
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }
}
