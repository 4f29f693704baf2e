package com.AlvaDor.wartrackrescueheroes;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Joins the GL thread to the native game: a surface change hands its size to AndroidInit and sets
 * bReadyToRender; from then on each requested frame is drawn by AndroidRender.
 */
public class MyRenderer implements GLSurfaceView.Renderer {

	public volatile boolean bReadyToRender = false;

	public native void AndroidInit(int width, int height);
	public native void AndroidRender();

	public MyRenderer(Context context) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		AndroidInit(width, height);
		bReadyToRender = true;
	}

	public void onDrawFrame(GL10 gl) {
		if (bReadyToRender) {
			AndroidRender();
		}
	}
}
