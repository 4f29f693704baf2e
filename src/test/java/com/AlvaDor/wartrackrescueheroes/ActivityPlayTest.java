/*
 * Tests ActivityPlay under Robolectric by sending messages to its static handler, dispatching
 * touch and key events, driving its lifecycle through the controller, and reading what the engine
 * prints to standard output. Before each test, launch swaps System.out for a buffer and starts the
 * activity through StartApp.launch. engineSaid drains the main looper, then takes and clears that
 * buffer, so each assertion sees only the lines printed since the previous call. send attaches a
 * Bundle to a message from ActivityPlay.mHandler and idles the looper, so the handler has run
 * before anything is checked. The URL tests talk to a loopback HttpServer made by serve, which the
 * after-method stops.
 */
package com.AlvaDor.wartrackrescueheroes;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockMakers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

/** The jobs of ActivityPlay, driven as the engine, the person, the ad service and Android drive them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPlayTest {

	/**
	 * The real standard output, kept so the after-method can put it back; otherwise later output
	 * would keep going into this test's buffer.
	 */
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private ActivityController<ActivityPlay> controller;
	private ActivityPlay activity;
	private HttpServer server;

	@Before
	public void launch() throws InterruptedException {
		// Redirected before the launch so that the launch's own engine lines, such as
		// AndroidSetPath and BackFromJava -100000, are captured; autoflush makes each println land
		// in the buffer at once.
		System.setOut(new PrintStream(engine, true));
		controller = StartApp.launch();
		activity = controller.get();
	}

	@After
	public void restoreConsoleAndStopTheServer() {
		System.setOut(console);
		// server is set only by serve, so tests that never start one, or that stop and null it
		// themselves, skip this.
		if (server != null) {
			server.stop(0);
		}
	}

	/** The engine's lines since the last call. */
	private String engineSaid() {
		// Idling first lets posted work, such as handler messages, ad deliveries and listener
		// calls, print before the buffer is read.
		idle();
		String lines = engine.toString();
		engine.reset();
		return lines;
	}

	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private void send(int what, Bundle data) {
		// obtainMessage ties the message to mHandler, so sendToTarget queues it there; it only
		// runs once the looper is idled.
		Message msg = ActivityPlay.mHandler.obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
		idle();
	}

	private static Bundle bundle(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	private RelativeLayout mainLayout() {
		return activity.findViewById(R.id.mainLayout);
	}

	@Test
	public void launchUnpacksTheDataAndAttachesTheGlView() {
		assertTrue(new File(activity.pathToDatas + "/DATAS/placeholder.txt").isFile());
		// The GL view must be the layout's first child.
		assertSame(ActivityPlay.mGLView, mainLayout().getChildAt(0));
		assertFalse(ActivityPlay.bWaitOnCreate);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		String said = engineSaid();
		// The engine gets the data folder and the files folder, each ending in a slash.
		assertTrue(said.contains("engine: AndroidSetPath " + activity.pathToDatas + "/DATAS/ " + activity.getFilesDir() + "/\n"));
		assertTrue(said.contains("engine: BackFromJava -100000"));
		assertEquals("Loading.\nPlease wait ...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void launchStartsNoGameAndSaysSoWhenTheDataCannotBeUnpacked() throws Exception {
		// A file where the data folder goes: its folders cannot be made, nor its files written.
		File files = new File(activity.pathToDatas);
		// Deletes the unpacked file, then its folder, then the root, because File.delete fails on
		// a folder that is not empty; the && chain stops at the first step that fails.
		assertTrue(new File(files, "DATAS/placeholder.txt").delete() && new File(files, "DATAS").delete() && files.delete() && files.createNewFile());
		// StartApp.launch stops waiting as soon as the latest dialog is no longer a
		// ProgressDialog, which here is the error alert.
		ActivityPlay again = StartApp.launch().get();
		assertEquals("The game data could not be unpacked.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(0, again.<RelativeLayout>findViewById(R.id.mainLayout).getChildCount());
		assertTrue(ActivityPlay.bWaitOnCreate);
	}

	@Test
	public void initDialogEndClosesTheLoadingDialogAndASecondIsHarmless() {
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		send(ActivityPlay.MSG_INITDIALOG_END, null);
		// The second end message arrives with the dialog already closed and must not throw.
		send(ActivityPlay.MSG_INITDIALOG_END, null);
		assertFalse(loading.isShowing());
	}

	/** Sends MSG_INITAD and gives the layout rules the banner got. */
	private RelativeLayout.LayoutParams initAd(int bBottom) {
		Bundle b = new Bundle();
		// The asserts below show that 1 puts the banner at the bottom and 0 at the top.
		b.putInt("bBottom", bBottom);
		send(ActivityPlay.MSG_INITAD, b);
		return (RelativeLayout.LayoutParams) ActivityPlay.adView.getLayoutParams();
	}

	@Test
	public void bannerGoesToTheBottomFreeAdHidesOneReceivedAndInitAdShowsItAgain() {
		assertEquals(RelativeLayout.TRUE, initAd(1).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertSame(mainLayout(), ActivityPlay.adView.getParent());
		assertEquals(View.VISIBLE, ActivityPlay.adView.getVisibility());
		// loadAd posts a delivery to the main looper; engineSaid idles it, so the listener has
		// received the ad before MSG_FREEAD, and that received ad is what gets hidden.
		ActivityPlay.adView.loadAd(new AdRequest());
		engineSaid();
		send(ActivityPlay.MSG_FREEAD, null);
		assertEquals(View.GONE, ActivityPlay.adView.getVisibility());
		assertEquals(RelativeLayout.TRUE, initAd(0).getRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertSame(mainLayout(), ActivityPlay.adView.getParent());
		assertEquals(View.VISIBLE, ActivityPlay.adView.getVisibility());
	}

	@Test
	public void bannerGoesToTheTopAndFreeAdLeavesItShownUntilOneIsReceived() {
		engineSaid();
		// Tells the listener no ad came; the engine hears -200000, and with nothing received,
		// MSG_FREEAD later leaves the banner visible.
		activity.onFailedToReceiveAd(ActivityPlay.adView, AdRequest.ErrorCode.NO_FILL);
		assertTrue(engineSaid().contains("engine: BackFromJava -200000"));
		assertEquals(RelativeLayout.TRUE, initAd(0).getRule(RelativeLayout.ALIGN_PARENT_TOP));
		send(ActivityPlay.MSG_FREEAD, null);
		assertEquals(View.VISIBLE, ActivityPlay.adView.getVisibility());
	}

	@Test
	public void interstitialIsShownWhenReceivedAndClosingStopsLoading() {
		Dialog loading = ShadowDialog.getLatestDialog();
		// send idles the looper, so the load, its delivery and the show all happen before the next
		// line.
		send(ActivityPlay.MSG_INITINTERAD, null);
		Dialog interstitial = ShadowDialog.getLatestDialog();
		assertNotSame(loading, interstitial);
		assertTrue(interstitial.isShowing());
		// A second load is pending while the ad is closed: closing stops it, so nothing more shows.
		ActivityPlay.mHandler.sendEmptyMessage(ActivityPlay.MSG_INITINTERAD);
		// Back cancels the dialog, which dismisses it; both the dismissal and the queued load are
		// run by the idle that follows.
		interstitial.onBackPressed();
		idle();
		assertFalse(interstitial.isShowing());
		assertSame(interstitial, ShadowDialog.getLatestDialog());
	}

	@Test
	public void freeInterAdStopsAPendingLoad() {
		Dialog loading = ShadowDialog.getLatestDialog();
		// Only queued: the delivery that the load posts while the looper is idled lands behind
		// MSG_FREEINTERAD, whose stop removes it, so no interstitial dialog ever appears.
		ActivityPlay.mHandler.sendEmptyMessage(ActivityPlay.MSG_INITINTERAD);
		send(ActivityPlay.MSG_FREEINTERAD, null);
		assertSame(loading, ShadowDialog.getLatestDialog());
	}

	private String askUrl(String url, float seconds) throws InterruptedException {
		// Drops earlier lines, so the loop below waits only for this request's answer.
		engineSaid();
		Bundle b = bundle("URLToStart", url);
		b.putFloat("timeout", seconds);
		send(ActivityPlay.MSG_STARTURL, b);
		// Polls up to 1000 × 10 ms, that is 10 s, because the answer comes in asynchronously
		// rather than on the next idle.
		for (int i = 0; i < 1000 && !engine.toString().contains("BackFromJava"); i++) {
			Thread.sleep(10);
		}
		return engineSaid();
	}

	@Test
	public void startUrlHandsTheNumberTheServerAnswers() throws Exception {
		// The path /42 makes the server answer with the body "42", which reaches the engine as 42.
		assertEquals("engine: BackFromJava 42\n", askUrl(serve() + "/42", 5));
	}

	@Test
	public void startUrlGivesMinus404ForAnyOtherBodyAFailureOrATimeout() throws Exception {
		String base = serve();
		// getPath decodes %0A to a newline, so the body is "42\n"; only a body that is exactly a
		// number is taken.
		assertEquals("engine: BackFromJava -404\n", askUrl(base + "/42%0A", 5));
		assertEquals("engine: BackFromJava -404\n", askUrl(base + "/text", 5));
		assertEquals("engine: BackFromJava -404\n", askUrl(base + "/missing", 5));
		// The server answers after 1.5 s: the 0.3 s timeout, as milliseconds, ends the wait first.
		assertEquals("engine: BackFromJava -404\n", askUrl(base + "/slow", 0.3f));
		// With the server stopped, the port refuses the connection, which also gives -404.
		server.stop(0);
		server = null;
		assertEquals("engine: BackFromJava -404\n", askUrl(base + "/42", 5));
	}

	/** Starts a loopback server and gives its URL: /slow answers 42 after 1.5 s, /missing 404, any other path its own text. */
	private String serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Dropping the leading slash turns "/42" into the body "42".
			String path = exchange.getRequestURI().getPath().substring(1);
			if (path.equals("slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				path = "42";
			}
			byte[] body = path.getBytes("UTF-8");
			// The length is declared before the body is written; /missing still sends its text,
			// with status 404.
			exchange.sendResponseHeaders(path.equals("missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void openUrlStartsTheBrowser() {
		send(ActivityPlay.MSG_OPENURL, bundle("URLToOpen", "http://example.org/news"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/news", intent.getDataString());
	}

	@Test
	public void deleteFileRemovesTheFile() throws Exception {
		File file = new File(activity.getFilesDir(), "save.dat");
		assertTrue(file.createNewFile());
		send(ActivityPlay.MSG_DELETEFILE, bundle("filename", file.getPath()));
		assertFalse(file.exists());
	}

	private MediaPlayer playMusic() {
		String path = activity.pathToDatas + "/DATAS/music.ogg";
		// MediaInfo(1000, 100) gives a duration of 1000 ms and a preparation delay of 100 ms,
		// which the idleFor calls in the tests step through.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 100));
		send(ActivityPlay.MSG_PLAYMUSIC, bundle("music", path));
		return ActivityPlay.mp;
	}

	private void setVolume(float vol) {
		Bundle b = new Bundle();
		b.putFloat("vol", vol);
		send(ActivityPlay.MSG_SETMUSICVOLUME, b);
	}

	@Test
	public void musicPlaysOnceAndTheEngineHearsItsEnd() {
		MediaPlayer mp = playMusic();
		// After 100 ms, preparation completes and playback starts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(mp.isPlaying());
		setVolume(0.25f);
		assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0f);
		engineSaid();
		// 1000 ms more reaches the end of the track; the completion sends -601 to the engine.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(mp.isPlaying());
		assertEquals("engine: BackFromJava -601\n", engineSaid());
		send(ActivityPlay.MSG_STOPMUSIC, null);
		// END is the state a released player reaches.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertNull(ActivityPlay.mp);
	}

	@Test
	public void volumeWaitsUntilTheMusicIsPreparedButStopDoesNot() {
		MediaPlayer mp = playMusic();
		// No time has passed, so the player is still preparing when the volume and stop messages
		// arrive.
		setVolume(0.25f);
		send(ActivityPlay.MSG_STOPMUSIC, null);
		assertTrue(shadowOf(mp).getLeftVolume() != 0.25f);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void messageDialogsShowTitleMessageAndOk() {
		int[] codes = { ActivityPlay.MSG_SHOWSIMPLEDIALOG, ActivityPlay.MSG_SHOWDIALOGFROMURL };
		for (int code : codes) {
			Bundle b = bundle("title", "Title " + code);
			b.putString("message", "Message " + code);
			send(code, b);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Title " + code, shadowOf(dialog).getTitle());
			assertEquals("Message " + code, shadowOf(dialog).getMessage());
			assertEquals("ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			assertFalse(shadowOf(dialog).isCancelable());
		}
	}

	/**
	 * Each row is {pointer id, x, y}; the id is stored as a float and cast back to int.
	 */
	private static MotionEvent touch(int action, float[][] pointers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = (int) pointers[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][1];
			coords[i].y = pointers[i][2];
		}
		// downTime and eventTime 0, then metaState 0, buttonState 0, x and y precision 1, and zero
		// deviceId, edgeFlags, source and flags.
		return MotionEvent.obtain(0, 0, action, pointers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithPointerIds() {
		float[] first = { 7, 10, 20 };
		float[] second = { 3, 30, 40 };
		// Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second pointer.
		int secondIndex = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		engineSaid();
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] { first }));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondIndex, new float[][] { first, second }));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] { first, second }));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondIndex, new float[][] { first, second }));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] { first }));
		ActivityPlay.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new float[][] { first }));
		// DOWN sends pointer 7, POINTER_DOWN at index 1 sends only pointer 3, MOVE sends every
		// pointer, POINTER_UP sends 3, UP sends 7, and CANCEL also ends as a button up; the engine
		// gets ids 7 and 3, not indexes 0 and 1.
		assertEquals("engine: AndroidLButtonDown 10 20 7\n"
				+ "engine: AndroidLButtonDown 30 40 3\n"
				+ "engine: AndroidMove 10 20 7\n"
				+ "engine: AndroidMove 30 40 3\n"
				+ "engine: AndroidLButtonUp 30 40 3\n"
				+ "engine: AndroidLButtonUp 10 20 7\n"
				+ "engine: AndroidLButtonUp 10 20 7\n", engineSaid());
	}

	@Test
	public void backMovesTheTaskBackWithoutFinishing() {
		// A full press, down then up, is sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheSoundsTheMusicAndTheBanner() {
		MediaPlayer mp = playMusic();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		engineSaid();
		controller.pause();
		assertEquals("engine: AndroidPauseAllWav\n", engineSaid());
		assertFalse(mp.isPlaying());
		controller.resume();
		// Resuming also hands -100000 to the engine, the same value it gets at launch.
		assertEquals("engine: AndroidResumeAllWav\nengine: BackFromJava -100000\n", engineSaid());
		assertTrue(mp.isPlaying());
	}

	@Test
	public void quitReleasesTheMusicUninitsTheEngineAndEndsTheProcess() {
		MediaPlayer mp = playMusic();
		engineSaid();
		controller.pause().stop().destroy();
		assertTrue(engineSaid().contains("engine: AndroidUninit\n"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertNull(ActivityPlay.mp);
		// ShadowProcess records the kill instead of ending the test process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void configChooserTakesTheDeepestDepthThenMostRedThenTheEarliest() throws Exception {
		// Depth 24 beats 16, which leaves indexes 1 to 3; red 8 beats 5, which leaves 2 and 3; the
		// earlier of those is 2.
		final int[][] depthAndRed = { { 16, 8 }, { 24, 5 }, { 24, 8 }, { 24, 8 }, { 16, 8 } };
		final EGLConfig[] configs = new EGLConfig[depthAndRed.length];
		for (int i = 0; i < configs.length; i++) {
			configs[i] = new EGLConfig() {
			};
		}
		EGL10 egl = mock(EGL10.class, withSettings().mockMaker(MockMakers.SUBCLASS).defaultAnswer(call -> {
			Object[] args = call.getArguments();
			// eglGetConfigs is called once with a null array to count the configs and once with an
			// array to fill; both report the count in args[3].
			if (call.getMethod().getName().equals("eglGetConfigs")) {
				if (args[1] != null) {
					System.arraycopy(configs, 0, (EGLConfig[]) args[1], 0, configs.length);
				}
				((int[]) args[3])[0] = configs.length;
			} else {
				// Any other call is an attribute query on one config, answered with its depth for
				// EGL_DEPTH_SIZE and its red for any other attribute.
				int index = Arrays.asList(configs).indexOf(args[1]);
				((int[]) args[3])[0] = depthAndRed[index][(Integer) args[2] == EGL10.EGL_DEPTH_SIZE ? 0 : 1];
			}
			return true;
		}));
		// GLSurfaceView has no getter for the chooser the activity set, so it is read through
		// reflection.
		Field chooser = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
		chooser.setAccessible(true);
		assertSame(configs[2], ((GLSurfaceView.EGLConfigChooser) chooser.get(ActivityPlay.mGLView)).chooseConfig(egl, null));
	}

	@Test
	public void rendererDrawsOnlyOnceTheSurfaceSizeIsHandedOver() throws Exception {
		Field field = ActivityPlay.class.getDeclaredField("myRenderer");
		field.setAccessible(true);
		MyRenderer renderer = (MyRenderer) field.get(activity);
		engineSaid();
		// Before any surface change, bReadyToRender is false, so no frame reaches the engine.
		renderer.onDrawFrame(null);
		assertEquals("", engineSaid());
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		assertEquals("engine: AndroidInit 800 480\nengine: AndroidRender\n", engineSaid());
	}
}
