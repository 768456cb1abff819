/*
 * Runs a full-screen magnifier on the back camera. A seek bar, or the volume keys in steps of 20,
 * sets a zoom level that drives hardware zoom. When hardware zoom is missing or the extra zoom box
 * is ticked, the zoom level also drives a cropped, rotated and rescaled copy of each preview
 * frame, shown in an ImageView over the preview. onPause releases the camera and onResume reopens
 * it. Static fields share the screen size, preview size, rotation and overlay bitmap with
 * Camera_Preview, which sizes the overlay once the surface exists. Captures become timestamped
 * JPEGs under DCIM, made either by takePicture or from the last cropped frame.
 */
package com.mt.bncurefct.ashssandp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BinocularZoom extends AppCompatActivity implements Camera.PreviewCallback {
	/**
	 * True while no takePicture is pending; it is cleared when one starts and set again once the
	 * picture callback restarts the preview, so a tap in between is ignored.
	 */
	protected boolean moznaRobicFote = true;
	private AudioManager mgr;
	private Camera mCamera;
	ImageView capture, flash, folders;
	Camera.Parameters parameters;
	/**
	 * Static so that Camera_Preview.surfaceChanged can set its layout through it.
	 */
	static Camera_Preview mCameraPreview;
	private Resources res;
	private Camera.PictureCallback mPicture;
	private Camera.ShutterCallback shutterCallback;
	BitmapFactory.Options options = new BitmapFactory.Options();
	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	static boolean zoomSupp;
	/**
	 * Screen size in pixels, measured in onCreate before the camera opens; the preview size is
	 * matched to its aspect, and Camera_Preview scales views to its width.
	 */
	static int _canvasSzer;
	static int _canvasWys;
	int volumeSet;
	/**
	 * Display angle in degrees from cameraOrientation; Camera_Preview swaps the preview's sides
	 * when it is 90 or 270.
	 */
	static int resultRotation;
	private CheckBox extraZoomCheckbox;
	private FrameLayout viewFrameLayout;
	static ImageView imageV;
	private SeekBar zoomSeekbar;
	/**
	 * Last seek bar progress; openCamera reapplies it as hardware zoom and onPreviewFrame turns it
	 * into the crop.
	 */
	int wartoscZoom;
	private Rect rect;
	/**
	 * Overlay size written by Camera_Preview.surfaceChanged; each cropped frame is scaled to it.
	 */
	static int prevSzer, prevWys;
	/**
	 * Latest cropped and rotated frame, or a blank bitmap before the first one arrives; the
	 * capture path that skips takePicture saves it.
	 */
	static Bitmap prevImage;
	/**
	 * True means captures use takePicture; false means they save prevImage. Set by openCamera and
	 * by the extra zoom box.
	 */
	static boolean trybPreview;
	/**
	 * Preview size picked by choosePreviewSize; it also sizes the callback buffer and the layout
	 * in Camera_Preview.
	 */
	static Camera.Size csize;
	/**
	 * Rotation by resultRotation, applied to both taken pictures and cropped frames so they come
	 * out turned the same way as the screen.
	 */
	private Matrix mtx;
	/**
	 * Hardware zoom index limit, only set and read when zoomSupp is true.
	 */
	private int maxZoom;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		res = getResources();

		// RGB_565 takes two bytes per pixel instead of four, halving the memory of each decoded
		// frame or picture; inScaled off keeps the decoded size equal to the JPEG's.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inScaled = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			options.inMutable = true;
		}

		if(mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		// requestWindowFeature has to come before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Display.getSize needs HONEYCOMB_MR2; older devices report the size through
		// DisplayMetrics.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Display disp = getWindowManager().getDefaultDisplay();
			Point p = new Point();
			disp.getSize(p); 
			_canvasSzer = p.x;
			_canvasWys = p.y;
		}
		else {
			DisplayMetrics metr = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metr);
			_canvasSzer = metr.widthPixels; 
			_canvasWys = metr.heightPixels;
		}

		// Must follow the size measurement and the res assignment, because choosing a preview size
		// reads the screen size and noCameraDetect reads res. It also runs before the check box
		// exists, so trybPreview starts true whenever hardware zoom is supported.
		openCamera();

		viewFrameLayout = new FrameLayout(this);
		mCameraPreview = new Camera_Preview(this, mCamera);

		View controlView = LayoutInflater.from(BinocularZoom.this).inflate(R.layout.activity_binocular_zoom, null);

		viewFrameLayout.addView(mCameraPreview);
		imageV = new ImageView(this);
		// The overlay sits above the preview in the frame layout, and the inflated controls are
		// added on top of both.
		viewFrameLayout.addView(imageV, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Without hardware zoom the cropped overlay is the only magnification, so it shows from
		// the start.
		if(zoomSupp) {
			imageV.setVisibility(View.INVISIBLE);
		}
		else {
			imageV.setVisibility(View.VISIBLE);
		}

		viewFrameLayout.addView(controlView);
		setContentView(viewFrameLayout);

		// Reused for every frame's crop; onPreviewFrame resets its bounds each time.
		rect = new Rect(0,0,_canvasSzer,_canvasWys);
		extraZoomCheckbox = (CheckBox) findViewById(R.id.checkBox1);
		extraZoomCheckbox.setChecked(false);

		if(!zoomSupp) {
			extraZoomCheckbox.setVisibility(View.INVISIBLE);
		}

		// Ticking shows the cropped overlay and switches captures to saving it; unticking returns
		// to the plain preview and to takePicture.
		extraZoomCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked)
				{
					imageV.setVisibility(View.VISIBLE);
					trybPreview = false;
				} else
				{
					imageV.setVisibility(View.INVISIBLE);
					trybPreview = true;
				}
			}

		});

		// Runs after takePicture. The preview stays stopped until startPreview here, and
		// moznaRobicFote is set again on every path so capture can resume.
		mPicture  = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {

				final File pictureFile = getOutputMediaFile();
				if (pictureFile == null){
					camera.startPreview();
					Toast.makeText(BinocularZoom.this, R.string.not_saved, Toast.LENGTH_SHORT).show();
					moznaRobicFote = true;
					return;
				}

				try {

					// The JPEG is decoded and rotated by mtx so that the saved file is turned the
					// same way the preview is shown.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
					FileOutputStream fos = new FileOutputStream(pictureFile);
					adjustedBitmap.compress(CompressFormat.JPEG, 100, fos);
					fos.close();
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] {pictureFile.getPath()}, new String[] {"image/jpeg"}, null);
				} catch (IOException e) {
					Toast.makeText(BinocularZoom.this, R.string.not_saved, Toast.LENGTH_SHORT).show();
				}
				camera.startPreview();
				moznaRobicFote = true;
			}
		};

		// Plays a UI sound at the shutter moment; mgr is assigned later in onCreate, before any
		// capture can be started.
		shutterCallback = new Camera.ShutterCallback() {
			@Override
			public void onShutter() {
				mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
			}
		};

		flash = (ImageView) findViewById(R.id.flash);
		capture = (ImageView) findViewById(R.id.capture);
		folders = (ImageView) findViewById(R.id.folders);
		zoomSeekbar = (SeekBar) findViewById(R.id.seekBar1);
		zoomSeekbar.setProgress(0);
		
		// onProgressChanged also fires for setProgress calls, so the volume keys go through this
		// same path.
		zoomSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				wartoscZoom = progress;

				if(zoomSupp) {
					// Treats progress as a percentage of the camera's zoom index; e.g. progress 50
					// with maxZoom 30 gives index 15.
					parameters.setZoom((int)((progress/100f) * maxZoom));

					if(mCamera != null) {
						mCamera.setParameters(parameters);
					}
				}
			}
		});

		mgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		volumeSet = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		onClicks();
	}

	/**
	 * Acts only when no camera is held, so the onResume call right after onCreate does nothing. It
	 * configures zoom, white balance, focus and preview size, attaches the buffered frame
	 * callback, sets orientation and queues one frame buffer; if the camera cannot be opened it
	 * shows the no-camera dialog and returns.
	 */
	private void openCamera()
	{
		if(mCamera == null) {

			mCamera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);

			if (mCamera == null) {
				noCameraDetect();
				return;
			}

			parameters = mCamera.getParameters();

			zoomSupp = parameters.isZoomSupported();

			if(zoomSupp) {
				maxZoom = parameters.getMaxZoom();
				// A camera reopened on resume starts unzoomed, so the seek bar's level is set again.
				parameters.setZoom((int)((wartoscZoom/100f) * maxZoom));
			}

			// A new camera has no picture pending. After a pause, a ticked extra zoom box keeps
			// capture on the cropped frame.
			moznaRobicFote = true;
			if (zoomSupp) {
				trybPreview = extraZoomCheckbox == null || !extraZoomCheckbox.isChecked();
			} else {
				trybPreview = false;
			}

			if (parameters.getWhiteBalance() != null) {
				parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}

			// Continuous video focus keeps refocusing without autoFocus calls; devices without it
			// keep their default mode.
			List<String> list = mCamera.getParameters().getSupportedFocusModes();

			if(list != null && list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			// The preview size has to be in parameters before setParameters pushes them to the
			// camera.
			choosePreviewSize();
			mCamera.setParameters(parameters);
			// With a buffered callback, frames arrive only while a buffer is queued, which is why
			// onPreviewFrame always hands the buffer back.
			mCamera.setPreviewCallbackWithBuffer(this);

			cameraOrientation();
			// With a single buffer, frames that arrive while onPreviewFrame is still busy are
			// dropped rather than queued.
			int bufforIlosc = 1;

			int bitsPerPixel = ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat());
			// Bytes in one frame; for a 12-bit format such as NV21, 1920 x 1080 needs 1920 * 1080
			// * 1.5 = 3,110,400 bytes.
			int bufferSize = (int) (csize.height * csize.width * (bitsPerPixel/8.0));

			for(int ile=0;ile < bufforIlosc; ile++)
				mCamera.addCallbackBuffer(new byte[bufferSize]);
		}
	}

	/**
	 * Picks the preview size for the screen's aspect, falls back to the first supported size when
	 * none is close enough, and writes it into parameters; csize keeps the choice.
	 */
	private void choosePreviewSize()
	{
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

		if(sizes == null) {
			noCameraDetect();
		}
		else
			csize = getOptimalPreviewSize(sizes, _canvasSzer, _canvasWys);

		if(csize == null) {
			csize = sizes.get(0);
		}

		parameters.setPreviewSize(csize.width, csize.height);

		for(Camera.Size s : sizes) {
			Log.d("Zoomin", "sizes "+ s.width+" x "+ s.height);
		}

		Log.d("Zoomin", "sel size "+ csize.width + " x "+ csize.height);
	}

	/**
	 * Keeps sizes whose height/width ratio is within 0.1 of the screen's and returns the tallest,
	 * or null when none fits. E.g. a 1920 x 1080 screen gives 0.5625; 640 x 480 (0.75) is skipped,
	 * and between 1280 x 720 and 1920 x 1080, 1080 lies closer to Integer.MAX_VALUE, so 1920 x
	 * 1080 wins.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) h / w;

		if (sizes == null) {
			return null;
		}
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Among sizes with a matching aspect ratio, the tallest one wins
		int targetHeight = Integer.MAX_VALUE;

		for (Camera.Size size : sizes) {
			double ratio = (double) size.height / size.width;

			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		return optimalSize;
	}

	/**
	 * Shows a non-cancelable dialog whose only button releases any held camera and closes the
	 * activity.
	 */
	private void noCameraDetect()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(BinocularZoom.this);
		alert.setTitle("Sorry!");
		alert.setCancelable(false);
		alert.setMessage(res.getString(R.string.no_cam));

		alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface	dialog, int which) {
				dialog.cancel();
				
				if(mCamera != null) {
					releaseCamera();
				}

				BinocularZoom.this.finish();
			}
		});

		alert.create().show();
	}


	/**
	 * The volume keys move the seek bar by 20, kept between 0 and its max, and are consumed so the
	 * stream volume does not change; the camera key captures; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int wartosc = zoomSeekbar.getProgress();
		int krok = 20;

		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			wartosc = wartosc - krok;

			if(wartosc < 0) wartosc = 0;
			zoomSeekbar.setProgress(wartosc);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			wartosc = wartosc + krok;

			if(wartosc > zoomSeekbar.getMax()) wartosc = zoomSeekbar.getMax();
			zoomSeekbar.setProgress(wartosc);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_CAMERA) {
			captureFromCameraKey();
			return true;
		}
	
		return super.onKeyDown(keyCode,event);

	}
	
	/**
	 * Hardware capture only in preview mode with a camera and no capture pending; a tap while one
	 * is pending does nothing; otherwise the last cropped frame in prevImage is saved.
	 */
	protected void captureFromCameraKey()
	{
		if(trybPreview == true && mCamera != null && moznaRobicFote) {
			mCamera.takePicture(shutterCallback, null, mPicture);
			moznaRobicFote = false;
			return;
		}
		if(trybPreview == true && !moznaRobicFote) {
			return;
		}

		File pictureFile = getOutputMediaFile();
		if(pictureFile == null) {
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			if(prevImage != null)
				prevImage.compress(CompressFormat.JPEG, 100, fos);
			fos.close();
			MediaScannerConnection.scanFile(getApplicationContext(), new String[] {pictureFile.getPath()}, new String[] {"image/jpeg"}, null);
			mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns a path in DCIM under a folder named after the app-name string, or null when the
	 * folder cannot be made. The name has second resolution, so two captures in the same second
	 * share it and the later write replaces the earlier file.
	 */
	private File getOutputMediaFile(){

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), res.getString(R.string.app_name));

		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()){
				return null;
			}
		}
		
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator +	"IMG_" + timeStamp + ".jpg");
		
		Intent scant = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(mediaFile));
		sendBroadcast(scant);
		
		return mediaFile;
	}

	/**
	 * Derives the preview angle from the camera's mounting angle and the screen rotation. E.g. a
	 * back camera mounted at 90 on a screen at ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and at
	 * ROTATION_90 it gives 0. Front cameras are also mirrored, hence their extra step. The same
	 * angle goes into mtx.
	 */
	private void cameraOrientation() {
		android.hardware.Camera.CameraInfo info =
				new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		int rotation = getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		resultRotation = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			resultRotation = (info.orientation + degrees) % 360;
			resultRotation = (360 - resultRotation) % 360;  // compensate the mirror
		} else {  // back-facing
			resultRotation = (info.orientation - degrees + 360) % 360;
		}

		Log.d("Zoomer", "orient: "+ resultRotation);
		mCamera.setDisplayOrientation(resultRotation);
		mtx = new Matrix();
		mtx.postRotate(resultRotation);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	private Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e){
		}	
		return c; 
	}

	public static Camera getCameraInstance(int cameraId){
		Camera c = null;
		try {
			c = Camera.open(cameraId); // attempt to get a Camera instance
		}
		catch (Exception e){
		}
		return c; 
	}
	
	/**
	 * Stops frames and detaches the preview's surface callback before release, so neither
	 * onPreviewFrame nor surfaceChanged reaches a released camera. A failing stopPreview is
	 * ignored. mCamera is left null so that openCamera reopens it.
	 */
	private void releaseCamera() {
		if (mCamera != null){
			try {
			mCamera.stopPreview();
		} 
		catch (Exception e){
		}
			mCamera.setPreviewCallbackWithBuffer(null);
			mCameraPreview.getHolder().removeCallback(mCameraPreview);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override 
	protected void onPause() {
		super.onPause();
		releaseCamera();
		// mCamera is null by now, so this clears the preview's copy too.
		mCameraPreview.mCamera = mCamera;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the camera after onPause; right after onCreate a camera is already held and this
		// does nothing.
		openCamera();
		mCameraPreview.mCamera = mCamera;
		mCameraPreview.getHolder().addCallback(mCameraPreview);

		// If the surface survived the pause, surfaceChanged will not run again, so the preview is
		// started here; otherwise surfaceChanged starts it.
		if(Camera_Preview.utworzonoPowierzchnie && mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mCameraPreview.mHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mCamera.startPreview();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    private void onClicks()
    {
    	folders.setOnClickListener(new View.OnClickListener() {
   		 
            public void onClick(View v) {                
               Intent i = new Intent( getApplicationContext(), CapturedImages.class);
   			   startActivity(i); 
            }
        });
        // Capture the image
        capture.setOnClickListener(new View.OnClickListener() {
 
            public void onClick(View v) {
            	captureImage();
            }
        });
        
        // Turn Flash On and Off
        flash.setOnClickListener(new View.OnClickListener() {
 
            public void onClick(View v) {
            	toggleFlash();
            }
        });
    }

    /**
     * OFF switches to TORCH; any other mode switches to OFF. A camera with no flash setting
     * reports null and is left as it is.
     */
    private void toggleFlash()
    {
		if(mCamera!=null && mCamera.getParameters().getFlashMode() != null) {
			parameters = mCamera.getParameters();
			Log.i("ZOOMIN+", "parameters flash mode "+ parameters.getFlashMode());

			if(parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)){
				flash.setImageResource(R.drawable.flashon);
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				Log.i("ZOOMIN+", "wlacz flash"+ parameters.getFlashMode());
			} else {
				// flash is on then turn off
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				flash.setImageResource(R.drawable.flashoff);
			}
			
			if(parameters.getFlashMode() != null) {
				mCamera.setParameters(parameters);
			}
			
			mCamera.startPreview();
		}
    }
 
    /**
     * Follows the same rules as captureFromCameraKey, for the on-screen button; on every path that
     * gets past the pending check it also rereads the notification volume into volumeSet.
     */
    private void captureImage()
    {
		if(trybPreview == true && mCamera != null && moznaRobicFote) {
			mCamera.takePicture(shutterCallback, null, mPicture);
			moznaRobicFote = false;
			return;
		}
		if(trybPreview == true && !moznaRobicFote) {
			return;
		}

		File pictureFile = getOutputMediaFile();
		if(pictureFile != null) {
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				if(prevImage != null)
					prevImage.compress(CompressFormat.JPEG, 100, fos);
				fos.close();
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] {pictureFile.getPath()}, new String[] {"image/jpeg"}, null);
				mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
			} catch (IOException e) {
			}
		}

    	volumeSet = mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

	/**
	 * Runs for each buffered frame. When the overlay is in use, it crops the frame's centre by the
	 * zoom level, compresses the crop to JPEG, decodes it, rotates it by mtx, scales it to the
	 * overlay size and shows it. The buffer always goes back to the camera, or frames would stop
	 * arriving.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(zoomSupp == false || (zoomSupp == true && extraZoomCheckbox.isChecked()))
		{
			// Convert to Bitmap
			Camera.Parameters parameters = camera.getParameters();
			int width = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;

			// Reset so that the stream holds only this frame's JPEG.
			byteArrayOutputStream.reset();

			// At most 45% is cut from each side. Progress 100 keeps the middle 10%, a 10x crop.
			// Progress 50 on a frame 1920 wide gives left 432 and right 1488, which is 1056 pixels
			// wide.
			float zoom = wartoscZoom/100f*0.45f;
			rect.set((int)(width * zoom), (int)(height * zoom), (int)(width - width * zoom), (int)(height - height * zoom));

			YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
			boolean compressed = yuv.compressToJpeg(rect, 100, byteArrayOutputStream);

			// A failed compression still returns the buffer before leaving.
			if(compressed == false) {
				camera.addCallbackBuffer(data);
				return;
			}

			byte[] byteForBitmap = byteArrayOutputStream.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteForBitmap, 0, byteForBitmap.length, options);
			prevImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
			prevImage = Bitmap.createScaledBitmap(prevImage, prevSzer, prevWys, true);
			imageV.setImageBitmap(prevImage);
		}
		try {
			camera.addCallbackBuffer(data);
		}
		catch(Exception e) {
			Log.e("Zoomer", "addCallbackBuffer error");
		}
	}

	/**
	 * Finishes through the default handling, then returns to MainActivity; CLEAR_TOP with
	 * SINGLE_TOP reuses an instance already in the task and removes anything above it.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
