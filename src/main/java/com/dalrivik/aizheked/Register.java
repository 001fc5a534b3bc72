/*
 * Runs a signup screen that collects a username, password, surname and gender, checks them
 * locally, and posts them as a multipart form to the signup endpoint. onCreate wires the views and
 * a focus chain from username to password to surname; register validates and posts the request
 * through a Handler; the inner response handler reads the JSON reply and, on success, stores the
 * credentials and leaves through goBack or jump. The launching intent's extras, held in bundle,
 * decide the exit route and are handed on to Login and back to the caller. The trimmed field
 * values are saved on the instance so the delayed request and the response handler can read them.
 */
package com.dalrivik.aizheked;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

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

public class Register extends Activity {
	private static final String TAG = "info";
	/**
	 * Extras of the launching intent: "currentTab" selects returning a result to the caller, and
	 * "activity" selects the Main launch in jump.
	 */
	Bundle bundle;
	private EditText userText;
	private EditText lastnameText;
	private EditText passwordText;
	private ProgressDialog oDialog;
	/**
	 * Set in register from the trimmed text fields, then read later by the posted request and by
	 * postHandler when saving credentials.
	 */
	private String last_name;
	private String username;
	private String password;
	/**
	 * Sent as the gender form part; stays "male" unless sexHandler is called with a view other
	 * than the male button.
	 */
	private String gender = "male";
	/**
	 * Created with the activity, so every posted Runnable runs on that thread's looper.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		oDialog = new ProgressDialog(this);
		oDialog.setMessage("请稍等");
		userText = (EditText)findViewById(R.id.username);
		passwordText = (EditText)findViewById(R.id.password);
		lastnameText = (EditText)findViewById(R.id.last_name);
		TextView tv = (TextView) findViewById(R.id.reg_login);
		// Lets links inside this text view respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
        bundle = this.getIntent().getExtras();
        if(bundle.getString("currentTab") != null){
            Log.i(TAG, "reg get currentTab:" + bundle.getString("currentTab"));
        }else{
            Log.i(TAG, "reg get currentTab: null");
        }
		 // Editor action on the username field: an empty value shows a toast and keeps focus here,
		 // otherwise focus moves to the password field; the focus change is posted 100 ms later
		 // instead of being made inside the callback, and returning false leaves the action to the
		 // default handling.
		 userText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String s = (v.getText() + "").trim();
					if (TextUtils.isEmpty(s)) {
						Toast.makeText(Register.this, "请输入用户名", Toast.LENGTH_LONG).show();
						handler.postDelayed(new Runnable() {
							public void run() {
								userText.requestFocus();
							}
						}, 100);
					} 
					else {
						handler.postDelayed(new Runnable() {
							public void run() {
								passwordText.requestFocus();
							}
						}, 100);
					}
					return false;
				}
			});
			// Same pattern for the password field, which passes focus on to the surname field.
			passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String s = (v.getText() + "").trim();
					if (TextUtils.isEmpty(s)) {
						Toast.makeText(Register.this, "请输入密码", Toast.LENGTH_LONG).show();
						handler.postDelayed(new Runnable() {
							public void run() {
								passwordText.requestFocus();
							}
						}, 100);
					} 
					else {
						handler.postDelayed(new Runnable() {
							public void run() {
								lastnameText.requestFocus();
							}
						}, 100);
					}
					return false;
				}
			});
	}
	/**
	 * Fields are checked in order username, password, surname; the first empty one gets a toast
	 * and focus and nothing is sent.
	 */
	public void register(final View view){
		username = ("" + userText.getText()).trim();
		password = ("" + passwordText.getText()).trim();
		last_name = ("" + lastnameText.getText()).trim();
		if(TextUtils.isEmpty(username)){
			Toast.makeText(this, "用户名还没填写",	Toast.LENGTH_SHORT).show();
			userText.requestFocus();
		}
		else if(TextUtils.isEmpty(password)){
			Toast.makeText(this, "密码还没填写",	Toast.LENGTH_SHORT).show();
			passwordText.requestFocus();
		}
		else if(TextUtils.isEmpty(last_name)){
			Toast.makeText(this, "姓氏还没填写", Toast.LENGTH_SHORT).show();
			lastnameText.requestFocus();
		}else{
			// The button stays disabled while the request is pending, so a second tap cannot send
			// a duplicate signup; the finally block re-enables it.
			view.setEnabled(false);
			oDialog.show();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(lastnameText.getWindowToken(),0);
			// The request body runs 200 ms later as a Runnable on the handler's looper, after the
			// dialog and keyboard changes above.
			handler.postDelayed(new Runnable() {
					public void run() {
						DefaultHttpClient mHttpClient = new DefaultHttpClient();
						try{
							HttpPost httppost = new HttpPost(Api.signup);
							MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							// Username, password and surname are encoded as UTF-8 so non-ASCII
							// text survives; gender is built with the default charset.
							multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
							multipartEntity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
							multipartEntity.addPart("last_name", new StringBody(last_name, Charset.forName("UTF-8")));
							multipartEntity.addPart("gender", new StringBody(gender));
							httppost.setEntity(multipartEntity);
							// postHandler receives the response; the HttpResponseException it
							// throws for status 300 or above is caught and logged below.
							mHttpClient.execute(httppost, new postHandler());
						}catch(HttpResponseException e){
	                    	Log.e(TAG, "HttpResponseException:" + e.toString());
	                    }catch(IOException e){
	                    	Log.e(TAG, "IOException:" + e.toString());
	                    }finally{
							// Runs on every outcome: frees the client's connections, re-enables
							// the button and closes the dialog.
							mHttpClient.getConnectionManager().shutdown();
							view.setEnabled(true);
	    					oDialog.dismiss();
	                    }
					}
				}, 200);
		}
	}
	/**
	 * If the caller passed "currentTab", the same extras go back with RESULT_OK and the screen
	 * closes; otherwise jump chooses where to go.
	 */
	private void goBack(){
		if(bundle.getString("currentTab") != null){
			Log.i(TAG, "from:" + bundle.getString("currentTab"));
			Intent backIntent = new Intent();
			if(bundle != null){
				backIntent.putExtras(bundle);
			}
			setResult(RESULT_OK, backIntent);  
			finish();
		}else{
			jump();
		}
	}
	/**
	 * An empty or missing "activity" extra opens Main; "choose" opens Main with activity=choose;
	 * any other value starts nothing and leaves this screen open. Exceptions are only logged.
	 */
	private void jump(){
		Log.i(TAG, "from jump");
		try{
			String forward = "";
			if(bundle!=null){
				forward = bundle.getString("activity");
			}
			Intent intent = new Intent();
			if(TextUtils.isEmpty(forward)){
				intent.setClass(this, Main.class);
				this.startActivity(intent);
				this.finish();
			}else if(forward.equals("choose")){
				intent.setClass(this, Main.class);
				Bundle b = new Bundle();
				b.putString("activity", "choose");
				intent.putExtras(b);
				this.startActivity(intent);
				this.finish();
			}
		}catch(Exception e){
			Log.i(TAG, "jump error:" + e.getMessage());
		}
	}
	// Handles the signup response: shows the server message or stores the login and goes back
	private class postHandler implements ResponseHandler<Object> { 
		/**
		 * For status 300 or above, a JSON "message" is shown if it can be parsed (parse errors are
		 * ignored) and an HttpResponseException is thrown; for example 409 with {"message":...}
		 * shows the text, then throws with code 409. On a lower status, a "message" key means the
		 * signup was refused and is only shown; without it the credentials are saved on the
		 * application object and goBack runs. A body that is not JSON is logged, and null is
		 * returned.
		 */
		public Object handleResponse(HttpResponse response) 
				throws ClientProtocolException,IOException {
			JSONObject json = null;
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() >= 300) {
				try {
					json = new JSONObject(EntityUtils.toString(response.getEntity()));
					if(json.has("message")){
						Toast.makeText(Register.this, json.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
				}
				throw new HttpResponseException(status.getStatusCode(),status.getReasonPhrase());
			}
			HttpEntity r_entity = response.getEntity();
			String responseString = EntityUtils.toString(r_entity);
			try{
				json = new JSONObject(responseString);
				if(json.has("message")){
					Toast.makeText(Register.this, json.getString("message"), Toast.LENGTH_LONG).show();
				}else{
					((DalrivikD) getApplication()).setUserCookie(username, password);
					Toast.makeText(Register.this, "注册成功了", Toast.LENGTH_LONG).show();
					((DalrivikD) getApplication()).setUserCookie(username, password);
					goBack();
				}
			}catch(JSONException e){
				Log.e(TAG, "JsonException:" + e.getMessage());
			}
			return null; 
		}
	}
	public void sexHandler(View view) {
		Button boy = (Button)findViewById(R.id.male);
		Button girl = (Button)findViewById(R.id.female);
		// Each button needs its own Drawable with bounds set, since setCompoundDrawables draws
		// using the bounds already on the drawable.
		Drawable dw = this.getResources().getDrawable(R.drawable.right);
		dw.setBounds(0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
		Drawable dg = this.getResources().getDrawable(R.drawable.right);
		dg.setBounds(0, 0, dg.getMinimumWidth(), dg.getMinimumHeight());
		// Only the male button selects male; any other clicked view selects female and swaps the
		// check mark and backgrounds.
		if (view.getId()==R.id.male) {
			gender = "male"; 
			boy.setCompoundDrawables(dw, null, null, null);  
			girl.setCompoundDrawables(null, null, null, null); 
			boy.setBackgroundResource(R.drawable.button_corner);
			girl.setBackgroundResource(R.drawable.button_corner_r);
		} 
		else {
			gender = "female";
			boy.setCompoundDrawables(null, null, null, null);  
			girl.setCompoundDrawables(dg, null, null, null); 
			boy.setBackgroundResource(R.drawable.button_corner2);
			girl.setBackgroundResource(R.drawable.button_corner_r2);
		}
	}
	public void loginHandler(View view) {
		Log.i(TAG, "reg come in");
		// Login receives the same extras and is started with request code 7, so its result comes
		// back to onActivityResult.
		Intent intent = new Intent(this, Login.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, 7);  
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		Log.i(TAG, "reg resultCode:" + resultCode);
		// Any RESULT_OK, whatever the request code, closes this screen too and passes the original
		// extras back to the caller.
		if (resultCode == RESULT_OK) { 
			Intent backIntent = new Intent(); 
			if(bundle != null){
				backIntent.putExtras(bundle);
			}
			setResult(RESULT_OK, backIntent);  
			finish();
		}  
	}
}
