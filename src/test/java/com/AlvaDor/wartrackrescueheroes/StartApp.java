package com.AlvaDor.wartrackrescueheroes;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: Robolectric hosts Android, which starts the launcher activity ActivityPlay;
 * once UnpackTask has attached the GL view, it prints what the screen holds. The engine stand-in
 * prints its own lines ("engine: ...").
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Creates, starts and resumes ActivityPlay, then runs the main looper until the GL view is
	 * attached, or until a message has replaced the loading dialog.
	 */
	static ActivityController<ActivityPlay> launch() throws InterruptedException {
		ActivityController<ActivityPlay> controller = Robolectric.buildActivity(ActivityPlay.class).setup();
		for (int i = 0; ActivityPlay.bWaitOnCreate && ShadowDialog.getLatestDialog() instanceof ProgressDialog && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return controller;
	}

	@Test
	public void start() throws InterruptedException {
		ViewGroup layout = launch().get().findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			System.out.println("mainLayout holds " + layout.getChildAt(i).getClass().getName());
		}
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog showing " + dialog.isShowing() + ": " + shadowOf(dialog).getMessage());
	}
}
