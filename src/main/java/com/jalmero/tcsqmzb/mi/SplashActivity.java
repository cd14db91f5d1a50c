/*
 * Shows a splash logo full screen, then opens SnakeMi and closes itself. A background thread
 * counts time down from 30 in steps of 60 ms, so the switch happens after about 1.8 seconds.
 */
package com.jalmero.tcsqmzb.mi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements Runnable {
	private Handler mHandler;
	private View rootView;
	private List<Integer> list;

	/**
	 * The countdown in run; it reaches 0 after 30 steps, and the value -1 ends the loop.
	 */
	private int time = 30;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_splash_screen, null);
		setContentView(rootView);
		mHandler = new Handler();
		list = new ArrayList<Integer>();
		list.add(R.drawable.logo);
		list.add(R.drawable.logo);

		ImageView iv = rootView.findViewById(R.id.logo);
		iv.setImageResource(list.get(0));
		new Thread(this).start();
	}

	@Override
	public void run() {
		// At 0 it starts SnakeMi and finishes this activity once, then moves to -1 so the loop
		// exits after one more sleep.
		while (time >= 0) {
			try {
				if (time > 0) {
					time--;
				} else {
					if (time == 0) {
						Intent intent = new Intent(SplashActivity.this,
								SnakeMi.class);
						startActivity(intent);
						finish();
						time--;
					}
				}
				Thread.sleep(60L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
