/*
 * Drives BinocularZoom through Robolectric with the camera, surface and YuvImage shadows from
 * TestDevice. Each job is checked through what the screen leaves behind: the camera parameters,
 * the views, the toast and dialog shadows and the DCIM folder. The @Before step resets the shared
 * back camera's parameters, so a test edits device first and then calls start(). Calling start()
 * again builds a fresh screen that reads the edited parameters. The screen exposes its preview and
 * overlay through static fields, which camera() and the assertions read directly.
 */
package com.mt.bncurefct.ashssandp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The camera screen's jobs, on a 1920x1080 landscape screen at rotation 0 with one back camera
 * whose sensor is at 90 degrees and which has hardware zoom up to 60.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = {TestDevice.DeviceCamera.class, TestDevice.DeviceSurfaceView.class, TestDevice.DeviceYuvImage.class})
public class BinocularZoomTest {
	// These are the parameters every Camera.open(0) returns, so edits made here before start() are
	// what the screen sees.
	private Camera.Parameters device;
	private ActivityController<BinocularZoom> controller;
	private BinocularZoom zoom;

	@Before
	public void backCameraWithZoom()
	{
		// Resetting also clears broken and the picture count, so no test inherits them from an
		// earlier one.
		device = TestDevice.backCamera(90);
		device.set("preview-size-values", "640x480,1280x720,1920x1080");
		device.set("zoom-supported", "true");
		device.set("max-zoom", "60");
		device.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// A 40x30 picture from takePicture.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Static, so the same JPEG answers every takePicture in the test.
		TestDevice.DeviceCamera.picture = jpeg.toByteArray();
		// Rotation 0 with the 90-degree sensor gives the display orientation of 90 checked in the
		// first test.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
	}

	private void start()
	{
		// setup() runs create, start and resume, so the camera is already open and configured when
		// this returns.
		controller = Robolectric.buildActivity(BinocularZoom.class).setup();
		zoom = controller.get();
	}

	private static Camera camera()
	{
		// Static, so this reads the camera of the most recently built screen, and null after a
		// pause has released it.
		return BinocularZoom.mCameraPreview.mCamera;
	}

	private static File[] saved()
	{
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Binocular Zoom").listFiles();
		// An empty array when the folder is missing, so tests can count files before any capture.
		return files == null ? new File[0] : files;
	}

