/*
 * Robolectric shadows and helpers that give the camera tests a device. backCamera resets the
 * static state that the shadows and Camera_Preview keep between tests and registers camera 0.
 * DeviceCamera adds an open that can fail and a takePicture that answers later and counts its
 * calls. DeviceSurfaceView gives each SurfaceView one holder whose events the tests fire, and
 * DeviceYuvImage records the crop rectangle. Tests call backCamera before building an activity,
 * because the statics otherwise carry over from earlier tests.
 */
package com.mt.bncurefct.ashssandp;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;

/**
 * What the Robolectric device lacks and the tests supply: a back camera and its parameters, a
 * camera that fails to open, a JPEG from takePicture, a surface for the preview and YuvImage
 * compression.
 */
final class TestDevice {

	/**
	 * Resets the device to one back camera whose sensor is at the given orientation, and returns
	 * its parameters, which every Camera.open(0) shares, for the test to fill in.
	 */
	static Camera.Parameters backCamera(int orientation)
	{
		// Clearing first leaves exactly one camera registered, at index 0.
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(0, info);
		DeviceCamera.broken = false;
		DeviceCamera.pictures = 0;
		// Camera_Preview keeps this flag in a static, so it is reset here along with the shadow's
		// counters.
		Camera_Preview.utworzonoPowierzchnie = false;
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// Released at once so the screen can open camera 0 itself; only the parameters are kept.
		camera.release();
		return parameters;
	}

	/** Gives the camera screen's preview a surface of the given size, as a device would. */
	static void surfaceChanged(int width, int height)
	{
		((ShadowSurfaceView.FakeSurfaceHolder) BinocularZoom.mCameraPreview.getHolder()).emitSurfaceChanged(0, width, height);
	}

	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * broken makes open throw, picture is the JPEG every callback delivers, and pictures
		 * counts takePicture calls; all three are static and outlive a test unless reset.
		 */
		static boolean broken;
		static byte[] picture;
		static int pictures;
		@RealObject Camera camera;

		@Implementation
		protected static Camera open(int cameraId)
		{
			if(broken) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(cameraId);
		}

		/**
		 * Like a device, stops the preview and calls back later on the main looper, not from inside
		 * takePicture, and never once the camera is released.
		 */
		@Implementation
		protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg)
		{
			pictures++;
			stopPreview();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if(isReleased()) {
						return;
					}
					shutter.onShutter();
					// camera is the real Camera this shadow belongs to, passed as the callback's
					// Camera argument.
					jpeg.onPictureTaken(picture, camera);
				}
			});
		}
	}

	@Implements(SurfaceView.class)
	public static class DeviceSurfaceView extends ShadowSurfaceView {
		/**
		 * One holder per SurfaceView, so surfaceChanged reaches the callbacks that the preview
		 * registered on it.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return new Surface();
			}
		};

		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
	}

	/** Compresses the cropped rectangle to a JPEG of its size, with blank pixels. */
	@Implements(YuvImage.class)
	public static class DeviceYuvImage {
		static Rect lastRect;

		@Implementation
		protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream)
		{
			// Copied, because the caller may change or reuse its Rect after compressing.
			lastRect = new Rect(rectangle);
			return Bitmap.createBitmap(rectangle.width(), rectangle.height(), Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}
}
