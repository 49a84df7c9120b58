/*
 * Runs a game whose logic lives in native methods, supplying its window, GL surface, input, music,
 * video, dialogs, ads and purchase checks. onCreate builds a data path on external storage and
 * unpacks the bundled zip there through UnpackTask when its DATAS folder is missing; the GL view
 * is attached to the layout only once that data is in place. Requests arrive as messages on the
 * static mHandler, and results come back through static ValTrigger fields, each paired with a
 * bBackFrom flag that is set once the value has been written. Touches are copied and queued onto
 * the GL thread. Accelerometer readings are clamped and remapped to the display rotation before
 * being passed on.
 */
package com.calderen.ultimate3wfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.play.billing.PlayBilling;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * Most state is static, so the static handler and the static helpers can reach it without an
 * activity instance; onCreate resets the pieces that must start fresh each time.
 */
public class ActivityPlay extends Activity implements SensorEventListener, AdListener {

    /**
     * Assigned inside MyGLSurfaceView's constructor, so it is null until mGLView has been built in
     * onCreate.
     */
    private MyRenderer myRenderer;
    /**
     * Added to the layout only once the DATAS folder exists, either directly in onCreate or in
     * UnpackTask.onPostExecute after a successful unpack.
     */
    public static MyGLSurfaceView mGLView;
    /**
     * Set in onCreate and used by mHandler as the context for dialogs, intents and the VideoView.
     */
    public static Context stContext;

    /**
     * Configuration orientation read once in onCreate and copied into USE_SENSOR_GETORIENTATION.
     */
    public int ot;
    /**
     * Display rotation index from getOrientation (0 to 3 for 0, 90, 180 and 270 degrees);
     * onSensorChanged handles only 0, 1 and 3.
     */
    public int rot;
    private SensorManager sensorManager=null;
    /**
     * True when an accelerometer is listed; onResume replaces it with the result of
     * registerListener, so a failed registration also disables the unregister in onPause.
     */
    boolean bHasAccel=false;

    /**
     * Stays true until the GL view has been added to the layout, and stays true for good if the
     * unpack fails.
     */
    public static Boolean bWaitOnCreate=true;
    /**
     * Progress dialog for the loading phase; MSG_INITDIALOG_END dismisses it and sets it to null.
     */
    static ProgressDialog Dialog=null;

    /**
     * Root of the unpacked data, ending in a folder named after the package version; the DATAS
     * subfolder inside it is the marker for a finished unpack.
     */
    public String pathToDatas;
    /**
     * Shared music player; bMpPrepared is true only between onPrepared and the next play, stop or
     * error, and start, pause and volume calls are made only while it is set.
     */
    static MediaPlayer mp=null;
    static Boolean bMpPrepared=false;
    /**
     * Each bBackFrom flag is set only after its matching ValTrigger value has been written.
     */
    static Boolean bBackFromStartURL=false;
    static Boolean bBackFromMusicCompletion=false;
    static Boolean bBackFromInAppPurchase=false;
    static Boolean bBackFromAD=false;

    /**
     * These native methods need the library loaded by the static block below; every call from this
     * class is wrapped in a catch of Throwable.
     */
    public static native void AndroidStopAllWav();
    public native void AndroidGameKeyDown(int code);
    public native void AndroidGameKeyUp(int code);
    public native void AndroidSetPath(String assetsPath,String writablePath);
    public native void AndroidAccelerometer(float x,float y, float z);
    public native void AndroidUninit();


    /**
     * When false, no AdView is created and the ad messages change nothing on screen.
     */
    static  boolean freemium_has_advertisement=true;
    static RelativeLayout layout;
    static AdView adView=null;
    /**
     * True until an ad has been received; MSG_FREEAD hides the banner only while it is false.
     */
    static boolean bAutoAd=true;
    static RelativeLayout.LayoutParams adsParams;
    static VideoView videoView=null;

    /**
     * Holds -404 while a StartURL request is running and when it fails, otherwise the integer the
     * server returned.
     */
    public static int ValTrigger = -1;
    public static int ValTriggerMusic = -1;
    public static int ValTriggerInAppPurchase=-1;
    /**
     * -200000 after init or a failed load, -100000 after an ad was received.
     */
    public static int ValTriggerAD=-200000;

