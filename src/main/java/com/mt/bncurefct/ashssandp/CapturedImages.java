/*
 * Builds a scrolling gallery in code, with no layout resource. It lists the files in
 * DCIM/<app_name>, sorts them by name in reverse order and decodes each one at reduced size into
 * its own ImageView inside a vertical LinearLayout. When the folder is missing or empty, a single
 * message takes the images' place.
 */
package com.mt.bncurefct.ashssandp;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Shows the pictures BinocularZoom saved in DCIM/<app_name>, newest first, or a message when
 * there are none.
 */
public class CapturedImages extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_name));
		// listFiles returns null when the folder does not exist or cannot be read, so a first run
		// before any capture takes the empty branch instead of failing.
		File[] pictures = mediaStorageDir.listFiles();

		if(pictures == null || pictures.length == 0) {
			TextView empty = new TextView(this);
			empty.setText(R.string.no_pictures);
			list.addView(empty);
		}
		else {
			// The names carry the capture time, so the reverse name order puts the newest first.
			Arrays.sort(pictures, Collections.reverseOrder());
			// A quarter of the width and height is enough for a list and keeps memory low.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;

			for(File picture : pictures) {
				ImageView image = new ImageView(this);
				image.setAdjustViewBounds(true);
				image.setImageBitmap(BitmapFactory.decodeFile(picture.getPath(), options));
				list.addView(image);
			}
		}

		// The list sits inside a ScrollView so that pictures below the screen's height can still
		// be reached.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
