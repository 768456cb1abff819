/*
 * Launcher screen whose whole content is one button built in code; a tap starts BinocularZoom from
 * the application context.
 */
package com.mt.bncurefct.ashssandp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher: one button that opens the camera screen. BinocularZoom brings it forward on back.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Button open = new Button(this);
		open.setText(R.string.open_camera);
		open.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), BinocularZoom.class));
			}
		});
		// The button is the content view's only child, and MainActivityTest finds and clicks it
		// that way.
		setContentView(open);
	}
}
