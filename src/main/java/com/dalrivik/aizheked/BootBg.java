/*
 * Splash screen that decides between a first-run guide and going straight to Main. If the
 * "boot_guide" preference is unset, it inflates the guide and schedules goMain after 16 seconds,
 * and a tap can cancel that wait and advance at once. goMain records that the guide was seen, then
 * starts Main after an 800 ms delay and finishes this activity.
 */
package com.dalrivik.aizheked;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

public class BootBg extends  Activity{
    private final String TAG="info";
    private final Handler handler = new Handler();
    private View bootGuideStub; 
    private final long waitingBgTime=800;
    private final long waitingAutoInTime=16000;
    private Runnable runnable;
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.bg_view);
        // A missing key reads as false, so a fresh install shows the guide.
        Boolean bootGuideShow = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("boot_guide",false);      
        if (bootGuideShow==false) {
            bootGuideStub =  ((ViewStub) findViewById(R.id.boot_guide)).inflate();
            runnable=new Runnable(){
                @Override
               public void run() {
                Log.i(TAG,"boot handler.postDelayed coming");
                goMain();
              }
            };
            // Kept in the runnable field so goMain(View) can cancel this auto-advance and goMain
            // does not run a second time.
            handler.postDelayed(runnable, waitingAutoInTime);
        }else {        	
        	goMain();
        }
    } 

    private void goMain(){
   	   if (bootGuideStub!=null && bootGuideStub.isShown()){
   		Log.i(TAG,"hide bootGuide");
   		bootGuideStub.setVisibility(View.GONE);
   		
   	   }
      // Stored before leaving, so later launches take the else branch in onCreate and skip the
      // guide.
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("boot_guide",true).commit();
      handler.postDelayed(new Runnable(){
            @Override
            public void run() {
               Intent maIntent=new Intent(BootBg.this, Main.class);
               BootBg.this.startActivity(maIntent);
               BootBg.this.finish();
            }
          }, waitingBgTime);
      }
    
    /**
     * Takes a View so it can be wired as a click handler. It removes the pending 16 s runnable
     * before advancing.
     */
    public void goMain(View bootGuide){
     if (runnable!=null){
      handler.removeCallbacks(runnable); 
     }
     goMain();
  }
    
    protected void onResume() {
     super.onResume(); 
     Log.i(TAG,"BootBg onResume");
    }
    
 }
