/*
 * A progress bar fixed in indeterminate mode, which SnakeMi hands to the engine as its loading
 * view.
 */
package com.jalmero.tcsqmzb.mi;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * 游戏加载时由引擎显示的视图
 */
public class GameLoadingView extends ProgressBar {
	public GameLoadingView(Context context) {
		super(context);
		setIndeterminate(true);
	}
}
