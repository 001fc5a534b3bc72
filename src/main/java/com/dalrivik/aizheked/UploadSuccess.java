/*
 * Shows the result screen after an upload. The activity fills a preview from the extras of the
 * intent that started it, decodes a small thumbnail from a local file, and fetches the user's
 * ranking. The ranking request runs on a new thread, which also reads the response body. The body
 * is then passed through a Handler made on the UI thread, where the JSON is parsed and the view
 * updated. Three public methods that take a View each start Main with different extras.
 */
package com.dalrivik.aizheked;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.util.Base64;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadSuccess extends Activity{	
	private final String TAG="info";
    /**
     * Created when the activity is constructed on the main thread, so its posts run there; the
     * ranking handler relies on this to change views from the network thread.
     */
    private Handler handler = new Handler();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.upload_success);
       
        Intent oIntent = getIntent();
		// Extras are required here, since every branch below reads from this bundle: isBindSina,
		// business, text and imageUrl.
		Bundle oBundle = oIntent.getExtras();
		ImageView previewImage = (ImageView)findViewById(R.id.preview_image);
		TextView previewBusiness = (TextView)findViewById(R.id.preview_business);
		ImageView oImageView = (ImageView)findViewById(R.id.nearby_upload_icon);
		TextView previewText = (TextView)findViewById(R.id.preview_text);
		View shareLine = findViewById(R.id.share_line);
		RelativeLayout shareSina = (RelativeLayout)findViewById(R.id.share_sina);
		
		// The share row and its divider appear only when isBindSina is true; a missing key reads
		// as false.
		if(oBundle.getBoolean("isBindSina")){
			shareLine.setVisibility(View.VISIBLE);
			shareSina.setVisibility(View.VISIBLE);
		}
		
		// The business icon is shown only together with a non-empty business name, so an empty or
		// missing name leaves both as the layout defines them.
		if(!TextUtils.isEmpty(oBundle.getString("business"))){
			previewBusiness.setText(oBundle.getString("business"));
			oImageView.setVisibility(View.VISIBLE);
		}
		if(!TextUtils.isEmpty(oBundle.getString("text"))){
			previewText.setText(oBundle.getString("text"));
		}
		
		String imageUrl = oBundle.getString("imageUrl");
		if(!TextUtils.isEmpty(imageUrl)){
			// The thumbnail is decoded here on the UI thread; a null result for an unreadable file
			// leaves the preview image unchanged.
			Bitmap oBitmap = showImage(imageUrl);
			if(oBitmap!=null){
				previewImage.setImageBitmap(oBitmap);
			}
		}

		// Network access runs off the UI thread, and the result reaches the screen only through
		// handler.
		new Thread(){
			public void run(){
				getRanking();
			}
		}.start();
		
    }
	
   /**
	* 显示图片
	* @param imageUrl must be a file path
	*/
    private Bitmap showImage(String imageUrl){
    	Log.i(TAG, "显示: "+imageUrl);
    	Bitmap resizeBitmap = null;
    	BitmapFactory.Options option = new BitmapFactory.Options();
		// The first pass reads only the image size. outWidth stays -1 when the file cannot be
		// decoded, and the method then returns null.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageUrl, option);
		if(option.outWidth != -1){
			//获得宽度缩放因子
			int base = (int) (option.outWidth / 120f);
			if(base <=0){
				base = 1;
			}
			option.inSampleSize = base;
			option.inJustDecodeBounds = false;
			resizeBitmap = BitmapFactory.decodeFile(imageUrl, option);
		}
    	return resizeBitmap;
    }
    
    private void getRanking(){
    	DefaultHttpClient mHttpClient = new DefaultHttpClient();		
		HttpGet httpget = new HttpGet(Api.ranking);
		
		// Credentials come from the application object and are sent as HTTP Basic auth: user and
		// password joined by a colon, then Base64-encoded.
		String usernamePassword = ((DalrivikD)getApplication()).getUsername()+":"+((DalrivikD)getApplication()).getPassword();
		httpget.setHeader("Authorization", "Basic "+new String(Base64.encode(usernamePassword.getBytes())));
		try{
			// Failures, including the status check in rankingResponseHandler, are only logged, and
			// the ranking view then stays as the layout sets it.
			mHttpClient.execute(httpget, new rankingResponseHandler());
		}catch(HttpResponseException e){
			Log.e(TAG, "HttpResponseException:"+e.toString());	
		}catch(IOException e){
			Log.e(TAG, "IOException:"+e.toString());	
		}  	
    }
	
	/**
	 * Runs on the network thread. It throws for a status of 300 or above, reads the body there,
	 * and leaves JSON parsing and view changes to the UI thread via handler. It returns null
	 * because the result of execute is unused.
	 */
	private class rankingResponseHandler implements ResponseHandler<Object> {
		@Override
		public Object handleResponse(HttpResponse response)	throws ClientProtocolException, IOException {
			StatusLine statusLine = response.getStatusLine();
	        if(statusLine.getStatusCode() >= 300) {
	            throw new HttpResponseException(statusLine.getStatusCode(),statusLine.getReasonPhrase());
	        }  
			/**
			 * 获取API返回结果
			 */
	        HttpEntity r_entity = response.getEntity();
	        final String responseString = EntityUtils.toString(r_entity);   
		    handler.post(new Runnable(){
            	public void run(){
            		try{
            			JSONObject json = new JSONObject(responseString);
			            // An error key wins over user_ranking: its message is toasted and the
			            // ranking view is left untouched. A body with neither key changes nothing.
			            if(json.has("error")){
			            	Log.e(TAG,"get user_ranking error");
			            	Toast.makeText(UploadSuccess.this, json.getString("error"), Toast.LENGTH_LONG).show();
			            }else if(json.has("user_ranking")){
			            	//显示排名数字
			            	Log.i(TAG,"get user_ranking success");
			            	TextView oTextView = (TextView)findViewById(R.id.ranking);
			            	// The number is placed inside the ranking label text, and the view is
			            	// made visible only after parsing succeeds.
			            	oTextView.setText("第"+json.getString("user_ranking")+"名");
			            	oTextView.setVisibility(View.VISIBLE);
			            }
            		}catch(JSONException e){
            			Log.e("info", "JsonException:"+e.getMessage());
            		}
            	}
            });

	    	
			/**
			 * 返回结果
			 */
			return null;
		}
	}
	
	/**
	 * 看一眼新图片，跳转到预览页面
	 * @param view
	 */
    public void goPreview(View view){
    	Intent oIntent = new Intent();
    	Bundle bundle = new Bundle();
    	// Reads the id from the extras this activity was started with, so those extras must be
    	// present.
    	Bundle fromBundle = getIntent().getExtras();
    	bundle.putBoolean("preview", true);
    	bundle.putString("id", fromBundle.getString("id"));
    	// Main receives preview=true plus the upload id, and this activity stays on the back
    	// stack.
    	oIntent.putExtras(bundle);
        oIntent.setClass(this, Main.class);
        startActivity(oIntent); 
    }
    
    /**
     * 去排行榜看看
     * @param view
     */
    public void goRank(View view){
    	Intent oIntent = new Intent();
    	Bundle bundle = new Bundle();
    	// Only the ranking flag is passed to Main, and unlike backHome this activity is not
    	// finished.
    	bundle.putBoolean("ranking", true);
    	oIntent.putExtras(bundle);
        oIntent.setClass(this, Main.class);
        startActivity(oIntent); 
    }
	
    /**
     * 退回首页
     * @param view
     */
    public void backHome(View view){
    	Intent oIntent = new Intent();
        oIntent.setClass(this, Main.class);
        startActivity(oIntent);    	
    	// Finishing after starting Main removes this screen from the back stack, so Back does not
    	// return to it.
    	finish();
    }
}
