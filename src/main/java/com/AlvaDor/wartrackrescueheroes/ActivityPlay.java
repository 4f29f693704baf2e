/*
 * Runs the native game inside an Android activity. onCreate builds the GL view, starts unpacking
 * the bundled data archive on a background thread behind a progress dialog, sets up banner and
 * interstitial ads, and gives the native library its data and write paths; the GL view joins the
 * layout only after unpacking succeeds. Touches go to the native side per pointer, while mHandler
 * turns message codes into the static ap_ helpers for music, dialogs, URLs, ads and file deletion.
 * Results return to native code through BackFromJava. Music state lives in the static mp and
 * bMpPrepared, which the play, stop, volume, pause and resume paths all read.
 */
package com.AlvaDor.wartrackrescueheroes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ParseException;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ActivityPlay extends Activity implements SensorEventListener, AdListener
{

	/**
	 * Values matched against msg.what in mHandler; a code with no case there reaches the empty
	 * default and does nothing.
	 */
	public static final int MSG_PLAYMUSIC = 1;
	public static final int MSG_SHOWSIMPLEDIALOG = 2;
	public static final int MSG_SHOWDIALOGFROMURL = 3;
	public static final int MSG_DELETEFILE = 4;
	public static final int MSG_OPENURL = 5;
	public static final int MSG_STARTURL = 6;
	public static final int MSG_INITAD = 7;
	public static final int MSG_FREEAD = 8;
	public static final int MSG_INITINTERAD = 9;
	public static final int MSG_FREEINTERAD = 10;
	public static final int MSG_STARTVIDEO = 11;
	public static final int MSG_STOPVIDEO = 12;
	public static final int MSG_SETMUSICVOLUME = 13;
	public static final int MSG_STOPMUSIC = 14;
	public static final int MSG_REQUESTPURCHASEPRODUCTDATA = 16;
	public static final int MSG_REQUESTPURCHASEPAYMENT = 17;
	public static final int MSG_INITDIALOG_END = 18;
	
	private static final float TWO_INV_PI=(float)(2.0f / Math.PI);
	
	static {
			// Loaded when the class initializes, so both libraries are in place before any native
			// method below is called.
			System.loadLibrary("DGLIB");
			System.loadLibrary("DG");
	}

	/**
	 * Set in onCreate to <external storage>/Android/data/<package>/<app_name>/files; the archive
	 * is extracted here and its DATAS subfolder is handed to native code.
	 */
	public String pathToDatas;
	/**
	 * Last created activity, used by the static MessageDlg and ap_OpenURL wherever they need a
	 * Context.
	 */
	public static Context stContext = null;
	static RelativeLayout.LayoutParams adsParams; 
	/**
	 * Main layout from R.layout.play; the GL view is added after unpacking and the banner whenever
	 * ap_InitAD runs.
	 */
	static RelativeLayout layout; 

	
	/**
	 * Assigned by the MyGLSurfaceView constructor, not here, so it is null until mGLView is built.
	 */
	private MyRenderer myRenderer = null;
	public static MyGLSurfaceView mGLView;
	
	/**
	 * Reports results to the native side: the HTTP reply code, banner receive and fail codes, and
	 * music completion.
	 */
	public static native int BackFromJava (int androidresult);

	public static native void AndroidPauseAllWav ();
	public static native void AndroidResumeAllWav ();
	
	/**
	 * Pointer IDs stay stable while a finger is down, so the native side can follow each finger
	 * across events.
	 */
	public static native void AndroidLButtonDown (float x,float y, int pointerID);
	public static native void AndroidLButtonUp (float x,float y, int pointerID);
	public static native void AndroidMove (float x,float y, int pointerID);

	public native void AndroidSetPath (String DatasPath, String WritePath);
	public native void AndroidUninit();
	public native void AndroidGameKeyDown(int keycode);
	public native void AndroidGameKeyUp(int keycode);
	
	/**
	 * Set true in onCreate and false once onPostExecute has attached the GL view.
	 */
	public static Boolean bWaitOnCreate = true;

	// Unpacks the bundled data archive on a background thread
	private class UnpackTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Extracts every archive entry under pathToDatas, deleting any existing file first. An
		 * IOException stops the remaining entries and returns 0. A file's parent folder exists
		 * only if a directory entry for it came earlier.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				// Matches the output buffer size; read returns -1 at the end of the current entry,
				// which ends the copy for that entry only.
				byte data[] = new byte[2048];

				Resources res = getResources();
				ZipInputStream zip_is = new ZipInputStream(res.openRawResource(R.raw.datas_zip));

				ZipEntry entry;
				while ((entry = zip_is.getNextEntry()) != null) {
					// Entry names are joined to pathToDatas as they are; for example, an entry
					// "DATAS/a.bin" becomes pathToDatas/DATAS/a.bin.
					String newfile = pathToDatas + File.separator + entry.getName();
					File f=new File(newfile);
					// For a directory, delete only succeeds if it is empty and its result is
					// ignored; mkdirs then keeps an existing folder as it is.
					if (f.exists()) {
						f.delete();
					}
					if (!entry.isDirectory()) {
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(newfile), 2048);

						int byte_count;
						while ((byte_count = zip_is.read(data, 0, 2048)) != -1) {
							out.write(data, 0, byte_count);
						}
						out.flush();
						out.close();
					} else {
						f.mkdirs();
					}
					zip_is.closeEntry();
				}
				zip_is.close();

			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}

			return 1;
		}

		/**
		 * Runs on the UI thread. The GL view is attached only after extraction, so its surface and
		 * renderer start once the data files are on disk. If extraction failed, the game does not
		 * start and a message says so.
		 */
		@Override
		protected void onPostExecute(Integer value) {
			if (value!=1) {
				MessageDlg("Error", "The game data could not be unpacked.");
				return;
			}

			// Runs on the UI thread, so adding the view here is allowed; the GL surface is created
			// only after this point.
			layout.addView(mGLView);
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			ActivityPlay.bWaitOnCreate=false;
		}
	}	

	
    class MyGLSurfaceView extends GLSurfaceView {


    	MyRenderer mRenderer;
    	/**
    	 * Red channel bits of the config that better last picked; 8 until a config has been
    	 * chosen.
    	 */
    	public int valred=8;

		
        public MyGLSurfaceView(Activity context) {
            super(context);

            myRenderer = new MyRenderer(context);
            
            setEGLConfigChooser(
            		new EGLConfigChooser() {
            			
			   			// Keeps the config with the larger depth buffer, breaks ties by the larger
			   			// red size, and keeps a on a full tie, so the earlier of equal configs
			   			// wins. For example, a with depth 16 and red 5 against b with depth 16 and
			   			// red 8 gives b, and valred becomes 8.
			   			private EGLConfig better(EGLConfig  a, EGLConfig  b, EGL10  egl, EGLDisplay  display) {
			    			if (a == null) return b;
			    			int[] value = new int[1];
			    			EGLConfig best = a;
			    			egl.eglGetConfigAttrib(display, a,  EGL10.EGL_DEPTH_SIZE, value); int ad=value[0];
			    			egl.eglGetConfigAttrib(display, b,  EGL10.EGL_DEPTH_SIZE, value); int bd=value[0];
			    			if (ad < bd) {
			    				best = b;
			    			} else if (ad == bd) {
			    				egl.eglGetConfigAttrib(display, a,  EGL10.EGL_RED_SIZE, value); ad=value[0];
			    				egl.eglGetConfigAttrib(display, b,  EGL10.EGL_RED_SIZE, value); bd=value[0];
			    				if (ad < bd) best = b;
			    			}
			    			egl.eglGetConfigAttrib(display, best,  EGL10.EGL_RED_SIZE, value);
			    			valred=value[0];
			    			return best;
			    		}

            			// First call only counts configs, second fills the array; folding better
            			// over them gives the best one, or null when the count is 0.
            			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            				int[] num = new int[1];
            				egl.eglGetConfigs(display, null, 0, num);
            				int count = num[0];
            				EGLConfig[] cfgs = new EGLConfig[count];
            				egl.eglGetConfigs(display, cfgs, count, num);
            				EGLConfig best = null;
            				for (int i=0; i <count; ++i) {
            					best = better(best, cfgs[i], egl, display);
            				}
            				return best;
            			}
            		}
            );
            
           
            // A 5-bit red value selects RGB_565; any other value selects RGBA_8888.
            switch(valred) {
            
            case 5: 
                getHolder().setFormat(PixelFormat.RGB_565 );
            	break;
            default: 
                getHolder().setFormat(PixelFormat.RGBA_8888 );
            	break;
            }
            
            setRenderer(myRenderer);
            // Frames are drawn only when a render is requested, not continuously.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            super.surfaceDestroyed(holder);
        }       

        // Not forwarded to GLSurfaceView
        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }


		/**
		 * Always returns true, so the view keeps receiving the rest of each gesture. Every native
		 * call is wrapped so that an exception or link error from it is swallowed rather than
		 * ending the app.
		 */
		public boolean onTouchEvent(final MotionEvent event) {
			
			int action=event.getAction();
			
			
			switch(action&MotionEvent.ACTION_MASK ) {
			// first finger in
			case MotionEvent.ACTION_DOWN:
				try {
					AndroidLButtonDown(event.getX(0), event.getY(0),event.getPointerId(0));
				} catch (Exception e) {
				} catch (Throwable t) {
				}				
				break;
			// first finger out
			case MotionEvent.ACTION_CANCEL:
			// A cancel is reported as a lift of the index-0 pointer only; other fingers still down
			// get no separate up here.
			case MotionEvent.ACTION_UP:
				try {
					AndroidLButtonUp(event.getX(0), event.getY(0),event.getPointerId(0));
				} catch (Exception e) {
				} catch (Throwable t) {
				}
				
				break;
			// pointer finger in
			case MotionEvent.ACTION_POINTER_DOWN:
				// 8 bit shift to get the pointer index and not the pointer id
				int pidx_down=(action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				try {
					AndroidLButtonDown(event.getX(pidx_down), event.getY(pidx_down),event.getPointerId(pidx_down));
				} catch (Exception e) {
				} catch (Throwable t) {
				}
				
				break;
			// pointer finger out
			case MotionEvent.ACTION_POINTER_UP:
				// 8 bit shift to get the pointer index and not the pointer id
				int pidx_up=(action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				try {
					AndroidLButtonUp(event.getX(pidx_up), event.getY(pidx_up),event.getPointerId(pidx_up));
				} catch (Exception e) {
				} catch (Throwable t) {
				}
				
				break;
			// finger move
			case MotionEvent.ACTION_MOVE:
	        	// we check the ids of the active pointers and
	        	// forward their positions
				try {
					// A move event carries every active pointer, so each one is reported with its
					// own ID.
					for(int i=0; i < event.getPointerCount();i++) {
						AndroidMove(event.getX(i), event.getY(i), event.getPointerId(i));
					}
				} catch (Exception e) {
				} catch (Throwable t) {
				}
				
				break;
			}
			  return true;
		}//onTouchEvent	    
    }

	
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);

    };
	
        
	/**
	 * Sends the task to the background instead of finishing, so the activity and native state stay
	 * alive.
	 */
	public void AppFinish() {
	    this.moveTaskToBack(true);
	}

	
	private static ProgressDialog loadingDialog = null;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

		setContentView(R.layout.play);
		stContext=this;
		ActivityPlay.bWaitOnCreate=true;
		ActivityPlay.loadingDialog=null;
		layout = findViewById(R.id.mainLayout);
		
		// Lets the window extend past the screen decorations.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				);
		
		String packageName=this.getPackageName();
		String packExternalPath = Environment.getExternalStorageDirectory() + File.separator +
								   "Android" + File.separator +
								   "data"+ File.separator +
								   packageName + File.separator +
								   this.getString(R.string.app_name) + File.separator +
								   "files";
		pathToDatas= new File(packExternalPath).getAbsolutePath();

		mGLView=new MyGLSurfaceView(this) ;
		myRenderer.bReadyToRender=false;

		
		ActivityPlay.loadingDialog=new ProgressDialog(this);
		
		new UnpackTask().execute(pathToDatas);
		try {
			ActivityPlay.loadingDialog.setMessage("Loading.\nPlease wait ...");
			ActivityPlay.loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			ActivityPlay.loadingDialog.show();
		}
		catch(Throwable t) {
		}
		
		
		try {
			
			// Create the banner ad view and request an ad

			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Screens up to 480 px wide get the fixed BANNER size, wider ones SMART_BANNER; for
			// example, 480 gives BANNER and 720 gives SMART_BANNER.
			if (metrics.widthPixels<=480) { 
				adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000"); 
			} else {
				adView = new AdView(this, AdSize.SMART_BANNER, "ca-app-pub-0000000000000000/0000000000");
			}


			adView.setAdListener(this);
			// Stays true until an ad arrives; while true, ap_FreeAD does not hide the banner.
			bAutoAd=true;
			adView.loadAd(new AdRequest());
		}
		catch(Throwable t) {
		}

		
		// A new InterAd is made on each onCreate; its Init creates the interstitial only once per
		// instance.
		m_InterAd=new InterAd();
		m_InterAd.Init(this);
		
		try {
			// Data is read from pathToDatas/DATAS/ and writes go to internal storage, both ending
			// in a separator. This runs while unpacking may still be in progress.
			AndroidSetPath(pathToDatas+File.separator+"DATAS"+File.separator,this.getFilesDir()+File.separator);
		}
		catch(Throwable t) {
		}


	}
	/**
	 * Releases the music player and the native side, then ends the process, so the next launch
	 * starts with fresh static fields and native state.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (mp!=null) {
				mp.stop();
				mp.release();
				mp=null;
			}
		}
		catch(Throwable t) {
				mp=null;
		}

        AndroidUninit();

		super.onDestroy();

		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	protected void onStart() {
		super.onStart();

	}
	protected void onStop() {
		super.onStop();

	}
	/**
	 * Any Throwable is swallowed; a null adView stops only the ad request, which comes last.
	 */
	protected void onResume() {
		super.onResume();
		try {
			if (mGLView!=null) {
				mGLView.onResume();
			}
			resumeGame();
			adView.loadAd(new AdRequest());
		}
		catch(Throwable t) {
		}
	}
	protected void onPause() {
		super.onPause();
		try {
			if (mGLView!=null) {
				mGLView.onPause();
			}
			
			pauseGame();
		}
		catch(Throwable t) {
		}
	}
    public boolean onKeyDown (int keyCode, KeyEvent event){
    	// Returning false without calling super leaves the back key unhandled on press; onKeyUp
    	// then sends the task to the background instead of closing the activity.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK){ 
    		AppFinish();
    		return false;
    	}
    	return super.onKeyUp(keyCode, event); 
    }//onKeyUp
	
	
	/**
	 * Shared by all ap_ music helpers; bMpPrepared is true only from onPrepared until a stop,
	 * reset or error.
	 */
	static MediaPlayer mp = null;
	static Boolean bMpPrepared = false;
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	public void onSensorChanged(SensorEvent event) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// Only the banner is handled here; clearing bAutoAd lets ap_FreeAD hide it.
		if (ad==adView) {
			bAutoAd=false;
			BackFromJava(-100000);
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		if (ad==adView) {
			bAutoAd=true;
			BackFromJava(-200000);
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

    /**
     * While true, ap_FreeAD leaves the banner visible; set true in onCreate, by ap_InitAD and when
     * a banner fails to load.
     */
    private static boolean bAutoAd=true;
    static AdView adView = null;
	static InterAd m_InterAd=null;
	
	static public void ap_DeleteFile(String pFile) {
		try {
			File f=new File(pFile);
			f.delete();
		}
		catch(Throwable t) {
		}
	}
	
	
	/**
	 * Show only starts loading; the interstitial is displayed later, when its listener reports
	 * that it was received.
	 */
	static public void ap_InitInterAD() {
		try {
			if (m_InterAd!=null) {
				m_InterAd.Show();
			}
		}
		catch(Throwable t) {
		}
	}
	/**
	 * A second call finds loadingDialog null, and the exception is swallowed.
	 */
	static public void ap_InitDialogEnd() {
		try {
			ActivityPlay.loadingDialog.dismiss();
			ActivityPlay.loadingDialog=null;
		}
		catch(Throwable t) {
		}
	}
	static public void ap_FreeInterAD() {
		try {
			if (m_InterAd!=null) {
				m_InterAd.Hide();
			}
		}
		catch(Throwable t) {
		}
	}
	
	
	/**
	 * The banner is removed before being re-added, since a view can have only one parent; a
	 * nonzero bBottom places it at the bottom, zero at the top. bAutoAd is set true even when
	 * adView is null.
	 */
	static public void ap_InitAD(int bBottom) {
		try {
			
			if (adView!=null) {
				adsParams= new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (bBottom!=0) {
					adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} else {
					adsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				layout.removeView(adView);
				layout.addView(adView,adsParams);
				adView.setVisibility(View.VISIBLE);
			}
		}
		catch(Throwable t) {
		}
		bAutoAd=true;
	}
	static public void ap_FreeAD() {
		try {
			if (bAutoAd==false && adView!=null) {
				adView.setVisibility(View.GONE);
			}
		}
		catch(Throwable t) {
		}
	}
	
	/**
	 * Runs the GET on a background thread with timeout in milliseconds for both connecting and
	 * reading; mHandler passes seconds times 1000, so 2.5 becomes 2500. The body must parse as an
	 * integer: a status of 300 or more, a network error or a body like "ok" all leave -404.
	 * BackFromJava is called from that background thread.
	 */
	static public void ap_StartURL(final String URLToStart,final float timeout) {
		new AsyncTask<String, Void, Void>() {
	        protected Void doInBackground(String... urls) {
	        	int resCode=-404; 
	            try {
	            	
	            	HttpParams httpParameters = new BasicHttpParams();
	            	// Set the timeout in milliseconds until a connection is established.
	            	int timeoutConnection = (int)timeout;
	            	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	            	// Set the default socket timeout (SO_TIMEOUT) 
	            	// in milliseconds which is the timeout for waiting for data.
	            	int timeoutSocket = (int)timeout;
	            	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	            	
	            	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	            	 
	            	 HttpGet get = new HttpGet(urls[0]);  
	            	 ResponseHandler<String> responseHandler = new BasicResponseHandler();
	            	 String response = httpclient.execute(get, responseHandler);

	            	 resCode=Integer.parseInt(response);
	            	 
	            } catch (IOException e) {
	            } catch (ParseException e) {
				} catch (RuntimeException e) {
				} catch (Exception e) {
				} catch (Throwable t) {
				}
	            BackFromJava(resCode);
	            return null;
	        }
	    }.execute(URLToStart);
		
		
	}
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW, started from stContext.
	 */
	static public void ap_OpenURL(String urlToOpen) {
		Uri uriUrl;
		try {
			uriUrl = Uri.parse(urlToOpen);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			ActivityPlay.stContext.startActivity(launchBrowser);
		}
		catch(Throwable t) {
		}

	}
	static public void ap_StopMusic() {

		try {
			// A player that is still preparing is released too, so it never starts.
			if (ActivityPlay.mp!=null) {
				ActivityPlay.mp.release();
				ActivityPlay.mp=null;
				bMpPrepared=false;
			}
		}
		catch(final Exception e) {
		}
		catch(Throwable t) {
		}
	
	}

	static public void ap_SetMusicVolume(float vol) {
		try {
			// The volume applies to both channels and is ignored while the player is still
			// preparing, so a value set just after ap_PlayMusic is dropped.
			if(ActivityPlay.mp!=null && bMpPrepared) {
				mp.setVolume(vol,vol);
			}
		}
		catch(final Exception e) {
		}
		catch(Throwable t) {
		}

	}
	
	/**
	 * Reuses the player through reset. Clearing bMpPrepared first makes volume, pause and resume
	 * calls wait until onPrepared. Listeners are set again on each call.
	 */
	static public void ap_PlayMusic(String pMusicFile) {
		bMpPrepared=false;
		try {
			if (mp == null) {
				mp = new MediaPlayer();
			} else {
				mp.reset();
			}
		
			// If this throws, the listeners and prepareAsync below still run; prepareAsync then
			// throws IllegalStateException, which is caught.
			mp.setDataSource(pMusicFile);
			

    	} catch (final IllegalArgumentException e) {
		} catch (final IllegalStateException e) {
		} catch (IOException e) {
		}  catch (Throwable t) {
		}

    	// setLooping(false) in onPrepared means this fires once at the end of each track.
    	mp.setOnCompletionListener(new OnCompletionListener() {
    	    @Override
    	    public void onCompletion(MediaPlayer mp) {
    	    	BackFromJava(-601);
    	    }
    	});
    	
    	
    	mp.setOnPreparedListener(new OnPreparedListener() {
    	    @Override
    	    public void onPrepared(MediaPlayer mp) {
    	    	try {
					mp.setLooping(false);
					mp.start();
				bMpPrepared=true;
    	    	}
    	    	catch(Throwable t) {
    	    	}
    	    }
    	});
    	
    	// The parameter shadows the static field, so ActivityPlay.mp is cleared explicitly and the
    	// next ap_PlayMusic builds a new player. Returning true keeps the completion listener from
    	// also running after an error.
    	mp.setOnErrorListener(new OnErrorListener() {
    	    @Override
    	    public boolean onError(MediaPlayer mp, int what, int extra) {
    	    	bMpPrepared=false;
    	    	if (mp==null) return true;
    	    	try {
    	    		mp.stop();
    	    		mp.release();
    	    		ActivityPlay.mp=null;
    	    	} catch (Throwable t) {
    	    	}
    	        return true;
    	    }
    	});
    	    	
    	try {
			mp.prepareAsync();
		} catch (IllegalStateException e) {
		} catch (Throwable t) {
		}
	}
	
	
	/**
	 * Builds a dialog that only the ok button closes; it must run on the UI thread, which is why
	 * callers go through mHandler.
	 */
	static public void MessageDlg(String pTitle, String pMessage) {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(stContext);
			alertDialog.setTitle(pTitle);
			alertDialog.setMessage(pMessage);
			// set positive string and listener
			alertDialog.setPositiveButton("ok",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});         
					     
			// set cancelable to be false
			alertDialog.setCancelable(false);
			AlertDialog alertDlg = alertDialog.create();
			alertDlg.show();
			
        	
		} catch(Throwable t) {
		}    	
	}
	
	/**
	 * Uses the Looper of the thread that initializes the class; each case reads its arguments from
	 * the message Bundle by key.
	 */
	public static final Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        
	        case MSG_INITAD: {
	        	Bundle b = msg.getData();
	        	int bBottom = b.getInt("bBottom");
	        	ActivityPlay.ap_InitAD(bBottom);
	        	
	        	} break;
	        	
	        case MSG_INITDIALOG_END: {
	        	ActivityPlay.ap_InitDialogEnd();
	        	} break;
	        	
	        case MSG_FREEAD: {
	        	ActivityPlay.ap_FreeAD();
	        	} break;

	        case MSG_INITINTERAD: {
	        	ActivityPlay.ap_InitInterAD();
	        	} break;
	        	
	        case MSG_FREEINTERAD: {
	        	ActivityPlay.ap_FreeInterAD();
	        	} break;
	        	
	        case MSG_STARTURL: {
	        	Bundle b = msg.getData();
	        	String URLToStart = b.getString("URLToStart");
	        	float timeout = b.getFloat("timeout");
	        	// The Bundle holds seconds and ap_StartURL expects milliseconds.
	        	ActivityPlay.ap_StartURL(URLToStart,timeout*1000.0f);
	        	} break;
	        	
	        case MSG_OPENURL: {
	        	Bundle b = msg.getData();
	        	String URLToOpen = b.getString("URLToOpen");
	        	ActivityPlay.ap_OpenURL(URLToOpen);
	        	} break;

	        case MSG_DELETEFILE: {
	        	Bundle b = msg.getData();
	        	String filename = b.getString("filename");
	        	ActivityPlay.ap_DeleteFile(filename);
	        	} break;
	        	
	        case MSG_PLAYMUSIC: {
	        	Bundle b = msg.getData();
	        	String MusicFile = b.getString("music");
	        	ActivityPlay.ap_PlayMusic(MusicFile);
	        	} break;
	        	
	        case MSG_SHOWSIMPLEDIALOG: {
	        	Bundle b = msg.getData();
	        	String title = b.getString("title");
	        	String message = b.getString("message");
	        	ActivityPlay.MessageDlg(title, message);
	        	
	        	} break;
	        	
	        // Handled the same way as MSG_SHOWSIMPLEDIALOG: the title and message are shown as
	        // given.
	        case MSG_SHOWDIALOGFROMURL: {
	        	Bundle b = msg.getData();
	        	String title = b.getString("title");
	        	String message = b.getString("message");
	        	ActivityPlay.MessageDlg(title, message);
	            } break;

	        case MSG_STOPMUSIC: {
	        	ActivityPlay.ap_StopMusic();
	            } break;
	        	
	        case MSG_SETMUSICVOLUME: {
	        	Bundle b = msg.getData();
	        	float volume = b.getFloat("vol");
	        	ActivityPlay.ap_SetMusicVolume(volume);
	        	} break;
	        	
	        default:
	        }
	    }
	};
	
	
	/**
	 * Native sounds pause before the music; the music pauses only if it is prepared and playing,
	 * so a player still preparing is left alone.
	 */
	static void pauseGame() {
        try {
			AndroidPauseAllWav();
            if (mp!=null) {
	            	try {if (bMpPrepared&&mp.isPlaying()) {mp.pause();}} catch (Throwable t) {}
            }	        
        }
        catch(Throwable t) {
        }
	}
	
	/**
	 * The reverse of pauseGame: the music starts again before native sounds resume. A finished
	 * track still counts as prepared and not playing, so resuming starts it again from the
	 * beginning.
	 */
	static void resumeGame() {
		try {
        	if (mp!=null) {
            	try {if (bMpPrepared && !mp.isPlaying()) {mp.start();}} catch (Throwable t) {}
        	}
	        AndroidResumeAllWav();
	        
	        
		}
		catch(Throwable t) {
		}
		
	}
	
}
