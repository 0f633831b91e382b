/*
 * Checks MicrophonePermission against a Robolectric activity. A request is answered only when the
 * matching result is passed back to onRequestPermissionsResult, while cases that need no dialog
 * answer at once. The fields are fresh for each test, and reponses records every answer in order.
 */
package app.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicrophonePermissionTest {
    private final List<Boolean> reponses = new ArrayList<>();
    private final MicrophonePermission micro = new MicrophonePermission();
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final String[] perms = {Manifest.permission.RECORD_AUDIO};

    @Test
    public void requestIsAnsweredThroughThePermissionResult() {
        micro.setActivity(activity);
        micro.requestPermission(true, reponses::add);
        assertEquals(List.of(), reponses);
        // The request carries code 1001, which the result handed back must match before the helper
        // claims it.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(micro.onRequestPermissionsResult(1001, perms, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertEquals(List.of(true), reponses);
        // Answered once: the callback is forgotten.
        assertFalse(micro.onRequestPermissionsResult(1001, perms, new int[] {PackageManager.PERMISSION_GRANTED}));

        micro.requestPermission(true, reponses::add);
        // A result with another code is not claimed, and the pending callback stays waiting.
        assertFalse(micro.onRequestPermissionsResult(7431, perms, new int[] {PackageManager.PERMISSION_GRANTED}));
        // An empty result array counts as a refusal and answers false.
        assertTrue(micro.onRequestPermissionsResult(1001, perms, new int[0]));
        assertEquals(List.of(true, false), reponses);
    }

    @Test
    public void earlyAnswers() {
        // Before an activity is set, the request answers false at once.
        micro.requestPermission(true, reponses::add);
        micro.setActivity(activity);
        // Without permission and without asking, the request answers false without showing a
        // dialog.
        micro.requestPermission(false, reponses::add);
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(micro.hasPermission(activity));
        micro.requestPermission(true, reponses::add);
        assertEquals(List.of(false, false, true), reponses);
        // Both answers came without any request reaching the activity.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }
}
