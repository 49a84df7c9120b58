/*
 * Bridges a GLSurfaceView to a native library: surface callbacks and touch events go to native
 * entry points, and the public request methods become Handler messages for ActivityPlay.
 * onSurfaceChanged records the size, runs the one-time native init and reloads textures before
 * drawing is enabled. onDrawFrame then hands native code any results ActivityPlay has flagged in
 * its static fields, paces frames to about 60 per second, runs the native loop and requests the
 * next render. The static width and height set by the surface also scale touch coordinates.
 */
package com.calderen.ultimate3wfree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer 
{
	/**
	 * Surface size in pixels, shared statically; onSurfaceChanged overwrites these defaults and
	 * touch coordinates are divided by them.
	 */
	public static int width=320;
	public static int height=240;
	Activity mActivity;
	
	static {
        // Loads the native library when the class is first initialized, before any native method
        // below can be called.
        System.loadLibrary("DG");
    }	
	public native void AndroidInit(int WindowsPixelWidth, int WindowsPixelHeight, char Char1, char Char2, String UserName);
	public native void AndroidLButtonDown(float xx, float yy, int id);
	public native void AndroidLButtonUp(float xx, float yy, int id);
	public native void AndroidMove(float xx, float yy, int id);
	public native void AndroidOnSurfaceChanged(int WindowsPixelWidth, int WindowsPixelHeight);
	public native int AndroidLoop(float Gap);
	public native void AndroidReLoadAllTextures();
	/**
	 * Receives the pending trigger values that onDrawFrame collects from ActivityPlay.
	 */
	public native int BackFromJava(int ValTrigger);
	
	 
	MyRenderer(Activity activity) {
		mActivity=activity;
		MyRenderer.this.bInitialized=false;
    }
	
	private boolean bInitialized;
	/**
	 * Cleared while onSurfaceChanged runs, so onDrawFrame skips frames until init and the texture
	 * reload have finished.
	 */
	public boolean bReadyToRender=false;
	/**
	 * Cleared at the start of each frame and set again on every exit from onDrawFrame, so it is
	 * false only while a frame is in progress.
	 */
	public boolean bAuthorizedAndroidReLoadAllTextures=false;
	long startTime=0;
	private long lastTimeMs = 0;
	
	/**
	 * Last pointer event forwarded as a down or up, used to drop an exact repeat of the same
	 * position, pointer id and action.
	 */
	float xxOld,yyOld;
	int idOld,eventOld;
	public void onTouchEvent(MotionEvent event) {
		int action = event.getAction();
	    float xx,yy;
	    	int id;    
		    switch (action & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN: 	        	
		        case MotionEvent.ACTION_POINTER_DOWN: 
		        	// Pulls the pointer index from the action bits: for action 0x0105 the masked
		        	// action is 5 (pointer down) and the index is 1.
		        	int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		        	id=event.getPointerId(pointerIndex);
		        	// Coordinates are normalized to the surface, so a touch at x=160 on a
		        	// 320-pixel-wide surface reaches native code as 0.5.
		        	xx=event.getX(pointerIndex)/width;
		        	yy=event.getY(pointerIndex)/height;
		        	if (xx==xxOld && yy==yyOld && id==idOld && (action & MotionEvent.ACTION_MASK)==eventOld) break;
		        	xxOld=xx;yyOld=yy;idOld=id;eventOld=action & MotionEvent.ACTION_MASK;
		        	AndroidLButtonDown(xx,yy,id);
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	// One move event carries every active pointer, so each is sent; moves are not
		        	// filtered and do not update the last-event fields.
		        	for (int p = 0, np = event.getPointerCount(); p < np; p++) {
		        		id=event.getPointerId(p);
		        		AndroidMove(event.getX(p)/width,event.getY(p)/height,id);
		        	}
		       
		            break;
		        case MotionEvent.ACTION_UP: 	
		        case MotionEvent.ACTION_POINTER_UP:
		        	pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		        	id=event.getPointerId(pointerIndex);
		        	xx=event.getX(pointerIndex)/width;
		        	yy=event.getY(pointerIndex)/height;
		        	if (xx==xxOld && yy==yyOld && id==idOld && (action & MotionEvent.ACTION_MASK)==eventOld) break;
		        	xxOld=xx;yyOld=yy;idOld=id;eventOld=action & MotionEvent.ACTION_MASK;
		        	AndroidLButtonUp(xx,yy,id);
		        	break;
		        case MotionEvent.ACTION_CANCEL:
		        	// A cancel is reported as a release of every pointer still down.
		        	for (int p = 0, np = event.getPointerCount(); p < np; p++) {
		        		id=event.getPointerId(p);
		        		xx=event.getX(p)/width;
		        		yy=event.getY(p)/height;
		        		// Only a cancel identical to the last forwarded event is skipped; each
		        		// forwarded pointer becomes the new reference.
		        		if (xx==xxOld && yy==yyOld && id==idOld && (action & MotionEvent.ACTION_MASK)==eventOld) continue;
		        		xxOld=xx;yyOld=yy;idOld=id;eventOld=action & MotionEvent.ACTION_MASK;
		        		AndroidLButtonUp(xx,yy,id);
		        	}
		            break;
		    }
	}
		    
	public void CheckInitAndTextures()
	{
		// Native init runs once per renderer; later surface changes only reload textures.
		if (!MyRenderer.this.bInitialized)
    		{		    			    			
    			Configuration configuration = mActivity.getResources().getConfiguration();
        			    			    			
    			String strCountry = configuration.locale.getCountry();
    			// A locale with no country passes two spaces.
    			if (strCountry.length() < 2) strCountry = "  ";

    			
    			String strUserName = getUserName();
    			
    			// Only the first two characters of the country code are passed, and the user name
    			// may be null when no matching account exists.
    			AndroidInit(width,height,strCountry.charAt(0), strCountry.charAt(1), strUserName);
    			MyRenderer.this.bInitialized=true;
    			// With startTime at zero, the next frame's gap is measured from the nanoTime
    			// origin rather than from a previous frame.
    			MyRenderer.this.startTime=0;    			
    		}    			
    		AndroidReLoadAllTextures();
	}
	
	
    public void onDrawFrame(GL10 gl) 
    {
    	if (ActivityPlay.bWaitOnCreate) return;
    	
    	bAuthorizedAndroidReLoadAllTextures=false;
     	if (gl==null)
        {
     		bAuthorizedAndroidReLoadAllTextures=true;
     		return;
        }    	             	
    	
    	if (!MyRenderer.this.bInitialized ||  !MyRenderer.this.bReadyToRender)
    	{
    		bAuthorizedAndroidReLoadAllTextures=true;
    		return;
    	}
       
    	// Results raised through ActivityPlay's static flags reach native code here, on the render
    	// thread, in a fixed order: URL start, music completion, purchase, then ad. Each flag is
    	// cleared and its value reset to -1 after delivery, so one raise is delivered once.
    	if (ActivityPlay.bBackFromStartURL)
		{
			BackFromJava(ActivityPlay.ValTrigger);            		
			ActivityPlay.bBackFromStartURL=false;
			ActivityPlay.ValTrigger=-1;
		}
    	if (ActivityPlay.bBackFromMusicCompletion)
		{
			BackFromJava(ActivityPlay.ValTriggerMusic);            		
			ActivityPlay.bBackFromMusicCompletion=false;
			ActivityPlay.ValTriggerMusic=-1;
		}
    	if (ActivityPlay.bBackFromInAppPurchase)
		{
			BackFromJava(ActivityPlay.ValTriggerInAppPurchase);            		
			ActivityPlay.bBackFromInAppPurchase=false;
			ActivityPlay.ValTriggerInAppPurchase=-1;
		}
    	if (ActivityPlay.bBackFromAD)
		{
			BackFromJava(ActivityPlay.ValTriggerAD);            		
			ActivityPlay.bBackFromAD=false;
			ActivityPlay.ValTriggerAD=-1;
		}
    	

    	//Limit framerate to 60fps:
		long now = System.nanoTime();
		long gap = now - startTime;
		if ((gap < 16666667)){
           	try {
				// Sleeps the rest of the 16666667 ns frame, split into milliseconds and
				// nanoseconds: a gap of 10000000 ns leaves 6666667 ns, slept as 6 ms plus 666667
				// ns.
				Thread.sleep((16666667-gap) / 1000000,(int)(16666667-gap-((16666667-gap) / 1000000)*1000000));
			} catch (InterruptedException e) {
			}
        }
      	
    	
    	startTime=now;    	
	   	
    	// The native loop gets the gap in milliseconds measured before the sleep; since startTime
    	// takes the pre-sleep time, the next gap includes this sleep.
    	AndroidLoop(((float)(gap))/1000000);

    	// With the render mode set to WHEN_DIRTY in onSurfaceChanged, this request is what
    	// schedules the next frame and keeps the loop running.
    	ActivityPlay.mGLView.requestRender();
    	bAuthorizedAndroidReLoadAllTextures=true;
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) 
    {             
    	// Drawing is held off while the native side resizes and textures are reloaded.
    	MyRenderer.this.bReadyToRender=false;
        width = w;
        height = h;
        gl.glViewport(0, 0, w, h);        
        ActivityPlay.mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        AndroidOnSurfaceChanged(w,h);
        // Renderer callbacks run on the GL thread, so native init and the texture reload happen
        // with the GL context current.
        CheckInitAndTextures();
        MyRenderer.this.bReadyToRender=true;
    }

    
    public void onSurfaceCreated(GL10 gl, EGLConfig config)    
    {
        
    } 
    
    public String getUserName(){
	    AccountManager manager = AccountManager.get(mActivity);
	    // Collects the names of accounts of one type; with no accounts the method returns null.
	    Account[] accounts = manager.getAccountsByType("com.google");
	    List<String> possibleEmails = new LinkedList<String>();

	    for (Account account : accounts) {
	      possibleEmails.add(account.name);
	    }
	    String UserName=null;
	    if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
	      // Use the local part of the first account address
	      String[] parts = possibleEmails.get(0).split("@");
	      // A name without an @ is returned whole, since split then yields a single element.
	      if (parts.length>0 && parts[0]!=null)
	    	  UserName=parts[0];
	      else
	    	  UserName=null;
	    }
	    else
	    	UserName=null;
	    return UserName;
	}
    
	public void ShowDialog(String title, String message)
	{
	    // Each request method builds a message for ActivityPlay's static handler, so the work runs
	    // on that handler's thread and the caller returns before it is done.
	    Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_SHOWSIMPLEDIALOG;		
		Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	
	/**
	 * The text is read in the background; a request that fails shows nothing.
	 */
	public void ShowDialogFromURL(final String title, String URL)
	{
		// The URL string reaches the task through execute as args[0], while the final title is
		// captured by the anonymous class.
		new AsyncTask<String, Void, Void>() {
			protected Void doInBackground(String... args)
			{
				try {
					String message = ActivityPlay.inputStreamToString(new URL(args[0]).openStream());
					Message msg = ActivityPlay.mHandler.obtainMessage();
				    msg.what = ActivityPlay.MSG_SHOWDIALOGFROMURL;		
					Bundle bundle = new Bundle();
			        bundle.putString("title", title);
			        bundle.putString("message", message);
			        msg.setData(bundle);
			        // The text is handed to the handler rather than shown from the background
			        // thread.
			        ActivityPlay.mHandler.sendMessage(msg);
				} catch (Throwable t) {
				}
				return null;
			}
		}.execute(URL);
	}
	
	public void OpenURL(String URLToOpen)
	{
	    Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_OPENURL;		
		Bundle bundle = new Bundle();
        bundle.putString("URLToOpen", URLToOpen);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void StartURL(String URLToStart, float  timeout)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_STARTURL;		
		Bundle bundle = new Bundle();
        bundle.putString("URLToStart", URLToStart);        
        bundle.putFloat("timeout", timeout);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void InitAD(int ADType)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_INITAD;		
		Bundle bundle = new Bundle();
        // The ad type is stored under the key bBottom, which is the key the receiving handler must
        // read.
        bundle.putInt("bBottom", ADType);        
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void FreeAD()
	{
		// Requests with no payload send only the what code.
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_FREEAD;		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void PlayVideo(String video)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_STARTVIDEO;		
		Bundle bundle = new Bundle();
        bundle.putString("video", video);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void StopVideo()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_STOPVIDEO;		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void PlayMusic(String music)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_PLAYMUSIC;		
		Bundle bundle = new Bundle();
        bundle.putString("music", music);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void SetMusicVolume(float vol)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_SETMUSICVOLUME;		
		Bundle bundle = new Bundle();
        bundle.putFloat("vol", vol);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void StopMusic()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_STOPMUSIC;		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void Exit()
	{
		// MSG_PREPARETOFINISH is handled by the activity's own mSecondHandler.
		Handler handler = ((ActivityPlay) mActivity).mSecondHandler;
		Message msg = handler.obtainMessage();
	    msg.what = ActivityPlay.MSG_PREPARETOFINISH;		
		handler.sendMessage(msg);
	}
	
	public void InAppPurchaseRequestProductData(String inApp_ID, int bInAppInfo)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_REQUESTPURCHASEPRODUCTDATA;		
		Bundle bundle = new Bundle();
        bundle.putString("inApp_ID", inApp_ID);
        bundle.putInt("bInAppInfo", bInAppInfo);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void InAppPurchaseRequestPayment(String inApp_ID)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_REQUESTPURCHASEPAYMENT;		
		Bundle bundle = new Bundle();
        bundle.putString("inApp_ID", inApp_ID);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
		
	public void EndInit()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_INITDIALOG_END;		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void DeleteFile(String Filename)
	{
		// Only the name is passed; deletion happens whenever the handler processes the message.
		Message msg = ActivityPlay.mHandler.obtainMessage();
	    msg.what = ActivityPlay.MSG_DELETEFILE;		
		Bundle bundle = new Bundle();
        bundle.putString("filename", Filename);
        msg.setData(bundle);
        ActivityPlay.mHandler.sendMessage(msg);
	}
}
