/*
 * Checks PermissionActivity's rows, each made of a status icon and an Allow button, for camera,
 * location and nearby, and what its close button does. Permissions are granted on the shadow
 * application before the activity is built. A runtime request is completed by reading the last
 * request, granting the permission, and then calling onRequestPermissionsResult by hand.
 */
package com.elvarix.selfiepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * A granted row shows the checkmark icon and a disabled "Allowed" button. A missing permission
     * shows the red alert and an enabled "Allow" button. The icon is identified by the resource id
     * its drawable was created from.
     */
    private static void assertRow(PermissionActivity activity, int image, int button, boolean granted) {
        assertEquals(granted ? R.mipmap.checkmark : R.mipmap.red_alert,
                shadowOf(((ImageButton) activity.findViewById(image)).getDrawable()).getCreatedFromResId());
        Button allow = activity.findViewById(button);
        assertEquals(granted ? "Allowed" : "Allow", allow.getText().toString());
        assertEquals(!granted, allow.isEnabled());
    }

    @Test
    public void allowAsksAndTheRowsFollowTheAnswer() {
        // Only location is granted, so the camera and nearby rows start out red.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertRow(activity, R.id.statusCameraImage, R.id.cameraAllowButton, false);
        assertRow(activity, R.id.statusImageLocation, R.id.locationAllowButton, true);
        assertRow(activity, R.id.statusNearByImage, R.id.nearByAllowButton, false);
        // Under this test configuration, the nearby row is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statusNearByContainer).getVisibility());

        activity.findViewById(R.id.cameraAllowButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The grant must come before the result callback, because the row reflects the
        // permission's actual state rather than the result array alone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertRow(activity, R.id.statusCameraImage, R.id.cameraAllowButton, true);

        // Because camera was granted while this screen was open, close restarts the home activity
        // as well as finishing.
        activity.findViewById(R.id.buttonClose).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfieProActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeOnlyFinishesWhenCameraWasGrantedBefore() {
        // Camera is already granted before launch, so close only finishes and starts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        activity.findViewById(R.id.buttonClose).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
