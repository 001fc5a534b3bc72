/*
 * Shows an upload guide split into three step layouts, switches which one is visible on request,
 * and returns RESULT_OK when closed.
 */
package com.dalrivik.aizheked.guide;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrivik.aizheked.R;

public class uploadGuide extends Activity{
	
	private RelativeLayout oLayout1;
	private RelativeLayout oLayout2;
	private RelativeLayout oLayout3;
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.upload_guide);
       
		oLayout1 = (RelativeLayout)findViewById(R.id.upload_guide_step1);
		oLayout2 = (RelativeLayout)findViewById(R.id.upload_guide_step2);
		oLayout3 = (RelativeLayout)findViewById(R.id.upload_guide_step3);
		
        //只显示一遍
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("upload_guide",true).commit();
    }
	
	/**
	 * Each step method shows one layout and hides the other two with GONE, so exactly one step
	 * takes up space at a time.
	 */
	public void showStep1(View view){
		oLayout1.setVisibility(View.VISIBLE);
		oLayout2.setVisibility(View.GONE);
		oLayout3.setVisibility(View.GONE);
	}

    public void showStep2(View view){
    	oLayout1.setVisibility(View.GONE);
    	oLayout2.setVisibility(View.VISIBLE);
    	oLayout3.setVisibility(View.GONE);		
	}
    
    public void showStep3(View view){
    	oLayout1.setVisibility(View.GONE);
    	oLayout2.setVisibility(View.GONE);
    	oLayout3.setVisibility(View.VISIBLE);		
	}
    
    public void backHome(View view){    	
    	// Reports RESULT_OK to a caller that started this activity for a result.
    	setResult(RESULT_OK);
    	finish();
    }
}
