/*
 * Remote-control screen that shows frames streamed from a second phone and lets the user take a
 * photo on that phone. In onResume this activity is handed to StreamClient and an image is
 * requested. onImage then displays each bitmap and at once asks for the next one. The shutter
 * starts a 10 second timer, shows the progress dialog and sends a photo request. A
 * PHOTO_CLIENT_GET_HQ_PICTURE event cancels the timer and saves the photo; if the timer fires
 * first, a retry dialog appears instead. timeoutTimer is the state these paths share, and both
 * Disconnect and a PHOTO_CLIENT_DISCONECT event close both clients and return to
 * SelfieProActivity.
 */
package com.elvarix.selfiepro;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvarix.API.AudioStream;
import com.elvarix.API.PhotoClient;
import com.elvarix.API.SPConstants;
import com.elvarix.API.SelfieProAPI;
import com.elvarix.API.StreamClient;
import com.elvarix.tools.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteCamActivity extends SelfieProBaseActivity {
    public static String TAG = RemoteCamActivity.class.getSimpleName();

    private ImageView mTextureView;
    LinearLayout upperPanel;
    FrameLayout bottomPanel;
    ImageView buttonGallery;
    ImageView buttonClose;
    AudioStream audioStream;
    /**
     * Pending photo timeout; each shutter press replaces it, and it is cancelled, purged and set
     * to null when the high-quality photo arrives or the remote side disconnects.
     */
    Timer timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controll);

        TextView textHotspotName = findViewById(R.id.textHotspotName);
        textHotspotName.setText(SelfieProAPI.getInstance().getHotspotName());
        upperPanel = findViewById(R.id.upperPanel);
        bottomPanel = findViewById(R.id.bottomPanel);
        ImageButton buttonShutt = findViewById(R.id.buttonShutt);
        mTextureView = findViewById(R.id.texture_view);
        buttonGallery = findViewById(R.id.buttonGallery);
        buttonClose = findViewById(R.id.buttonClose);

        TextView controlledOfTexgView = findViewById(R.id.controlledOfTexgView);
        // The underline flag is OR'ed into the current paint flags so the other text flags are
        // kept.
        controlledOfTexgView.setPaintFlags(controlledOfTexgView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        controlledOfTexgView.setText(String.format("Connected to %s", SelfieProAPI.getInstance().remoteClientName));

        buttonClose.setOnClickListener((v) -> {
            // Create an alert builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Disconnect cancels a pending photo timeout, tears down both clients, then goes back
            // to SelfieProActivity and finishes this screen. The PHOTO_CLIENT_DISCONECT event does
            // the same.
            builder.setPositiveButton("Disconnect", (dialog, i)-> {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                PhotoClient.getInstance().disconnect();
                StreamClient.getInstance().closeSocket(1);
                Intent selfie = new Intent(this, SelfieProActivity.class);
                startActivity(selfie);
                finish();
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Create the alert box
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Baby Watcher");
            alertDialog.setMessage("You about to disconnect from the second phone!");
            alertDialog.show();
        });

        buttonGallery.setOnClickListener((v) -> {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            // Opens the system picker limited to images; 100 is the request code that comes back
            // with any result.
            startActivityForResult(photoPickerIntent, 100);
        });

        buttonShutt.setOnClickListener((v)-> {
            // The timeout is scheduled before the request goes out, so a photo that never arrives
            // still ends in the retry dialog after 10000 ms; the numbers passed to showProgress
            // and hideProgress are only labels written to the debug log.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new doTimeOut(), 10000L);
            showProgress(13);
            StreamClient.getInstance().sendPhotoRequest();
        });

        // The panels start visible; the tag records their current state for the touch handler
        // below.
        upperPanel.setTag("SHOWN");

        mTextureView.setOnTouchListener((v, i) -> {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator upperPanelAnimator, bottomPanelAnimator;
            // The tag is compared ignoring case, so the "HIDDEN" written below matches "hidden"
            // here. Hiding slides each panel off its own edge by its height, e.g. a 120 px upper
            // panel goes to translationY -120 and a 200 px bottom panel to +200; showing brings
            // both back to 0.
            if ( ((String)upperPanel.getTag()).equalsIgnoreCase("hidden")) {
                upperPanel.setTag("SHOWN");
                upperPanelAnimator = ObjectAnimator.ofFloat(upperPanel,
                        "translationY", 0);
                bottomPanelAnimator = ObjectAnimator.ofFloat(bottomPanel,
                        "translationY", 0);
            } else {
                upperPanel.setTag("HIDDEN");
                upperPanelAnimator = ObjectAnimator.ofFloat(upperPanel,
                        "translationY", -upperPanel.getHeight());
                bottomPanelAnimator = ObjectAnimator.ofFloat(bottomPanel,
                        "translationY", bottomPanel.getHeight());
            }

            upperPanelAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Both panels move together over 500 ms.
            set.setDuration(500);
            set.playTogether(upperPanelAnimator, bottomPanelAnimator);
            set.start();
            // Returning false does not consume the touch, so the view's own touch handling still
            // runs after the panels toggle.
            return false;
        });
    }

    /**
     * Runs on the Timer's background thread, so the progress and dialog work is posted to the UI
     * thread through upperPanel.
     */
    class doTimeOut extends TimerTask {
        @Override
        public void run() {
            upperPanel.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress(21);

                    // Create an alert builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(RemoteCamActivity.this);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                     });

                   // Create the alert box
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle("Baby Watcher");
                    alertDialog.setMessage("The photo from the second phone haven't been received. Try again.");
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Shows a received frame and then requests the next one; setImageBitmap is posted so it runs
     * on the UI thread whatever thread calls this method.
     */
    public void onImage(Bitmap bmp) {
        mTextureView.post(()-> mTextureView.setImageBitmap(bmp));
        StreamClient.getInstance().sendImageRequest();
    }

    // Called on the main thread when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(isDebug) Log.d(TAG, "onMessageEvent ()->" + event.func.getValue());
        // Runs on the main thread; the timer is cancelled, purged and nulled so later checks see
        // no pending timeout, then both clients are closed and the app returns to
        // SelfieProActivity.
        if (event.func == SPConstants.Functions.PHOTO_CLIENT_DISCONECT) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer.purge();
                timeoutTimer = null;
            }

            this.hideProgress(14);
            PhotoClient.getInstance().disconnect();
            StreamClient.getInstance().closeSocket(1);
            Intent selfie = new Intent(this, SelfieProActivity.class);
            startActivity(selfie);
            finish();
        } else if (event.func == SPConstants.Functions.PHOTO_CLIENT_GET_HQ_PICTURE) {
            // We got high quality photo
            buttonGallery.post(()-> {
                // The timer is cleared first, so a timeout that has not yet fired cannot show the
                // retry dialog after the photo has been saved.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                    timeoutTimer = null;
                }
                // The same received bitmap is saved to the gallery and shown as the gallery
                // button's thumbnail; streaming then resumes with a new image request before the
                // progress dialog is hidden.
                Utils.saveImageToGallery(this, PhotoClient.getInstance().getReseivedBitmap());
                buttonGallery.setImageBitmap(PhotoClient.getInstance().getReseivedBitmap());
                StreamClient.getInstance().sendImageRequest();
                hideProgress(14);
            });
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // Runs each time the screen becomes visible again, so the stream restarts after the
        // activity has been paused.
        StreamClient.getInstance().activity = this;
        StreamClient.getInstance().sendImageRequest();
    }

    protected void onPause() {
        super.onPause();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false without reaching super.onKeyDown, so the default back handling does
        // not start and the screen stays open; leaving goes through the Disconnect dialog. Menu
        // and all other keys go to the base class.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
