/*
 * Lets the user attach a photo from the camera or the gallery, preview it as a small rotatable
 * thumbnail, add text and a place, and post it all as a multipart upload. The camera or picker is
 * launched from onCreate. onActivityResult then turns its result into a file path through
 * goUpload, shows the thumbnail and starts UploadAsyncTask, which signs in and reveals the share
 * option when a sina binding is found. The upload button runs compressImage, which writes a
 * scaled, rotated JPEG to uploadFile and hands it to uploadHandler. uploadHandler posts from a
 * background thread, and PhotoUploadResponseHandler reports back to the UI thread through handler.
 * picUriString and angel carry the picture across the search screen round trip: they are bundled
 * by searchNearby and read back by readBundle.
 */
package com.dalrivik.aizheked;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessUpload extends Activity {
	private static final String TAG = "info";

	
	/**
	 * Created when the activity is constructed on the main thread, so the Runnables that the
	 * upload threads post to it run on the UI thread and may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * One fixed file for the compressed copy. Each upload overwrites it, and the upload thread's
	 * finally step deletes it.
	 */
	private File uploadFile = new File(Environment.getExternalStorageDirectory(), "upload_dalrivik.jpg");
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int FROM_CAPTURE = 0;
	private final int FROM_IMAGE = 1;
	
	private EditText oText;
	private TextView place;
	private TextView oRealText;
	private TextView find;
	private TableLayout bindSinaLayout;
	/**
	 * Fallback target for the camera when the MediaStore insert throws. goUpload reads the path
	 * from here whenever prepareUriFailed is set.
	 */
	private File replaceFile;		
	private CheckBox shareWeiboCk;	
	private Uri pictureUri;
	private ImageView imgThumb;
	private Location location;
	private ProgressDialog oDialog;
	private Button rotateLfButton;
	private Button rotateRtButton;
	/**
	 * Bitmap currently shown in the preview. Each rotation replaces it with a turned copy, so
	 * turns build on one another.
	 */
	private Bitmap rotateBitmap;
	/**
	 * Rotation in degrees, changed by ±90 per button press and never normalised. Two left turns
	 * give -180, and five right turns give 450. compressImage applies the whole value once to the
	 * full decode.
	 */
	private int angel = 0;
	private int screenWidth;
	
	/**
	 * Holds a filesystem path, not a content uri: either the MediaStore DATA column or
	 * replaceFile's path.
	 */
	private String picUriString;
	
	/**
	 * Chooses where goUpload takes the photo path from. It is saved and restored across recreation
	 * together with pictureUri and replaceFile.
	 */
	private Boolean prepareUriFailed = false;
	
	/**
	 * Set by the upload thread and read in its finally step to log the elapsed seconds.
	 */
	private double startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.i(TAG, "进入上传界面");
		setContentView(R.layout.upload);
		
		// 获取位置信息
		location = ((DalrivikD)this.getApplication()).getLastKnownLocation();				
		
		Button uploadBtn = (Button) findViewById(R.id.uploadBtn);					
		oText = (EditText) findViewById(R.id.edit_text);
		place = (TextView) findViewById(R.id.place);
		oRealText = (TextView) findViewById(R.id.place_real);
		find = (TextView) findViewById(R.id.find);
		imgThumb = (ImageView) findViewById(R.id.thumb_image);
		bindSinaLayout = (TableLayout) findViewById(R.id.bind_weibo);
		shareWeiboCk = (CheckBox) findViewById(R.id.weibo_ck);		
		// One dialog reused for every upload attempt: shown by the upload button, dismissed after
		// the post or after a failed compression.
		oDialog = new ProgressDialog(this);
		
		// Recreated while the camera was open: its photo comes back to this instance, under the
		// uri that was handed to it.
		if(savedInstanceState != null){
			pictureUri = savedInstanceState.getParcelable("pictureUri");
			prepareUriFailed = savedInstanceState.getBoolean("prepareUriFailed");
			replaceFile = (File) savedInstanceState.getSerializable("replaceFile");
		}
		
		// Set by an earlier UploadAsyncTask run, so a screen opened after a successful binding
		// check shows the share option at once.
		if(((DalrivikD)getApplication()).isBindSina){
			bindSinaLayout.setVisibility(View.VISIBLE);
		}

		if(location != null){
			find.setText("已定位");
		}else{
			find.setText("未定位");
		}
			
		
		TableLayout tableLayout = (TableLayout) findViewById(R.id.place_area);
		uploadBtn.setOnClickListener(uploadListener());
		tableLayout.setOnClickListener(searchNearby());
		
		rotateLfButton = (Button) findViewById(R.id.rotateLf);
		rotateRtButton = (Button) findViewById(R.id.rotateRt);
		rotateLfButton.setOnClickListener(rotateLf());
		rotateRtButton.setOnClickListener(rotateRt());
		
		// 读取屏幕宽度
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int widthPixels = dm.widthPixels;
			float density = dm.density;
			screenWidth = (int)(widthPixels*density);
			Log.i(TAG, String.format("设备宽度：%d, 设备密度：%f, 实际宽度：%d", widthPixels, density, screenWidth));
			
			
			Intent oIntent = getIntent();
	        Bundle fromBundle = oIntent.getExtras();      
	
	        // 主页的分支
	        if(fromBundle!= null){
	            if(fromBundle.getString("action")!=null){
	            	// The camera or picker is opened once; a recreated screen waits for its result.
	            	if(savedInstanceState == null && fromBundle.getString("action").equals("camera")){
	            		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            		
	            		// Must run before putExtra, because it is what assigns pictureUri, the
	            		// location the camera writes its photo to.
	            		initPictureUri();
						intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
								pictureUri);
	            		startActivityForResult(intentCamera, FROM_CAPTURE);
	            		
	            	}else if(savedInstanceState == null && fromBundle.getString("action").equals("image")){
	            		// The picker queries the internal image store. The result's data uri is
	            		// resolved to a path in onActivityResult.
	            		Intent intentImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
	                    intentImage.setType("image/*");
	                    startActivityForResult(intentImage, FROM_IMAGE);
	            	}           	
	            }
	            else{
	            	// 从搜索界面返回，赋值
		            readBundle(fromBundle);
	            }	     
	        }
	        
	}
	
	/**
	 * Returns a listener that turns the preview 90 degrees counter-clockwise and lowers angel by
	 * 90.
	 */
	public View.OnClickListener rotateLf() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing to turn until showImage has decoded a thumbnail.
				if(rotateBitmap == null){
					return;
				}
				Matrix oMatrix = new Matrix();
				oMatrix.setRotate(-90);
				int orgWidth = rotateBitmap.getWidth();
				int orgHeight = rotateBitmap.getHeight();
				// Each turn rotates the previous result, so quality loss adds up only on the
				// preview; the upload is rotated once from the full decode.
				Bitmap rBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, orgWidth, orgHeight, oMatrix, true);				
				imgThumb.setImageBitmap(rBitmap);
				rotateBitmap = rBitmap;
				
				// Only the number is kept for the upload; the thumbnail turned above is not what
				// gets sent.
				angel += -90;
				Log.i(TAG, "左旋转，当前角度:"+angel);
			}
		};

	}
	
	/**
	 * Mirror of rotateLf: turns the preview 90 degrees clockwise and raises angel by 90.
	 */
	public View.OnClickListener rotateRt() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(rotateBitmap == null){
					return;
				}
				Matrix oMatrix = new Matrix();
				oMatrix.setRotate(90);
				int orgWidth = rotateBitmap.getWidth();
				int orgHeight = rotateBitmap.getHeight();
				Bitmap rBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, orgWidth, orgHeight, oMatrix, true);				
				imgThumb.setImageBitmap(rBitmap);
				rotateBitmap = rBitmap;
				
				angel +=90;
				Log.i(TAG, "右旋转，当前角度:"+angel);
			}
		};

	}
	
	/**
	 * Applies a whole angle in one step to rotateBitmap, so rotateBitmap must already be decoded.
	 * It leaves angel unchanged. showImage uses it to bring a freshly decoded thumbnail up to the
	 * saved angle.
	 */
	private void rotateImg(int rAngel){
		Matrix oMatrix = new Matrix();
		oMatrix.setRotate(rAngel);
		int orgWidth = rotateBitmap.getWidth();
		int orgHeight = rotateBitmap.getHeight();
		Bitmap rBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, orgWidth, orgHeight, oMatrix, true);				
		imgThumb.setImageBitmap(rBitmap);
		rotateBitmap = rBitmap;
		
		Log.i(TAG, "旋转，当前角度:"+angel);
	}
	
	
	/**
	 * Asks MediaStore for a new image entry named by the current time, for example
	 * "2024031514302512" from the pattern. If that throws, it falls back to a same-named ".jpg"
	 * file in external storage and flags the fallback.
	 */
	private void initPictureUri() {
		try {
			pictureUri = prepareImageFile(new SimpleDateFormat(
					"yyyyMMddHHmmssSS").format(new Date()),
					"dalrivik camera image");
			prepareUriFailed =  false;
		} catch (Exception e) {
			Log.e(TAG, "prepareUriFailed, 创建图片uri执行出错："+e.getMessage());
			Log.i(TAG, "通过new file创建图片uri");
			replaceFile = new File(Environment.getExternalStorageDirectory(), new SimpleDateFormat(
					"yyyyMMddHHmmssSS").format(new Date())+".jpg");
			pictureUri = Uri.fromFile(replaceFile);
			prepareUriFailed =  true;
		}
			
	}
	
	/**
	 * Closing the activity returns to whatever screen started it.
	 */
	private void goMain() {
		// 关闭当前activity
		finish();
	}
		
	/**
	 * Takes a View so it can act as a click callback. It opens the system image viewer on
	 * pictureUri and does nothing before a picture exists.
	 */
	public void showImageView(View v){
		if(pictureUri != null)
		{
			Log.i(TAG, "showImageView:" + pictureUri.toString());

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(pictureUri, "image/*");
	        startActivity(intent);
		}
	}

	/**
	 * Packs the typed text, the place id, the photo path, angel and the share checkbox into the
	 * search screen's intent. This instance is not finished, and readBundle restores these values
	 * when they come back.
	 */
	private View.OnClickListener searchNearby() {
		return new View.OnClickListener() {
			public void onClick(View v) {				
				// 隐藏输入法
				hideImm();
				
				// 跳转搜索界面
				Intent sIntent = new Intent();
				Bundle sBundle = new Bundle();
				
				sBundle.putString("text", oText.getText().toString());
				sBundle.putString("place_real", oRealText.getText().toString());
				sBundle.putString("picUriString", picUriString);
				sBundle.putInt("angel", angel);
				
				if(shareWeiboCk.isChecked())
					sBundle.putBoolean("isShareWeibo", true);
				else
					sBundle.putBoolean("isShareWeibo", false);
				
				sIntent.putExtras(sBundle);
				sIntent.setClass(BusinessUpload.this, SearchActivity.class);
				startActivity(sIntent);
			}
		};
	}
	
	
	/**
	 * Any failure, such as no input service, is swallowed, leaving the keyboard as it is.
	 */
	private void hideImm(){
		Log.i(TAG, "hideImm");
		try{
			InputMethodManager imm = 
	            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	         imm.hideSoftInputFromWindow(oText.getWindowToken(),0);
		}catch(Exception e){
		}
	}
	
	/**
	 * Copies back whatever the search screen returned. Each text field is applied only when
	 * present, so a missing key keeps the current view text.
	 */
	private void readBundle(Bundle fromBundle){
		String text_bk = fromBundle.getString("text_bk");
        String place_set = fromBundle.getString("place");
        String place_real = fromBundle.getString("place_real");
        int angel = fromBundle.getInt("angel");

        
        if(text_bk!=null){
        	oText.setText(text_bk);
        }      
        
        if(place_set!=null){
        	place.setText(place_set);
        }
        
        if(place_real!=null){
        	oRealText.setText(place_real);
        }
        
        // A multiple of 360 means no net turn and leaves angel at 0. For example, 450 is stored
        // but -360 is not. This assignment must come before showImage so that the thumbnail is
        // drawn already turned.
        if(angel != 0 && angel%360 != 0){
        	this.angel = angel;
        }
        
        if(fromBundle.getString("picUriString")!=null){
        	picUriString = fromBundle.getString("picUriString");
        	Log.i(TAG, "pictureUriString:" + picUriString);
        	
        	showImage(fromBundle.getString("picUriString"));        	
        }else{
        	Log.i(TAG, "pictureUriString: null");
        }
        
        // Only switches the checkbox on; a false value leaves its current state alone.
        if(fromBundle.getBoolean("isShareWeibo")==true){
        	shareWeiboCk.setChecked(true);
        }
	}
	
	//获取点击上传图片响应
		private View.OnClickListener uploadListener(){		
			// The place name comes from the place view and its id from the place_real view.
			// uploadHandler uses whichever one applies.
			return new View.OnClickListener() {
				public void onClick(View v) {					
					String text = oText.getText().toString().trim();
					String business = place.getText().toString().trim();
					String business_id = oRealText.getText().toString().trim();
					
					// 隐藏输入法
					hideImm();
										
					Log.i(TAG, String.format("business: %s, business_id: %s", business, business_id));
					
					// Dismissed in uploadHandler's finally block, or by compressImage when it
					// starts no upload.
					oDialog.setMessage("正在上传, 请稍后");
					oDialog.show();   
					
					// 图片压缩并上传
					compressImage(picUriString, text, business, business_id);
					
				}
			};
		}
		
	
		
	/**
	 * Starts one background thread per call, which builds a multipart POST to the upload endpoint
	 * and runs it. Whatever the outcome, the finally step posts back to the UI thread to close the
	 * dialog and delete uploadFile. A response handled by PhotoUploadResponseHandler leads to a
	 * toast or the success screen.
	 */
	public void uploadHandler(final File image, final String text, final String business, final String business_id) {  
		 // Read here on the UI thread, before the worker starts, so the thread never touches the
		 // checkbox.
		 final Boolean shareWb = shareWeiboCk.isChecked();
		
		// 在新线程中上传
		 new Thread(){
	    		public void run(){
	    			try{
	    				startTime = System.currentTimeMillis();
	    				
	    				//创建一个HttpClient对象
	    			    HttpParams params = new BasicHttpParams();
	    			    // Forces HTTP/1.1 for this client's requests.
	    			    params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	    			    DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
	    				
	    			    //创建HttpPost对象
	    				HttpPost httppost = new HttpPost(Api.upload);
	    				
	    				// 添加认证信息到头部
	    				String usernamePassword = ((DalrivikD)getApplication()).getUsername()+":"+((DalrivikD)getApplication()).getPassword();
	    				// Basic authentication: "username:password" encoded in Base64, taken from
	    				// the application object on every upload.
	    				httppost.setHeader("Authorization", "Basic "+ new String(Base64.encode(usernamePassword.getBytes())));
	    				// The extra header is added only when the stored token differs from the
	    				// empty string.
	    				if(!"".equals(((DalrivikD)getApplication()).getToken())){
	    					httppost.addHeader("AZK-AUTH-WAY", "TOKEN_AUTH");
	    				}
	    				 
	    				MultipartEntity multipartEntity = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );
	    				String lat = "";
	    				String lng = "";

	  			      	if (location != null){
	  			      		lat = location.getLatitude()+"";
	  			      		lng = location.getLongitude()+"";
	  			      	}	
	  			      	
	    				// 添加需要上传的字段
				      	multipartEntity.addPart( "text", new StringBody( text, Charset.forName("UTF-8") ));
				      	multipartEntity.addPart( "lat", new StringBody( lat));
		      	    
	    				multipartEntity.addPart( "lng", new StringBody( lng ));
	    							
				      	multipartEntity.addPart( "agent", new StringBody("android" ));
				      	if(shareWb){
				      		multipartEntity.addPart( "to_wb", new StringBody("true" ));
				      	}
				      	// An empty place id means the user typed a place by hand, so its name goes
				      	// as custom_business. Otherwise only the id is sent.
				      	if(TextUtils.isEmpty(business_id)){
				      		multipartEntity.addPart( "custom_business", new StringBody( business, Charset.forName("UTF-8")));
				      	}
				      	else{
				      		multipartEntity.addPart( "business_id", new StringBody( business_id));
				      	}
	    				
	    				// Sent with the "image/jpg" type, whether it is the compressed copy or the
	    				// original file.
	    				multipartEntity.addPart( "image", new FileBody(image, "image/jpg"));
	    				httppost.setEntity(multipartEntity);
	    				
	    			    Log.i(TAG, "开始上传----");
	    			    // Status codes of 300 and above make the handler throw
	    			    // HttpResponseException, which the first catch below takes before the
	    			    // general IOException one.
	    			    mHttpClient.execute(httppost, new PhotoUploadResponseHandler());
	    			    
	    			} catch (HttpResponseException e) {
	    			    Log.e(TAG, "上传出错HttpResponseException:"+e.toString());	
	    			    
    					// The exception message includes the server's reason phrase. A 401 with
    					// "Unauthorized" sends the user to the login screen with activity set to
    					// "choose".
    					if(e.getMessage().contains("Unauthorized")){
	    					handler.post(new Runnable()  
	    				    {  
	    				        public void run()  
	    				        {	    					
	    				        	Toast.makeText(BusinessUpload.this, "上传功能只能登录用户才能使用", Toast.LENGTH_SHORT).show();
	    				        	Intent login = new Intent(BusinessUpload.this, Login.class);
	    							Bundle bundle = new Bundle();
	    							bundle.putString("activity", "choose");
	    							login.putExtras(bundle);
	    							startActivity(login);
	    				        } 
	    				    });
    					}
	    			    
	    			} catch (IOException e) {
	    			    Log.e(TAG, "上传出错IOException:"+e.toString());	
	    			} finally {
	    			    Log.i(TAG, "-----上传结束");	
	    			    Log.i(TAG, "上传消耗时间："+(System.currentTimeMillis() - startTime)/1000.0+"秒");
	    			    
	    			    // Runs after success and every caught failure alike. Only uploadFile is
	    			    // deleted, never a picture passed in its place.
	    			    handler.post(new Runnable()  
	    			    {  
	    			        public void run()  
	    			        {
	    			        	oDialog.dismiss();
	    			        	
	    							 // 删除压缩后的上传文件
			    		    	 	if(uploadFile.exists()){
			    		    	 		if(uploadFile.delete()){
			    		    	 			Log.i(TAG, "删除压缩图片uploadFile");
			    		    	 		}
			    		    	 	}
	    			        } 
	    			    });
	    			}  
	    		}
	    	}.start();
		
		
		 
	}
	
	// 显示图片
	private void showImage(String filePathString){
		// Decodes in two passes: bounds first, then a sampled bitmap for a thumbnail about 120
		// pixels wide. Stays quiet on unreadable files and leaves the preview empty.
		Log.i(TAG, "执行showImage, 图片路径filePathString: " + filePathString);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePathString, options);
		int outWidth = options.outWidth;
		int outHeight = options.outHeight;  
		Log.i(TAG, String.format("原始图片 outWidth: %d, outHeight: %d", outWidth,outHeight));
		
		// The decoder leaves outWidth at -1 when the file can't be read as an image.
		if(options.outWidth == -1){
			Log.e(TAG, "无法读取："+filePathString);
		}else{
			// 缩略图按约120像素宽取样
		     int scale = (int) (options.outWidth/120f);  
            if (scale <= 0) scale = 1;  
            options.inSampleSize = scale;  
            options.inJustDecodeBounds = false;
            
            Bitmap bitmap = BitmapFactory.decodeFile(filePathString, options);
            Log.i(TAG, String.format("缩放后图片:outWidth: %d,outerHeight: %d, scale: %d", options.outWidth,options.outHeight, scale));
            
            rotateBitmap = bitmap;
            // A nonzero saved angle, restored by readBundle, is reapplied so that the new
            // thumbnail matches the earlier turns.
            if(angel != 0)
            	rotateImg(angel);
            else
            	imgThumb.setImageBitmap(bitmap);
		}
	}
	
	// 根据content uri获取真实图片地址
	public String getRealPathFromURI(Uri contentUri) {
		// Looks up the DATA column of the first row the content resolver returns for the uri,
		// which holds the file path of a MediaStore image.
		Log.i(TAG, "执行getRealPathFromURI, contentUri:" + contentUri);
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String retPath = cursor.getString(column_index);
		Log.i(TAG, "返回值:"+retPath);
		return retPath;
	}

	/**
	 * Decodes the picture at a sample size derived from its longer side against 480, rotates it by
	 * angel, writes it as quality-70 JPEG into uploadFile and passes that file to uploadHandler.
	 * Callers must show oDialog first, because both branches either hand it to the upload thread
	 * or dismiss it.
	 */
	private void compressImage(String filePathString, String text, String business, String business_id){
		Log.i(TAG, "压缩图片");
		 BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;  
	         BitmapFactory.decodeFile(filePathString, options);   
	         int srcWidth = options.outWidth;  
	         int srcHeight = options.outHeight;  
	         double ratio = 1;
	         int maxLength = 480;
	         // The division is done on ints. A 3264×2448 photo gives 3264/480 = 6, so inSampleSize
	         // becomes 6. An 800×600 photo gives 1, and 400×300 gives 0, which the decoder treats
	         // as 1.
	         if(srcWidth > srcHeight){
	      	   ratio = srcWidth / maxLength;
	         }else{
	      	   ratio = srcHeight / maxLength;
	         }
	         
	         
	         Log.i(TAG, "图片压缩开始: "+ratio);
	         
	         // A fresh Options object is used, so inJustDecodeBounds is unset here and this call
	         // decodes real pixels.
	         BitmapFactory.Options optionsNew = new BitmapFactory.Options();
	         options.inJustDecodeBounds = false;
	         optionsNew.inSampleSize = (int)Math.ceil(ratio);  
             Bitmap photoNew = BitmapFactory.decodeFile(filePathString, optionsNew);
             
             // Angles that are multiples of 360 are skipped. -90 and 270 give the same result.
             if(photoNew != null && (angel != 0)&&(angel%360 != 0)){
            	 Log.i(TAG, "开始旋转图片,目标角度："+angel);
            	 Matrix oMatrix = new Matrix();
     			 oMatrix.setRotate(angel);
     			 int orgWidth = photoNew.getWidth();
     			 int orgHeight = photoNew.getHeight();
     			 photoNew = Bitmap.createBitmap(photoNew, 0, 0, orgWidth, orgHeight, oMatrix, true);
            	
             }

     		OutputStream fileOutputStream;
     		try {
     			fileOutputStream = new FileOutputStream(uploadFile);

     			photoNew.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
     			fileOutputStream.close();
     				
     			Log.i(TAG, "图片压缩比率: "+ Math.ceil(ratio));
     			
     			// From here the upload thread owns the dialog and the deletion of uploadFile.
     			uploadHandler(uploadFile, text
            		, business, business_id);
     			
     		} catch (IOException e) {
     			Log.i(TAG, "图片压缩io出错"+e.getMessage());	
     			// If writing the compressed copy fails, the original file at picUriString is
     			// uploaded instead. Other exceptions, such as no picture to decode, start no
     			// upload and close the progress dialog.
     			uploadHandler(new File(picUriString), text
                		, business, business_id);
     			
     		} catch (Exception e) {
     			Log.i(TAG, "图片压缩出错:"+e.getMessage());	
     			oDialog.dismiss();
     		}
     		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("pictureUri", pictureUri);
		outState.putBoolean("prepareUriFailed", prepareUriFailed);
		outState.putSerializable("replaceFile", replaceFile);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Any result but RESULT_OK, including a cancelled camera or picker, closes this screen.
		if (resultCode != RESULT_OK) {
			Log.i(TAG, "onActivityResult 返回值: -1");
			goMain();
		} else {
			// A capture uses the pictureUri prepared before the camera opened. A pick takes the
			// uri from the result's data.
			switch (requestCode) {
			case FROM_CAPTURE:
				Log.i(TAG, "拍照完成，开始压缩显示图片");
				goUpload(pictureUri);
				break;
			case FROM_IMAGE:
				Log.i(TAG, "选择图片完成，开始压缩显示图片");					

								
				// A null data uri skips the preview, but the binding check below still runs.
				if (data.getData() != null) {
					if (TextUtils.isEmpty(data.getData().toString())) {
						Log.i(TAG, "getData is empty");
						// 防止出现获取不到图片
						Toast.makeText(
								this,
								"选择图片出现故障，你可以尝试下拍照功能，或者选择另一个相册试试",
								Toast.LENGTH_LONG).show();
						
						// Sends the user back to the main screen with activity set to "choose".
						// The break leaves only the switch, not the method.
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("activity", "choose");
						intent.setClass(BusinessUpload.this, Main.class);					
						intent.putExtras(bundle);
						startActivity(intent);
						break;
					}
					Log.i(TAG, "data.getData():" + data.getData().toString());
					pictureUri = data.getData();
					goUpload(pictureUri);
				}

				break;
			}
			
			
			// For either request, the signin endpoint is called in the background with the stored
			// credentials to learn whether a sina account is bound.
			if (requestCode == FROM_CAPTURE || requestCode == FROM_IMAGE){
				Log.i(TAG, "执行UploadAsyncTask");
				
				UploadAsyncTask oAsyncTask = new UploadAsyncTask();
				oAsyncTask
						.execute(((DalrivikD) getApplication()).getUsername(),
								((DalrivikD) getApplication()).getPassword(),
								Api.signin);
			}
		}
	}
	
	/**
	 * Chooses where the path comes from: with the fallback in use, pictureUri points at a plain
	 * file and the path is read from replaceFile; otherwise the content uri is looked up in
	 * MediaStore.
	 */
	private void goUpload(Uri picUri){
		if(prepareUriFailed){
			picUriString = Uri.parse(replaceFile.getPath()).toString();
		}else{
			picUriString = getRealPathFromURI(picUri);
		}
		
		Log.i(TAG, "图片真实地址:"+picUriString);				
		
		// 显示上传预览
		showImage(picUriString);
		
	}

	/**
	 * Prepare a URI location for an image file by adding a new entry to the
	 * external image provider.
	 * 
	 * @param imageFileName
	 *            filename for the new image
	 * @param imageDescription
	 *            description of the new image
	 * @return uri URI for a new location for a full-size image
	 */
	private Uri prepareImageFile(String imageFileName, String imageDescription) {
		
		Log.d(TAG, "开始准备图片Uri: "+imageFileName);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, imageFileName);
		if (imageDescription != null) {
			values.put(MediaStore.Images.Media.DESCRIPTION, imageDescription);
		}
		Log.i(TAG, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
		// Inserting the metadata row creates the entry whose uri is handed to the camera as its
		// output location.
		return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Opens the main screen with cancel set to true and finishes this one, so the picked photo and
	 * form are dropped.
	 */
	public void cancelHandler(View v){
		

		// 取消上传，返回主界面
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("cancel", true);
		intent.setClass(this, Main.class);					
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs on the upload thread inside execute. A non-success status becomes
	 * HttpResponseException. Otherwise the whole body is read there and the JSON is handled on the
	 * UI thread, because it shows toasts and starts activities. An "error" key shows its message.
	 * Anything else opens UploadSuccess with the returned id, the place, the text, the local photo
	 * path and the share flag. Bad JSON, including a missing id, is only logged. The return value
	 * is not used.
	 */
	private class PhotoUploadResponseHandler implements ResponseHandler<Object>{
		 public Object handleResponse( HttpResponse response)  
		 throws ClientProtocolException, IOException {
			 StatusLine statusLine = response.getStatusLine();
	         if(statusLine.getStatusCode() >= 300) { 
	             Log.i(TAG, "statusLine.getStatusCode():"+statusLine.getStatusCode());
	                throw new HttpResponseException(statusLine.getStatusCode(),
	                        statusLine.getReasonPhrase());
	         }
	         
	     	 final HttpEntity r_entity = response.getEntity();
	     	 final String responseString = EntityUtils.toString(r_entity);
	     	 Log.i(TAG, "responseString:"+responseString);
	     	 
	     	
	     	 handler.post(new Runnable()  
			{  
			     public void run()  
			     {	
			    	    try {
			    	   		JSONObject json = new JSONObject(responseString);
			    	  		if(json.has("error")){
			    	  			String ret = json.getString("error");
				    			Log.e(TAG,"error:"+responseString);
				    			Toast.makeText(BusinessUpload.this,
				    					ret, Toast.LENGTH_LONG).show();
				    		}else {
					    		// 进入详情页
				    			Log.i(TAG, "上传成功");
				    			Toast.makeText(BusinessUpload.this,
				    					"上传成功", Toast.LENGTH_LONG).show();
				    			
				    			Intent oIntent = new Intent();
				    			Bundle oBundle = new Bundle();
				    			oBundle.putString("id", json.getString("id"));
				    			
				    			oBundle.putString("business", place.getText().toString());
				    			oBundle.putString("text", oText.getText().toString());
				    			oBundle.putString("imageUrl", picUriString);
				    			oBundle.putBoolean("isBindSina", shareWeiboCk.isChecked());
				    			
				    			oIntent.setClass(BusinessUpload.this, UploadSuccess.class);
				    			oIntent.putExtras(oBundle);
				    			startActivity(oIntent);
			
					    		} 
						} catch (JSONException e) {
							Log.e(TAG, "JsonException:"+e.getMessage());
						} 
			    	       
			     } 
			 });
	    	return null;
		 }
	 }
	
	/**
	 * Takes three parameters in order: username, password and signin URL. It returns true only if
	 * the signin reply lists a binding_site containing "sina". A failed request, a non-success
	 * status or unparsable JSON all leave the result false.
	 */
	final  class UploadAsyncTask extends AsyncTask<String, Integer, Boolean>{

		private Boolean isBind = false;
		@Override  
		protected Boolean doInBackground(final String ...params){
			Log.i(TAG, "进入doInBackground");
			String usernamePassword = params[0]+":"+params[1];
			String signinUrl = params[2];
			try {
				//创建一个HttpClient对象
				DefaultHttpClient mHttpClient = new DefaultHttpClient();
			    
			    //创建HttpPost对象
				HttpPost httppost = new HttpPost(signinUrl);
				 
				httppost.setHeader("Authorization", "Basic "+ new String(Base64.encode(usernamePassword.getBytes())));
				if(!"".equals(((DalrivikD)getApplication()).getToken())){
					httppost.addHeader("AZK-AUTH-WAY", "TOKEN_AUTH");
				}
			
			    mHttpClient.execute(httppost, new ResponseHandler<Object>(){
			    	//该方法由mHttpClient.execute()方法调用
					public Object handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						StatusLine statusLine = response.getStatusLine();
						
				        if(statusLine.getStatusCode() >= 300) {  
				        	throw new HttpResponseException(statusLine.getStatusCode(),
							statusLine.getReasonPhrase());
				        }
				        
				        HttpEntity r_entity = response.getEntity();
				        String responseString = EntityUtils.toString(r_entity);

				        try {
					    		JSONObject json = new JSONObject(responseString);
					    		if(json.has("error")){				    			
					    			Log.i(TAG,"登录读取是否绑定微博发生错误了:"+json.getString("error"));
					    		}else {
					    			// 查找是否绑定了新浪微博
					    			JSONArray jsonArray = json.getJSONArray("binding_users");
					    			Log.i(TAG,"jsonArray.length():"+jsonArray.length());
					    			int l = jsonArray.length();
					    			for (int i = 0; i < l; i++)
				    				{
				    					JSONObject jsonObject = jsonArray.getJSONObject(i);			
				    					if(jsonObject.has("binding_site")){
				    						Log.i(TAG,"binding_site:"+jsonObject.getString("binding_site"));
				    						// The loop stops at the first matching site. The
				    						// application-wide flag is set here as well, so later
				    						// visits to this screen show the option directly.
				    						if(jsonObject.getString("binding_site").contains("sina")){
				    							
				    							Log.i(TAG,"已绑定新浪微博");
				    							isBind = true;
				    							((DalrivikD)getApplication()).isBindSina = true;
				    							
				    							break;
				    						}
				    					}		    					
				    				}
					    		} 

							} catch (Exception e) {
								Log.e(TAG, "JsonException:"+e.getMessage());
							}
						 
						return null;
					}
			    });
			    
			} catch (HttpResponseException e) {
			    Log.e(TAG, "HttpResponseException:"+e.toString());
			} catch (IOException e) {
			    Log.e(TAG, "IOException:"+e.toString());
			}
						
			return isBind;
		}  
		
		//已绑定微博时显示分享选项
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "执行onPostExecute");
			 
			if(result){
				// 可以显示微博绑定
				showBindWb();
			}
			super.onPostExecute(result);  
			Log.e(TAG, "绑定读取完毕");
			
		}  

	}
	
	/**
	 * Besides revealing the row, it ticks the checkbox, so sharing is on by default once a binding
	 * is confirmed.
	 */
	private void showBindWb() {
		bindSinaLayout.setVisibility(View.VISIBLE);
		shareWeiboCk.setChecked(true);
	}
	
}