    /**
     * Message codes for mHandler; MSG_PREPARETOFINISH is acted on only by mSecondHandler.
     */
    public static final int MSG_PLAYMUSIC=1;
    public static final int MSG_SHOWSIMPLEDIALOG=2;
    public static final int MSG_SHOWDIALOGFROMURL=3;
    public static final int MSG_DELETEFILE=4;
    public static final int MSG_OPENURL=5;
    public static final int MSG_STARTURL=6;
    public static final int MSG_INITAD=7;
    public static final int MSG_FREEAD=8;
    public static final int MSG_STARTVIDEO=9;
    public static final int MSG_STOPVIDEO=10;
    public static final int MSG_SETMUSICVOLUME=11;
    public static final int MSG_STOPMUSIC=12;
    public static final int MSG_PREPARETOFINISH=13;
    public static final int MSG_REQUESTPURCHASEPRODUCTDATA=14;
    public static final int MSG_REQUESTPURCHASEPAYMENT=15;
    public static final int MSG_INITDIALOG_END=16;

    public static final boolean FPS_60=true;
    private static final boolean NO_SLEEP_TOUCHEVENT=false;
    private static final boolean NO_USE_SENSOR=false;
    private static int USE_SENSOR_GETORIENTATION=Configuration.ORIENTATION_LANDSCAPE;

    private static final float TWO_INV_PI=0.6366197723675813430755350534900574f;


    boolean isMultiTouch=false;

