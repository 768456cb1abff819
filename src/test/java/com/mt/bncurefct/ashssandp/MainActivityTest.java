/*
 * Follows the launch path from end to end. It asks the package manager for the launch intent,
 * builds the activity it names and clicks that activity's only view. It then builds the camera
 * screen from the intent the click started and gives its preview a surface. The assertions show
 * that the manifest's launcher entry is MainActivity and that the chain ends with a camera open
 * and previewing.
 */
package com.mt.bncurefct.ashssandp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start: the launcher entry opens MainActivity, whose button opens the camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.DeviceCamera.class, TestDevice.DeviceSurfaceView.class})
public class MainActivityTest {

	@Test
	public void launcherOpensTheCameraScreenAndItsPreview() throws Exception
	{
		TestDevice.backCamera(90);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mt.bncurefct.ashssandp");
		// The class is taken from the intent rather than named directly, so the manifest's
		// launcher entry is what gets checked.
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(main instanceof MainActivity);

		((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BinocularZoom.class.getName(), next.getComponent().getClassName());

		Robolectric.buildActivity(BinocularZoom.class, next).setup();
		TestDevice.surfaceChanged(1080, 1920);
		Camera camera = BinocularZoom.mCameraPreview.mCamera;
		assertNotNull(camera);
		// Without surfaceChanged the preview would have no surface size to start from.
		assertTrue(shadowOf(camera).isPreviewing());
	}
}
