/*
 * Login screen that checks both fields and posts them as Basic auth, together with a device_type
 * field, to the signin endpoint. On a successful reply it stores the credentials through
 * DalrivikD. It then either returns RESULT_OK to its caller or opens Main. The extras it was
 * started with (bundle) decide which: "currentTab" means return, and "activity" is forwarded to
 * Main. Register and Sina login run as sub-activities, and a RESULT_OK from either one finishes
 * this screen the same way.
 */
package com.dalrivik.aizheked;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.aizheked.weibo.SinaLogin;
import com.dalvomex.util.Base64;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	private String TAG="info";
	private ProgressDialog oDialog;// 进度条
	private AutoCompleteTextView userText;
	private EditText passwordText;
	private String username;
	private String password;
	/**
	 * Extras from the starting intent, which may be null. They are read by goBack, jump,
	 * regHandler and sinaLogin, and handed back unchanged as result extras.
	 */
	Bundle bundle;
	/**
	 * Register uses request code 7. onActivityResult does not tell the two codes apart.
	 */
	private final int sinaRequestCode=8;
	private Handler handler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);
		oDialog = new ProgressDialog(this);
		oDialog.setMessage("请稍等");		
		userText=(AutoCompleteTextView)findViewById(R.id.username);
		passwordText=(EditText)findViewById(R.id.password);		
		((TextView) findViewById(R.id.login_reg)).setMovementMethod(LinkMovementMethod.getInstance());
		bundle = getIntent().getExtras();
		// Returns false so the default editor action still runs. Focus moves to the password field
		// after 100 ms only when a username is present.
		userText.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				  String content = (v.getText()+"").trim();
				  if (TextUtils.isEmpty(content)){
					  Toast.makeText(Login.this, "请输入用户名", Toast.LENGTH_LONG).show();
				  }else
				  {
					  handler.postDelayed(new Runnable(){						
							@Override
							public void run() {
								passwordText.requestFocus();
							}
						}, 100);
					  
				  }
				  return false;
			}
		});
		
		// The password field's done action triggers login with the login button. Passing the
		// button lets login disable it and take its window token.
		passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 String content = (v.getText()+"").trim();
				  if (TextUtils.isEmpty(content)){
					  Toast.makeText(Login.this, "请输入密码", Toast.LENGTH_LONG).show();
				  }else
				  {
					  handler.postDelayed(new Runnable(){						
							@Override
							public void run() {
								login(Login.this.findViewById(R.id.login));
							}
						}, 100);
				  }
				  return false;
			}
		});
	}
	
	/**
	 * The text is trimmed before checking, so whitespace-only input counts as empty.
	 */
	public void login(final View view) {
		username=(userText.getText()+"").trim();
		password=(passwordText.getText()+"").trim();
	    // Built before validation. It is Base64-encoded below as the Basic credential "user:pass".
	    final String usernamePassword = username + ":" + password; 
	    if (TextUtils.isEmpty(username)){
	    	 Toast.makeText(this, "用户名还没填写", Toast.LENGTH_SHORT).show();
	    	 userText.requestFocus();
	    }else if (TextUtils.isEmpty(password)){
	    	 Toast.makeText(this, "密码还没填写", Toast.LENGTH_SHORT).show();
	    	 passwordText.requestFocus();
	    }else
	    {

	    	 InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			 view.setEnabled(false);
	    	oDialog.show();
	    	// Posted to handler, which the activity created on the UI thread. The request
	    	// therefore runs on that thread after 200 ms, which is why the Toast and dialog calls
	    	// in this block can touch the UI directly.
	    	handler.postDelayed(new Runnable(){						
				@Override
				public void run() {
					DefaultHttpClient mHttpClient = new DefaultHttpClient();
					try {					
					    HttpPost httppost = new HttpPost(Api.signin);
					    httppost.setHeader("Authorization", "Basic " + new  String(Base64.encode(usernamePassword.getBytes()))); 
					    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); 
					    // The multipart body carries one field, device_type=android. The
					    // credentials travel only in the header.
					    multipartEntity.addPart("device_type", new StringBody("android")); 
					    httppost.setEntity(multipartEntity); 
					    // postHandler throws HttpResponseException for any status of 300 or more.
					    // That exception is caught just below.
					    mHttpClient.execute(httppost,  
					           new postHandler()); 
					    
					
					} catch (HttpResponseException e) { 
						  Log.e(TAG,"HttpResponseException:"+e.toString());
						  // The exception message is the reason phrase, so a 401 "Unauthorized"
						  // shows the wrong-credentials text. Any other phrase is shown as is.
						  if (e.getMessage().contains("Unauthorized")){
							  Toast.makeText(Login.this, "用户名或者密码错误", Toast.LENGTH_LONG).show();
						  }else {
						      Toast.makeText(Login.this, e.getMessage(), Toast.LENGTH_LONG).show();
						  }
					} catch (IOException e) {
						Log.e(TAG,"IOException:"+e.toString()); 
					}finally{
						// Runs on success and failure alike. The client is shut down, the button
						// re-enabled and the dialog dismissed.
						mHttpClient.getConnectionManager().shutdown();
						view.setEnabled(true);
						oDialog.dismiss();
					}

				}
			}, 200);
	    }	 
	}
	
	/**
	 * Turns the signin reply into UI actions; it has no value to return.
	 */
	private class postHandler implements ResponseHandler<Object> 
	{ 
		public Object handleResponse(HttpResponse response) 
		throws ClientProtocolException, IOException { 
			StatusLine statusLine = response.getStatusLine(); 
			if (statusLine.getStatusCode() >= 300) { 
				throw new HttpResponseException(statusLine.getStatusCode(), 
						statusLine.getReasonPhrase()); 
			} 
			HttpEntity r_entity = response.getEntity();
			String responseString = EntityUtils.toString(r_entity);
				try {
					
					JSONObject json=new JSONObject(responseString);
				    // A successful status can still carry an "error" key. That message is shown
				    // and the user stays here, with nothing saved.
				    if (json.has("error")){
				      Toast.makeText(Login.this, json.getString("error"), Toast.LENGTH_LONG).show();
				    }else {
				    	((DalrivikD) getApplication()).setUserCookie(username,password);//设置用户名密码cookie 
				    	goBack();
				    }
				} catch (JSONException e) {
					// A body that is not JSON is only logged; the user sees no message.
					Log.e(TAG,"JsonException:"+e.getMessage());
				}

			  return null;                                                //这里不需要返回值，所以返回null即可
		} 
	}

	
		/**
		 * If the caller passed "currentTab", it returns RESULT_OK with the original extras.
		 * Otherwise it opens Main through jump.
		 */
		private void goBack(){
		    if(bundle!=null && bundle.getString("currentTab")!=null){
	        	Log.i(TAG, "from:"+bundle.getString("currentTab"));
	        	
 			   Intent backIntent=new Intent();
	 		   if (bundle!=null){
	 			backIntent.putExtras(bundle);
	 		   } 
 			   setResult(RESULT_OK, backIntent);
	           finish();
	           }else {
	        	   jump();
	           }
		}
	
		/**
		 * Always starts Main and finishes this screen, forwarding "activity" only when it is
		 * non-empty.
		 */
		private void jump() {
				String activity="";
		        if (bundle != null){
		        	activity = bundle.getString("activity");
		        }

		        Intent intent = new Intent();

		        if(TextUtils.isEmpty(activity)) {
		            intent.setClass(this, Main.class);
		            startActivity(intent);
		            finish();
		        } else {
		           intent.setClass(this, Main.class);
		           // This local bundle shadows the field and carries only the "activity" key.
		           Bundle bundle = new Bundle();
		           bundle.putString("activity", activity);
		           intent.putExtras(bundle);
		           startActivity(intent);
		           finish();
		       }
	   }
		
	   /**
	    * Starts Register with request code 7, forwarding the original extras so it can carry
	    * "currentTab" too.
	    */
	   public void regHandler(View view){
		   Log.i(TAG,"reg come in");
		   Intent intent=new Intent();
		   if (bundle!=null){
			   Log.i(TAG,"bundle exist");
			   if(bundle.getString("currentTab")!=null){
				   Log.i(TAG,"currentTab:"+bundle.getString("currentTab"));
			   }
		       intent.putExtras(bundle);
		   }
		   intent.setClass(this, Register.class);
           startActivityForResult(intent,7);
	   }	   
	   
	   /**
	    * Starts SinaLogin with sinaRequestCode, forwarding the original extras.
	    */
	   public void sinaLogin(View view){
	
		   Intent intent=new Intent();
		   if (bundle!=null){
			   intent.putExtras(bundle);
		   }
		   intent.setClass(this, SinaLogin.class);
           startActivityForResult(intent,sinaRequestCode);
	   }
	   
	protected void onActivityResult( int requestCode,

			int resultCode,

			Intent data) { 
	   super.onActivityResult(requestCode, resultCode, data);
	   Log.i(TAG,"login resultCode:"+resultCode);
	   // Any sub-activity's RESULT_OK finishes Login with RESULT_OK and the original extras. Other
	   // results leave this screen open.
	   if (resultCode==RESULT_OK){
			   Intent backIntent=new Intent();
	 		   if (bundle!=null){
	 			backIntent.putExtras(bundle);
	 		   } 
			   setResult(RESULT_OK, backIntent);
	           finish();
	   }
	} 
	   
}
