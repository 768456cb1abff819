/*
 * Builds CapturedImages with Robolectric and reads what it shows by walking the content view down
 * to the ScrollView and then to the list inside it. One test writes two JPEGs of different widths,
 * so both the order and the quarter-size decode can be read from the bitmap widths. The other test
 * runs with no folder and expects the message.
 */
package com.mt.bncurefct.ashssandp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The gallery: the pictures in DCIM/<app_name>, or a message when there are none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CapturedImagesTest {

	private static ViewGroup shown()
	{
		Activity gallery = Robolectric.buildActivity(CapturedImages.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		// The content root's first child is the ScrollView, and the ScrollView's first child is
		// the list, matching how CapturedImages nests them.
		return (ViewGroup) scroll.getChildAt(0);
	}

	@Test
	public void showsEachSavedPictureNewestFirst() throws Exception
	{
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Binocular Zoom");
		folder.mkdirs();
		String[] names = {"IMG_20260101_120000.jpg", "IMG_20260102_120000.jpg"};
		for(int i = 0; i < names.length; i++) {
			FileOutputStream fos = new FileOutputStream(new File(folder, names[i]));
			// Widths 80 and 120, both 60 high; the file with the later timestamp in its name gets
			// the wider picture.
			Bitmap.createBitmap(80 + 40 * i, 60, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		}

		ViewGroup list = shown();
		assertEquals(2, list.getChildCount());
		// A quarter of each side: the newer, 120 wide, comes first.
		assertEquals(30, ((BitmapDrawable) ((ImageView) list.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertEquals(20, ((BitmapDrawable) ((ImageView) list.getChildAt(1)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void saysSoWhenThereAreNoPictures()
	{
		ViewGroup list = shown();
		assertEquals(1, list.getChildCount());
		// This is the text of R.string.no_pictures that the empty branch shows.
		assertEquals("No pictures captured yet.", ((TextView) list.getChildAt(0)).getText().toString());
	}
}