	@Test
	public void cameraScreenSetsUpTheBackCamera()
	{
		// Continuous-video is offered and is the focus mode the screen picks; incandescent white
		// balance is set so the check can see the screen switch it to auto.
		device.set("focus-mode-values", "auto,continuous-video");
		device.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
		start();
		int flags = zoom.getWindow().getAttributes().flags;
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Camera.Parameters set = camera().getParameters();
		assertEquals(1920, set.getPreviewSize().width);
		assertEquals(1080, set.getPreviewSize().height);
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, set.getFocusMode());
		assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, set.getWhiteBalance());
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		List<byte[]> buffers = shadowOf(camera()).getAddedCallbackBuffers();
		assertEquals(1, buffers.size());
		// One callback buffer of 12 bits per pixel: 1920 * 1080 * 3 / 2 = 3110400 bytes.
		assertEquals(1920 * 1080 * 3 / 2, buffers.get(0).length);

		// Turned by 90 degrees, the 1920x1080 preview fills the width: 1920/1080*1920 high.
		TestDevice.surfaceChanged(1920, 1080);
		ViewGroup.LayoutParams laidOut = BinocularZoom.mCameraPreview.getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, laidOut.width);
		// 1920 * 1920 / 1080 = 3413.33, kept as the whole number 3413.
		assertEquals(3413, laidOut.height);
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitScreenWithNoSizeOfItsRatioTakesTheFirstSize()
	{
		// Making 1920x1080 the current size shows that the screen does not keep it. None of the
		// listed sizes has the portrait screen's width-to-height ratio of 1080/1920, so the first
		// listed size, 640x480, is chosen.
		device.setPreviewSize(1920, 1080);
		start();
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		assertEquals(480, camera().getParameters().getPreviewSize().height);
	}

	@Test
	public void seekBarSetsHardwareZoomAsAPercentageOfMaxZoom()
	{
		start();
		((SeekBar) zoom.findViewById(R.id.seekBar1)).setProgress(50);
		// Progress 50 of 100 against a max zoom of 60 gives 50 * 60 / 100 = 30.
		assertEquals(30, camera().getParameters().getZoom());
	}

	@Test
	public void volumeKeysMoveTheSeekBarWithinItsRangeAndTheCameraKeyCaptures()
	{
		start();
		SeekBar bar = (SeekBar) zoom.findViewById(R.id.seekBar1);
		// A true return means the screen consumed the key, so it is not passed on as a volume
		// change.
		assertTrue(zoom.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(20, bar.getProgress());
		bar.setProgress(10);
		assertTrue(zoom.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(0, bar.getProgress());
		bar.setProgress(90);
		zoom.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Starting from 10 and from 90, the bar stops at 0 and 100 and does not go past them.
		assertEquals(100, bar.getProgress());

		assertTrue(zoom.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		// Idling runs the callback that DeviceCamera.takePicture posted, and that callback writes
		// the file.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, TestDevice.DeviceCamera.pictures);
		assertEquals(1, saved().length);
	}

	@Test
	public void extraZoomBoxShowsTheOverlayAndCapturesItsFrame()
	{
		start();
		TestDevice.surfaceChanged(1920, 1080);
		CheckBox box = (CheckBox) zoom.findViewById(R.id.checkBox1);
		assertEquals(View.VISIBLE, box.getVisibility());
		// With hardware zoom the overlay starts hidden, and only the box shows it.
		assertEquals(View.INVISIBLE, BinocularZoom.imageV.getVisibility());

		box.setChecked(true);
		assertEquals(View.VISIBLE, BinocularZoom.imageV.getVisibility());
		// Still ticked after a pause, the box keeps capture on the overlay's frame.
		controller.pause().resume();
		zoom.findViewById(R.id.capture).performClick();
		// takePicture is never called: with the box ticked, the saved picture is the overlay's
		// current frame, sized like prevImage.
		assertEquals(0, TestDevice.DeviceCamera.pictures);
		Bitmap picture = BitmapFactory.decodeFile(saved()[0].getPath());
		assertEquals(BinocularZoom.prevImage.getWidth(), picture.getWidth());
		assertEquals(BinocularZoom.prevImage.getHeight(), picture.getHeight());

		box.setChecked(false);
		assertEquals(View.INVISIBLE, BinocularZoom.imageV.getVisibility());

		// Without hardware zoom the box is hidden and the overlay always shows.
		device.set("zoom-supported", "false");
		// A second start builds a new screen that reads the edited parameters, and the static
		// fields now point at it.
		start();
		assertEquals(View.INVISIBLE, zoom.findViewById(R.id.checkBox1).getVisibility());
		assertEquals(View.VISIBLE, BinocularZoom.imageV.getVisibility());
	}

	@Test
	public void softwareZoomCropsEachFrameIntoTheOverlayAndHandsTheBufferBack()
	{
		device.set("zoom-supported", "false");
		// With a single preview size, the frame is known to be 1280x720 for the crop numbers
		// below.
		device.set("preview-size-values", "1280x720");
		start();
		TestDevice.surfaceChanged(1920, 1080);
		((SeekBar) zoom.findViewById(R.id.seekBar1)).setProgress(50);

		byte[] frame = new byte[1280 * 720 * 3 / 2];
		shadowOf(camera()).invokePreviewCallback(frame);
		// At progress 50 the crop keeps a centred 704x396 region, 0.55 of each side of 1280x720:
		// left (1280 - 704) / 2 = 288, top (720 - 396) / 2 = 162.
		assertEquals(new Rect(288, 162, 992, 558), TestDevice.DeviceYuvImage.lastRect);
		Bitmap shown = ((BitmapDrawable) BinocularZoom.imageV.getDrawable()).getBitmap();
		assertEquals(1920, shown.getWidth());
		// The cropped frame is scaled to the preview's laid-out size: 1920 wide and as high as its
		// layout params.
		assertEquals(BinocularZoom.mCameraPreview.getLayoutParams().height, shown.getHeight());
		List<byte[]> buffers = shadowOf(camera()).getAddedCallbackBuffers();
		// The frame's own array is added back as the last callback buffer, ready for the camera to
		// fill with the next frame.
		assertSame(frame, buffers.get(buffers.size() - 1));
	}

	@Test
	public void captureButtonSavesTheTurnedPictureAndAllowsTheNext()
	{
		start();
		View capture = zoom.findViewById(R.id.capture);
		capture.performClick();
		// A second tap while the picture is pending waits for it and saves nothing.
		capture.performClick();
		// Nothing is written until the posted picture callback runs.
		assertEquals(0, saved().length);
		shadowOf(Looper.getMainLooper()).idle();
		File[] files = saved();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(30, picture.getWidth());
		// The 40x30 JPEG comes back 30x40, turned by the sensor's 90 degrees before it is saved.
		assertEquals(40, picture.getHeight());
		// The saved path was passed to MediaScannerConnection.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		// takePicture stopped the preview, and it is running again after the save.
		assertTrue(shadowOf(camera()).isPreviewing());

		capture.performClick();
		// The third tap reached takePicture, so the pending state was cleared by the save; the
		// ignored second tap was not counted.
		assertEquals(2, TestDevice.DeviceCamera.pictures);
	}

	@Test
	public void aPictureThatCannotBeSavedRestartsThePreviewAndSaysSo() throws Exception
	{
		start();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File folder = new File(dcim, "Binocular Zoom");
		// The app's folder is a file, so the picture cannot be written into it.
		assertTrue(folder.createNewFile());
		zoom.findViewById(R.id.capture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(camera()).isPreviewing());
		// The failed write ends in the not_saved toast and a restarted preview.
		assertEquals(zoom.getString(R.string.not_saved), ShadowToast.getTextOfLatestToast());

		// The app's folder is a link to a folder that is gone, so it cannot be made.
		assertTrue(folder.delete());
		Files.createSymbolicLink(folder.toPath(), new File(dcim, "gone/folder").toPath());
		zoom.findViewById(R.id.capture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(camera()).isPreviewing());
		// Two toasts in all, one for each failed save.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void flashButtonTogglesTheTorch()
	{
		start();
		ImageView flash = (ImageView) zoom.findViewById(R.id.flash);
		flash.performClick();
		// From off, the first tap turns the torch on and shows the flashon drawable.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.flashon, shadowOf(flash.getDrawable()).getCreatedFromResId());

		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertEquals(R.drawable.flashoff, shadowOf(flash.getDrawable()).getCreatedFromResId());

		// A camera with no flash mode is left as it is.
		device.remove("flash-mode");
		start();
		zoom.findViewById(R.id.flash).performClick();
		// The parameters still have no flash mode after the tap.
		assertNull(camera().getParameters().getFlashMode());
	}

	@Test
	public void foldersButtonOpensTheGallery()
	{
		start();
		zoom.findViewById(R.id.folders).performClick();
		assertEquals(CapturedImages.class.getName(), shadowOf(zoom).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutACameraTheSorryDialogClosesTheScreen()
	{
		// Makes Camera.open throw so the screen takes its no-camera path.
		TestDevice.DeviceCamera.broken = true;
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry!", shadowOf(dialog).getTitle().toString());
		assertEquals(zoom.getString(R.string.no_cam), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button's action takes effect only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(zoom.isFinishing());
	}

	@Test
	public void backFinishesAndBringsMainActivityForward()
	{
		start();
		zoom.onBackPressed();
		assertTrue(zoom.isFinishing());
		Intent main = shadowOf(zoom).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Clear-top with single-top reuses an existing MainActivity and removes the activities
		// above it, instead of stacking a new one.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(flags, main.getFlags() & flags);
	}

	@Test
	public void pauseReleasesTheCameraAndResumeRestartsThePreview()
	{
		start();
		TestDevice.surfaceChanged(1920, 1080);
		Camera first = camera();
		// The picture pending at the pause is lost with the camera; a capture after resume is allowed.
		zoom.findViewById(R.id.capture).performClick();
		((SeekBar) zoom.findViewById(R.id.seekBar1)).setProgress(50);
		// Pausing releases the camera and clears the static camera field.
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		assertNull(camera());

		// The reopened camera starts unzoomed and is set to the seek bar's level.
		device.setZoom(0);
		controller.resume();
		assertNotSame(first, camera());
		assertTrue(shadowOf(camera()).isPreviewing());
		// The seek bar is still at 50, which gives 30 on the new camera.
		assertEquals(30, camera().getParameters().getZoom());
		zoom.findViewById(R.id.capture).performClick();
		// Two pictures: the one lost at the pause and the one after resume, so the pause cleared
		// the pending state.
		assertEquals(2, TestDevice.DeviceCamera.pictures);
	}
}
