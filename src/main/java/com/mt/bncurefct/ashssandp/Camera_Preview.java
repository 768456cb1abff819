/*
 * Hosts the camera preview surface and restarts the preview each time the surface changes, with
 * frames sent back to the owning activity. Each change also sizes this view and the overlay
 * ImageView to the preview's aspect, at full width and centred, and writes that size into
 * BinocularZoom's static fields. A static flag records whether a surface exists, so
 * BinocularZoom.onResume knows whether to start the preview itself.
 */
package com.mt.bncurefct.ashssandp;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class Camera_Preview extends SurfaceView implements SurfaceHolder.Callback {
	Context parentContext;
	/**
	 * Set by BinocularZoom on pause and resume; when it is null, surfaceChanged skips the camera
	 * work.
	 */
	Camera mCamera;
	SurfaceHolder mHolder = getHolder();
	static boolean utworzonoPowierzchnie;
	
	public Camera_Preview(Context context, Camera camera) {
		super(context);

		parentContext = context;
		mCamera = camera;
		mHolder.addCallback(this);

		// Older platforms need push buffers for a camera preview surface.
		if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB)
		{
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		utworzonoPowierzchnie = false;
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)  {
		if (mHolder.getSurface() == null){
			return;
		}
		utworzonoPowierzchnie = true;
		
		FrameLayout.LayoutParams parametersLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if(mCamera != null) {
			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e){
			}

			try {
				// The context must be an activity that implements PreviewCallback, as
				// BinocularZoom does.
				mCamera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) parentContext);
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e){
				Log.d("Zoomer", "Error starting camera preview: " + e.getMessage());
			}

			// At 90 or 270 degrees the preview is turned, so the size's sides swap: a screen 1080
			// wide with a 1920 x 1080 size gives 1080 / 1080 * 1920 = 1920 high. Unrotated, 1280 x
			// 720 on a screen 1920 wide gives 1080.
			if(BinocularZoom.resultRotation != 90 && BinocularZoom.resultRotation != 270) {
				parametersLayout.height = (int)((float)BinocularZoom._canvasSzer/BinocularZoom.csize.width * BinocularZoom.csize.height);
				parametersLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
				BinocularZoom.prevSzer = BinocularZoom._canvasSzer;
				BinocularZoom.prevWys = parametersLayout.height;
			}
			else {
				parametersLayout.height = (int)((float)BinocularZoom._canvasSzer/BinocularZoom.csize.height * BinocularZoom.csize.width);
				parametersLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
				BinocularZoom.prevSzer = BinocularZoom._canvasSzer;
				BinocularZoom.prevWys = parametersLayout.height;
			}

			parametersLayout.gravity = Gravity.CENTER;
			BinocularZoom.mCameraPreview.setLayoutParams(parametersLayout);
			// A blank bitmap, so that a capture made before the first frame still has an image to
			// save.
			BinocularZoom.prevImage = Bitmap.createBitmap(BinocularZoom._canvasSzer, parametersLayout.height, Bitmap.Config.RGB_565);
			BinocularZoom.imageV.setLayoutParams(parametersLayout);
		}
		Log.i("BinocularZoom", "surface changed "+ width +" x "+ height);
	}
}