    /**
     * Instance handler for the finish request: it stops rendering through the renderer's flag and
     * then sends the task to the background instead of finishing the activity.
     */
    public Handler mSecondHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_PREPARETOFINISH:
                    try {
                        if (myRenderer != null && myRenderer.bReadyToRender) {
                            myRenderer.bReadyToRender = false;
                        }
                    }
                    catch(Throwable t) {
                    }
                    moveTaskToBack(true);
                    break;
            }
        }
    };

    /**
     * Inner class, so its constructor can store the renderer in the activity's myRenderer field;
     * it also picks the EGL config and tracks the last position of each pointer.
     */
    class MyGLSurfaceView extends GLSurfaceView {

        MyRenderer mRenderer;
        /**
         * Red bit count of the config chosen last, written by the chooser; 8 until better runs
         * with a non-null first argument.
         */
        public int     valred=8;

        /**
         * Pointer ids at or above this are clamped into the last slot, so several such pointers
         * share one entry.
         */
        public static final int NB_ID_TOUCH_MAX=512;
        public      int[] touchX;
        public      int[] touchY;
        public MyGLSurfaceView(final Activity activity) {
            super(activity);
            myRenderer = new MyRenderer(activity);
            // Queries the config count with a null array first, then fetches that many configs and
            // folds them through better; no configs returns null.
            this.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
                public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                    int[] num_config = new int[1];
                    egl.eglGetConfigs(display, null, 0, num_config);

                    int numConfigs = num_config[0];

                    EGLConfig[] configs = new EGLConfig[numConfigs];
                    egl.eglGetConfigs(display, configs, numConfigs, num_config);

                    EGLConfig best=null;
                    for(int i=0;i< configs.length;i++)
                    {
                        best=better(best,configs[i],egl,display);
                    }
                    return best;
                }
                // Prefers the deeper depth buffer, then the larger red size on a tie
                private EGLConfig better(EGLConfig a,EGLConfig b,EGL10 egl,EGLDisplay display)
                {
                    if(a!=null)
                    {
                        int di[]=new int[1];
                        egl.eglGetConfigAttrib(display, a, EGL10.EGL_DEPTH_SIZE  ,di);
                        int ea=di[0];
                        egl.eglGetConfigAttrib(display, b, EGL10.EGL_DEPTH_SIZE  ,di);
                        int eb=di[0];
                        if(ea<=eb)
                        {
                            if(ea<eb)
                                a=b;
                            else
                            {
                                egl.eglGetConfigAttrib(display, a, EGL10.EGL_RED_SIZE  , di);
                                ea=di[0];
                                egl.eglGetConfigAttrib(display, b, EGL10.EGL_RED_SIZE  , di);
                                eb=di[0];
                                if(ea<=eb)
                                {
                                    if(ea<eb)
                                    a=b;
                                }
                            }
                        }
                        // After the comparison the red size of the winner goes into valred.
                        // Example: configs (depth 16, red 5), (depth 24, red 8), (depth 24, red 5)
                        // pick the second, the third loses the red tie-break, and valred ends as
                        // 8. With only one config valred keeps its default.
                        egl.eglGetConfigAttrib(display, a, EGL10.EGL_RED_SIZE  , di);
                        ea=di[0];
                        valred=ea;
                    }
                    else
                        a=b;
                    return a;
                }
            });
            // A value of 5 gives an RGB_565 surface; any other value gives RGBA_8888.
            switch (valred) {
                case 5 :
                    getHolder().setFormat(PixelFormat.RGB_565);
                    break;


                case  8 :
                default :
                    getHolder().setFormat(PixelFormat.RGBA_8888);
                    break;
            }
            // -1 means no position seen yet, so the first move of any pointer counts as a change.
            touchX=new int[NB_ID_TOUCH_MAX];
            touchY=new int[NB_ID_TOUCH_MAX];
            for(int i=0;i<NB_ID_TOUCH_MAX;i++)
            {
                touchX[i]=-1;
                touchY[i]=-1;
            }
            setRenderer(myRenderer);
            // The view draws only when asked to, not continuously.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        /**
         * GLSurfaceView's own onPause is not called, so the activity's pause does not stop the GL
         * thread.
         */
        @Override
        public void onPause() {
        }

        /**
         * Likewise GLSurfaceView's onResume is not called.
         */
        @Override
        public void onResume() {
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {

            super.surfaceDestroyed(surfaceHolder);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match the case
            // labels for any pointer.
            int action=event.getAction()& MotionEvent.ACTION_MASK;

            boolean bJustAction=false;
            boolean bNeedDraw=false;
            int id;
            switch(action)
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    bNeedDraw=true;
                    bJustAction=true;
                    break;
                // A move is forwarded only when some pointer changed in whole pixels after the int
                // cast; 10.2 to 10.7 both truncate to 10 and is dropped.
                case MotionEvent.ACTION_MOVE:
                    for(int i=0;i<event.getPointerCount();i++)
                    {
                        id=event.getPointerId(i);
                        int x = (int)event.getX(i);
                        int y = (int)event.getY(i);
                        if(id>=NB_ID_TOUCH_MAX)
                            id=NB_ID_TOUCH_MAX-1;
                        if(x!=touchX[id]||y!=touchY[id])
                        {
                            touchX[id]=x;
                            touchY[id]=y;
                            bNeedDraw=true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    bNeedDraw=true;
                    bJustAction=true;
                    break;
            }
            if(bNeedDraw)
            {
                // The GL thread gets a copy, since the framework reuses the event once this returns.
                final MotionEvent copy = MotionEvent.obtain(event);
                // Moves are queued without waiting; downs and ups are queued and the UI thread
                // then sleeps for 100 ms.
                if(bJustAction==false)
                {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            myRenderer.onTouchEvent(copy);
                        }
                    });
                }
                else
                {
                    try {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                myRenderer.onTouchEvent(copy);
                            }
                        });
                        Thread.sleep(100);
                    }catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            // Every touch is consumed, including moves that were not forwarded.
            return true;
        }

    }

    static {
        // Runs when the class is first loaded, before any of the native methods above can be
        // called.
        System.loadLibrary("DG");
    }

    /**
     * Stops all sounds through native code and pauses music only if a prepared track is playing;
     * any error is swallowed.
     */
    static void pauseGame()
    {
        try {
            AndroidStopAllWav();
            if (mp != null && bMpPrepared && mp.isPlaying()) {
                mp.pause();
            }
        }
        catch(Throwable t)
        {
        }
    }
    /**
     * Setting videoView to null makes a second call do nothing; called both from the video's
     * completion listener and from MSG_STOPVIDEO.
     */
    static void stopVideo()
    {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
                layout.removeView(videoView);
                videoView = null;
            }
        }
        catch(Throwable t)
        {
        }
    }
    /**
     * Restarts the music only when a prepared track exists and is not playing; errors are
     * swallowed.
     */
    static void resumeGame()
    {
        try {
            if (mp != null && bMpPrepared && mp.isPlaying() == false)
                mp.start();
        }
        catch(Throwable t)
        {
        }
    }



    /**
     * Unpacks the zipped raw resource into pathToDatas, replacing any file of the same name. An
     * IOException stops the unpack part way and removes the DATAS folder again, so the next start
     * unpacks anew; onPostExecute then shows the failure instead of attaching the view.
     */
    private class UnpackTask extends AsyncTask<String, Integer, Integer> {

        /**
         * The argument is not read; the target folder comes from the pathToDatas field.
         */
        @Override
        protected Integer doInBackground(final String... args) {
            try
            {
                String fileName;
                Resources res = getResources();
// Now open an input stream to the zip file packaged into your .apk file
                InputStream raw =
                        res.openRawResource(R.raw.datas_zip);
                ZipInputStream zipfile = new ZipInputStream(raw);
                ZipEntry zentry = zipfile.getNextEntry();
                // while there are entries I process them
                while (zentry != null) {
                    // Parent folders are not created here, so the zip must list each directory
                    // entry before the files inside it, or FileOutputStream throws and the whole
                    // unpack counts as failed.
                    fileName = pathToDatas+File.separator+zentry.getName();

                    File f1 = new File(fileName);
                    // An existing file is removed first; File.delete leaves a non-empty folder in
                    // place, and mkdirs then leaves it as it is.
                    if(f1.exists())
                        f1.delete();
                    if(zentry.isDirectory()) {
                        f1.mkdirs();
                    } else {
                        FileOutputStream fout = new FileOutputStream(fileName);
                        BufferedOutputStream out = new BufferedOutputStream(fout,2048);
                        int reading=-1;
                        int BUFFER_SIZE=2048;
                        byte b[] = new byte[BUFFER_SIZE];
                        // Copies the current entry in 2048-byte blocks until read returns -1 at
                        // the end of that entry.
                        do
                        {
                            reading  = zipfile.read(b, 0, BUFFER_SIZE);
                            if (reading != -1)
                            {
                                out.write(b, 0, reading);
                            }
                        } while (reading != -1);
                        out.flush();
                        out.close();
                    }
                    zipfile.closeEntry();

                // continue with the loop
                    zentry = zipfile.getNextEntry();
                }
                zipfile.close();
            }
            catch (IOException cause)
            {
                cause.printStackTrace();
                deleteAll(new File(pathToDatas + File.separator + "DATAS"));
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On failure the progress dialog remains with the error text, the GL view is never
            // attached and bWaitOnCreate stays true.
            if (result == 0) {
                Dialog.setMessage("Extracting Data to SD-Card failed.\n" + "Please check the SD-Card.");
                return;
            }
            // The success path does the same as onCreate's branch for an existing DATAS folder.
            layout.addView(mGLView);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ActivityPlay.bWaitOnCreate = false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread that called execute, before the background work begins.
            try {
                Dialog.setMessage("Extracting Data to SD-Card.\n" + "Please wait ...");
                Dialog.show();
            }catch(Throwable t)
            {

            }
        }
    }


    /**
     * Deletes a file, or a folder with all that it holds.
     */
    static void deleteAll(File file)
    {
        // listFiles returns null for a plain file, so recursion stops there; children are deleted
        // first so each folder is empty by the time it is deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        file.delete();
    }

    /**
     * Lines are joined without their line breaks, so "a\nb" gives "ab"; after a read error the
     * text read so far is returned.
     */
    static String inputStreamToString( InputStream is )
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        String line="";
        String total = "";
        try
        {
            while ((line = reader.readLine()) != null) {
                total += line;
            }
        }
        catch (IOException e) {e.printStackTrace();} catch (Throwable t){}

        return total;
    }
    /**
     * Static handler whose arguments arrive in the message's Bundle; most cases catch Throwable
     * themselves so a bad message is dropped without reaching the looper.
     */
    public static final Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            Bundle bundle ;
            String url;
            String title;
            String message;

            bundle= msg.getData();

            switch(msg.what)
            {
                // Shows the bundle's title and message in a dialog that can be closed only with
                // its ok button.
                case  MSG_SHOWSIMPLEDIALOG:
                    try
                    {
                        title=bundle.getString("title");
                        message=bundle.getString("message");

                        AlertDialog.Builder builder = new AlertDialog.Builder(stContext);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
	                            {
                                    public void onClick(DialogInterface dialog,int whichButton)
                                    {
                                    dialog.dismiss();
                                }
                            }
                            );
                            builder.setCancelable(false);
                        AlertDialog d=builder.create();
                        d.show();
                    } catch(Throwable t){}
                    break;

                // Builds the same dialog as MSG_SHOWDIALOGFROMURL's neighbour above from the
                // bundle's title and message; nothing is fetched here.
                case  MSG_SHOWDIALOGFROMURL:
                    try {
                        title = bundle.getString("title");
                        message = bundle.getString("message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(stContext);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
	            }
                        }
                        );
                        builder.setCancelable(false);
                        AlertDialog d = builder.create();
                        d.show();
                    }  catch(Throwable t){}
                    break;
                // After this Dialog is null, so a second end message throws inside the try and is
                // ignored.
                case  MSG_INITDIALOG_END:
                    try {
                        Dialog.dismiss();
                        Dialog = null;
                    } catch(Throwable t){}
                    break;

                // Deletes one path; a failed delete or a missing name is ignored.
                case  MSG_DELETEFILE:
                    try {
                        String filename = bundle.getString("filename");
                        File file = new File(filename);
                        file.delete();
                    } catch(Throwable t){}
                    break;

                case  MSG_OPENURL:
                    Uri uri;
                    try {
                        url = bundle.getString("URLToOpen");
                        // URLs with the store prefix tested here are replaced by a fixed store
                        // search intent; others are opened as given. A null URL throws inside the
                        // try and nothing opens.
                        if (url.startsWith("https://play.google") == false) {
                            uri = Uri.parse(url);
                            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
                            stContext.startActivity(mIntent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=examplegames"));
                            stContext.startActivity(intent);
                        }
                    } catch(Throwable t){}
                    break;

                case  MSG_STARTURL:
                    float timeOut;
                    // ValTrigger holds -404 from here until the request ends, and
                    // bBackFromStartURL becomes true only after the final value is in place.
                    ValTrigger = -404;
                    url = bundle.getString("URLToStart");
                    // The bundle value is in seconds; below one second it becomes 10000, so 0.5
                    // gives 500 and then 10000 ms.
                    timeOut = bundle.getFloat("timeout") * 1000.0f;
                    if (timeOut < 1000.0f)
                        timeOut = 10000.0f;

                    Log.v("DGdebugurl", "in StartURL..." + url);
                    // Runs the request on a background thread, which writes the static results
                    // directly.
                    new AsyncTask<String,Void, Void>(){
                        protected Void doInBackground(String... args)
                        {
                            try {
                                // the request always uses a fixed 10 s timeout
                                BasicHttpParams httpParameters = new BasicHttpParams();
                                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                                HttpConnectionParams.setSoTimeout(httpParameters, 10000);
                                DefaultHttpClient c = new DefaultHttpClient(httpParameters);
                                HttpGet g = new HttpGet(args[0]);
                                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                                // The response body must be a bare integer: "42" gives 42, while
                                // "42\n" or a non-2xx status throws and ends in -404.
                                ValTrigger = Integer.valueOf(c.execute(g, responseHandler));
                            } catch (IOException e) {
                                Log.v("[GET REQUEST]", "in StartURL IOException..." + args[0]);
                                ValTrigger = -404;
                            } catch(ParseException e) {
                                Log.v("[GET REQUEST]", "in StartURL ParseException..." + args[0]);
                                ValTrigger = -404;
                            } catch(RuntimeException e) {
                                Log.v("[GET REQUEST]", "in StartURL RuntimeException..." + args[0]);
                                ValTrigger = -404;
                            } catch (Exception ex) {
                                Log.v("[GET REQUEST]", "in StartURL Network exception..." + args[0]);
                                ValTrigger = -404;
                            }
                            catch(Throwable t)
                            {
                                ValTrigger = -404;
                                Log.v("DGbuggexit","What the..");
                            }
                            // Reached on success and after every caught failure, so the flag is
                            // raised exactly once per request.
                            bBackFromStartURL = true;
                            return null;
                        }
                    }.execute(url);
                    break;

            case  MSG_PLAYMUSIC:
            {
                String musicPath = bundle.getString("music");

                // Cleared first so volume requests are ignored until the new track is prepared.
                bMpPrepared = false;
                try {
                    if (mp == null) {
                        mp = new MediaPlayer();
                    } else {
                        // An existing player is reset and reused rather than replaced.
                        mp.reset();
                    }
                    // If setting the source fails the error is swallowed, prepareAsync then fails
                    // in the wrong state, also silently, and the track does not play.
                    mp.setDataSource(musicPath);
                } catch (IllegalArgumentException iae) {
                } catch (IllegalStateException ise) {
                } catch (IOException exio) {
                } catch (Throwable t) {
                }
                // Completion reports -601 through ValTriggerMusic and raises its flag.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        ValTriggerMusic = -601;
                        bBackFromMusicCompletion = true;
                    }
                });
                // Playback starts once, without looping, as soon as preparation ends, and only
                // then is the prepared flag set.
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaplayer) {
                        try {
                            mediaplayer.setLooping(false);
                            mediaplayer.start();
                            bMpPrepared = true;
                        } catch (Throwable t) {
                        }
                    }
                });
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        bMpPrepared = false;
                        if (mp != null) {
                            try {
                                mp.stop();
                                mp.release();
                            } catch (Throwable t) {
                            }
                        }
                        return true;
                    }
                });
                try {
                    mp.prepareAsync();
                } catch (IllegalStateException ise) {
                } catch (Throwable t) {
                }

            }
            break;
            case MSG_SETMUSICVOLUME:
            {
                // getFloat returns 0 when the key is missing, which mutes the track; the same
                // value is used for both channels.
                Float vol = bundle.getFloat("vol");
                try {
                    if (bMpPrepared && mp != null)
                        mp.setVolume(vol, vol);
                } catch (Exception ise) {
                } catch(Throwable t){}

            }
            break;
            case  MSG_STOPMUSIC:
                try
                {
                    // A track still preparing is released too, so it never starts.
                    if (mp != null)
                    {
                        // Setting mp to null makes the next play create a new player.
                        mp.release();
                        mp = null;
                        bMpPrepared = false;
                    }
                }
                catch(Exception ise) {} catch(Throwable t) {}
                break;

            case MSG_INITAD:
                try {
                    // A nonzero bBottom puts the banner at the bottom of the layout, zero at the
                    // top. A second init makes addView throw because the view already has a
                    // parent; that is caught and the banner stays where it was first placed.
                    if (freemium_has_advertisement && adView != null) {
                        adsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                        if (bundle.getInt("bBottom") != 0)
                            adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        else
                            adsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layout.addView(adView, adsParams);
                        // Set to GONE and then VISIBLE, so the banner ends up shown.
                        adView.setVisibility(View.GONE);
                        adView.setVisibility(View.VISIBLE);
                    }
                }
                catch(Throwable t) {}
                // These three are reset even when no banner was added.
                bAutoAd = true;
                ValTriggerAD = -200000;
                bBackFromAD = true;
                break;
            case MSG_FREEAD:
                try {
                    // Hides the banner only once an ad has been received, since bAutoAd is false
                    // only after onReceiveAd.
                    if (freemium_has_advertisement && bAutoAd == false && adView != null) {
                        adView.setVisibility(View.GONE);
                    }
                }
                catch(Throwable t) {}
                break;
            case MSG_STARTVIDEO:
                try {
                    // The video is laid over the game, full size, until it ends or StopVideo.
                    videoView = new VideoView(stContext);
                    // The path comes from the bundle's video entry.
                    videoView.setVideoPath(bundle.getString("video"));
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            stopVideo();
                        }
                    });
                    layout.addView(videoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
                    videoView.start();
                }
                catch(Throwable t) {}
                break;
            case MSG_STOPVIDEO:
                stopVideo();
                break;
            case MSG_REQUESTPURCHASEPRODUCTDATA:
                // Paid gives 1 and unpaid 0, handed to the native side like the other results.
                ValTriggerInAppPurchase = PlayBilling.isPaid(bundle.getString("inApp_ID")) ? 1 : 0;
                bBackFromInAppPurchase = true;
                break;
            case MSG_REQUESTPURCHASEPAYMENT:
                // The charge result for the same id is mapped to 1 or 0 in the same way.
                ValTriggerInAppPurchase = PlayBilling.charge(bundle.getString("inApp_ID")) ? 1 : 0;
                bBackFromInAppPurchase = true;
                break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.play);

        stContext=this;

        // These statics outlive an activity instance, so they are reset for each new onCreate.
        bWaitOnCreate=true;
        Dialog=null;

    	layout = findViewById(R.id.mainLayout);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        String packageName = getPackageName();
        // Kept as the version folder name when the package lookup fails, so the path can still be
        // formed.
        String versionName = "1.0";
        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        } catch (Throwable t) {
        }

        // Path is external storage, Android, data, package, app name, version name, files; a new
        // version name points to a new folder, so the data is unpacked again.
        pathToDatas=new File(Environment.getExternalStorageDirectory()+ File.separator+"Android"+File.separator+"data"+File.separator+packageName+File.separator+getString(R.string.app_name)+File.separator+versionName+File.separator+"files").getAbsolutePath();
        File file = new File(pathToDatas+ File.separator+ "DATAS");

        // The constructor creates myRenderer, which must exist before the next line sets its flag.
        mGLView = new MyGLSurfaceView(this);
        myRenderer.bReadyToRender=false;
        Dialog = new ProgressDialog(this);
        // Only the presence of the DATAS folder is tested; the unpack runs asynchronously and
        // attaches the view when it succeeds.
        if(!file.exists())
        {
            new UnpackTask().execute(pathToDatas);
        }
        else
        {
            layout.addView(mGLView);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ActivityPlay.bWaitOnCreate = false;
        }

        try
        {
            // The loading dialog is shown on both paths and closed by MSG_INITDIALOG_END.
            Dialog.setMessage("Loading.\n" + "Please wait ...");
            Dialog.show();
        }catch(Throwable t)
        {
        }
        if(freemium_has_advertisement)
        {
            try
            {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Screens at most 480 pixels wide get a standard banner, wider ones a smart
                // banner.
                if (dm.widthPixels <= 480)
                    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
                else
                    adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
                // The activity receives the ad callbacks, which set ValTriggerAD and bAutoAd.
                adView.setAdListener(this);
                bAutoAd = true;
                adView.loadAd(new AdRequest());
            }
            catch(Throwable t)
            {
            }
        }

        try
        {
            // Passes the data folder, ending in DATAS and a separator, and the writable root, also
            // ending in a separator.
            AndroidSetPath(pathToDatas+File.separator+"DATAS"+File.separator,pathToDatas+File.separator);

            sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
            // Only checks that an accelerometer is listed; registration happens in onResume.
            bHasAccel = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size()>0;
            if(!bHasAccel) {
                bHasAccel=false;
            }
        } catch(Throwable t){}


        ot = getResources().getConfiguration().orientation;
        if (!NO_USE_SENSOR || true)
        {
            if (NO_USE_SENSOR)
            {
            }
            else
            {
                // USE_SENSOR_GETORIENTATION is replaced by the current orientation, so its
                // landscape initial value matters only before the first onCreate.
                USE_SENSOR_GETORIENTATION = ot;
            }
        }

        // Rotation index used to pick the axis mapping in onSensorChanged.
        rot = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();



    }

    @Override
    protected void onDestroy() {
        try
        {
            // Native cleanup runs before the activity's own teardown; a failure is ignored.
            AndroidUninit();
        }
        catch(Throwable t)
        {
        }
        super.onDestroy();
    }

    @Override
    public void onDismissScreen(Ad arg0) {

    }

    @Override
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        Log.v("DGbuggAD","onFailedToReceiveAd");
        // A failed load reports the same values as MSG_INITAD: flag raised, -200000, and automatic
        // mode kept.
        bBackFromAD=true;
        ValTriggerAD=-200000;
        bAutoAd=true;
    }
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        try
        {
            // The menu key is forwarded to native code as code 19 on both press and release.
            if(keyCode== KeyEvent.KEYCODE_MENU)
                AndroidGameKeyDown(19);
        }
        catch(Throwable t)
        {
        }
        try
        {
            if(keyCode==KeyEvent.KEYCODE_BACK)
            {
                // Back sends the task to the background instead of closing the game.
                moveTaskToBack(true);
            }
        }
        catch(Throwable t)
        {
        }
        return super.onKeyDown(keyCode,event);
    }
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        try
        {
            if(keyCode== KeyEvent.KEYCODE_MENU)
                AndroidGameKeyUp(19);
        }
        catch(Throwable t)
        {
        }
        return super.onKeyDown(keyCode,event);
    }
    @Override
    public void onLeaveApplication(Ad arg0) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            if (mGLView != null)
            {
                // This calls the empty override in MyGLSurfaceView, so rendering is not paused
                // here.
                mGLView.onPause();
            }
            // Unregisters only when the listener was registered in onResume.
            if (sensorManager != null && bHasAccel == true) {
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            }

            // Stops sound and music after the sensor has been detached.
            pauseGame();
        } catch(Throwable t){}

    }
    @Override
    public void onPresentScreen(Ad arg0){}
    @Override
    public void onReceiveAd(Ad arg0) {
        // A received ad sets -100000 and clears bAutoAd, which lets MSG_FREEAD hide the banner.
        bBackFromAD=true;
        ValTriggerAD=-100000;
        bAutoAd=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            if(mGLView!=null)
            {
                mGLView.onResume();
            }
            if(sensorManager!=null && bHasAccel==true)
            {
                // The result replaces bHasAccel, so a failed registration stops later pauses and
                // resumes from touching the sensor.
                bHasAccel = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }

            resumeGame();
            // Each resume requests a new ad; with a null adView this throws, after the music has
            // already been resumed.
            if(freemium_has_advertisement)
                adView.loadAd(new AdRequest());
        }   catch(Throwable t){}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are handled.
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;
        // Only the upper bound is clamped: 12 becomes 9.81, while -12 passes unchanged.
        if(event.values[0] > 9.81f)
            event.values[0] = 9.81f;
        if(event.values[1] > 9.81f)
            event.values[1] = 9.81f;
        if(event.values[2] > 9.81f)
            event.values[2] = 9.81f;

        // each axis is normalised by gravity; a zero reading falls back to the z axis
        if(rot==1 && USE_SENSOR_GETORIENTATION==Configuration.ORIENTATION_LANDSCAPE) {
            // Rotation 1 in landscape: x is values[0]/9.81 after the double negation and z is
            // values[1]/9.81, so values[0]=4.905 gives x=0.5; y is always 0.
            AndroidAccelerometer(-( (event.values[0]==0.0f)?(9.81f-event.values[2])/9.81f:-event.values[0]/9.81f ),0.0f, (event.values[1]==0.0f)?(event.values[2]-9.81f)/9.81f:event.values[1]/9.81f);
        }
        else
        if (rot==0 && USE_SENSOR_GETORIENTATION==Configuration.ORIENTATION_LANDSCAPE) {
            // Rotation 0 in landscape swaps the axes. With values 4.905, 0, 8, r90_v0 is -0.5 and
            // r90_v1 is (8-9.81)/9.81, about -0.18, so native code receives (-0.18, 0, -0.5).
            float r90_v0=(event.values[0]==0.0f)?(9.81f-event.values[2])/ 9.81f:-event.values[0]/9.81f;
            float r90_v1=(event.values[1]==0.0f)?(event.values[2]-9.81f)/9.81f:event.values[1]/9.81f;
            AndroidAccelerometer(r90_v1,0.0f,r90_v0);
        }
        else
        if (rot==0 && USE_SENSOR_GETORIENTATION==Configuration.ORIENTATION_PORTRAIT) {
            // Rotation 0 in portrait passes the same values as rotation 0 in landscape.
            AndroidAccelerometer((event.values[1]==0.0f)?(event.values[2]-9.81f)/9.81f:event.values[1]/9.81f,0.0f,(event.values[0]==0.0f)?(9.81f-event.values[2])/ 9.81f:-event.values[0]/9.81f);
        }
        else
        if (rot==3 && USE_SENSOR_GETORIENTATION==Configuration.ORIENTATION_PORTRAIT) {
            // Rotation 3 in portrait: x is -values[0]/9.81 and z is -values[1]/9.81; any rotation
            // and orientation pair not listed sends nothing.
            AndroidAccelerometer((event.values[0]==0.0f)?(9.81f-event.values[2])/ 9.81f:-event.values[0]/9.81f,0.0f,-((event.values[1]==0.0f)?(event.values[2]-9.81f)/9.81f:event.values[1]/9.81f));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
