/*
 * Lets the user pick a place for an upload. On start it shows a progress dialog, reads the app's
 * last known location and, on a worker thread, turns the coordinates into an address for the GPS
 * label before requesting nearby places from Api.searchUrl with a Basic auth header. The handler
 * carries label and list updates back to the main thread, where DataResponse fills the main list
 * or shows a single fallback row. Typing swaps the main list for two action rows. Tapping a place
 * or the add row forwards the place plus the carried-over text, picture URI, angle and share flag
 * to BusinessUpload, while the search row opens SearchResultActivity.
 */
package com.dalrivik.aizheked;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.util.Base64;
import com.dalvomex.util.JSON;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ListActivity {
	private String uploadTextString = "";
	/**
	 * Sent as place_real by the add row in showList2, where there is no server id to send.
	 */
	private String uploadPlaceStringReal = "";
	private String picUriString = "";
	/**
	 * Rotation value taken from the launching intent and passed on to whichever screen is opened
	 * next.
	 */
	private int angel = 0;
	private Boolean isShareWeibo = false;
	/**
	 * Created during field initialization on the main thread, so runnables posted from the worker
	 * thread run where views may be touched.
	 */
	private Handler handler = new Handler();
	private ProgressDialog oDialog;
	private EditText searchText;
	private Button cancelButton;
	private TextView gpsLocked;
	/**
	 * Read once in onCreate; when it is null, getData sends empty lat and lng and skips the
	 * address lookup.
	 */
	Location location;
	/**
	 * Set at the start of getData and used only for the elapsed-time log in its finally block.
	 */
	private double startTime;
	private final String TAG = "info";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		// Shown before the worker starts; getData's finally block dismisses it and DataResponse
		// hides it again, and because it is cancelable the user can also close it.
		oDialog = new ProgressDialog(SearchActivity.this);
		oDialog.setMessage("正在读取，请稍候");
		oDialog.setCancelable(true);
		oDialog.show();
		location = ((DalrivikD) getApplication()).getLastKnownLocation();
		
		searchText = (EditText) findViewById(R.id.search_text);
		cancelButton = (Button) findViewById(R.id.cancel_btn);
		gpsLocked = (TextView) findViewById(R.id.gps_locked);
		searchText.addTextChangedListener(txtWatcher); 
		cancelButton.setOnClickListener(cancelWatcher);

		// Extras are optional: without them the fields keep their defaults and the place request
		// still runs.
		Bundle fromBundle = this.getIntent().getExtras();

		if (fromBundle != null) {
			uploadTextString = fromBundle.getString("text");
			picUriString = fromBundle.getString("picUriString");
			angel = fromBundle.getInt("angel");
			isShareWeibo = fromBundle.getBoolean("isShareWeibo");
		}
		
		// Network work runs off the main thread; getData posts its view changes back through
		// handler.
		Thread thread = new Thread() {	
			public void run() {
				getData();
			}
		};
		thread.start();
		
	}

	/**
	 * Fills the activity's own list with server places. Each row map supplies name and address for
	 * display and id, which becomes place_real when the row is picked.
	 */
	private void showList1(final ArrayList<HashMap<String, String>> arr) {
		// Hides list2 and list3 and makes the main list visible again before the adapter is
		// attached.
		this.toggleView(false);
		SimpleAdapter notes = new SimpleAdapter(this, 
				arr, 
				R.layout.row, 
				new String[] { "name", "address" }, 
				new int[] { R.id.text1, R.id.text2 });
		
		// Picking a row finishes this screen after starting BusinessUpload, so going back from the
		// upload screen skips this one.
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				oDialog.show();
				Intent uploadIntent = new Intent();

				Bundle oBundle = new Bundle();
				final Map<String, String> oMap = arr.get(position);
				oBundle.putString("place", oMap.get("name")); // 地点
				oBundle.putString("place_real", oMap.get("id")); // 真实的地点
				oBundle.putString("text_bk", uploadTextString);
				oBundle.putString("picUriString", picUriString);
				oBundle.putInt("angel", angel);
				oBundle.putBoolean("isShareWeibo", isShareWeibo);

				uploadIntent.putExtras(oBundle);
				uploadIntent.setClass(SearchActivity.this,
						BusinessUpload.class);
				startActivity(uploadIntent);
				oDialog.dismiss();
				finish();
			}
		});
		this.setListAdapter(notes);
	}
	
	private TextWatcher txtWatcher = new TextWatcher(){  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
        }  
      
        // Fires on every edit. Clearing the box restores the place list, and any non-empty text
        // rebuilds the two action rows so their labels follow the typed text.
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	if(TextUtils.isEmpty(s)){
        		toggleView(false);
        	}else{
        		showList2(s);
        	}
        }  
      
        @Override  
        public void afterTextChanged(Editable s) {  
              
        }   
	};  
	/**
	 * Builds two rows from the typed text: index 0 adds it as a custom place and index 1 searches
	 * for it. For example, typing cafe gives the rows 添加"cafe" and 搜索"cafe".
	 */
	private void showList2(final CharSequence val){
		this.toggleView(true);
		
		
		ListView oListView =  (ListView) findViewById(R.id.list2);
		
		ArrayList<Map<String, String>> resourceNames = new ArrayList<Map<String, String>>();
		String[] dataArr = {"添加\""+ val + "\"", "搜索\"" + val + "\""};
		String[] descArr = {"添加自定义地点","搜索更多附近地点"};
		
		 for (int i = 0; i < dataArr.length; i++) {
		        HashMap<String, String> data = new HashMap<String, String>();
		        data.put("name", dataArr[i]);
		        data.put("desc", descArr[i]);
		        resourceNames.add(data);
		    }
		 
		 SimpleAdapter notes = new SimpleAdapter(SearchActivity.this,
				 resourceNames,
		            R.layout.search_add, new String[] {"name","desc" },
		            new int[] { R.id.action,R.id.desc });
		
		 oListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String sName = resourceNames.get(position).get("name");
				// The branch is chosen by whether the row label starts with 搜索, not by its position.
				if(sName.startsWith("搜索")){
					// 先执行搜索操作
					Intent searchIntent = new Intent();
					Bundle searchBundle = new Bundle();
					// The trimmed text becomes the name query in SearchResultActivity; this screen
					// stays open underneath it.
					searchBundle.putString("search", val.toString().trim());
					
					searchBundle.putString("text_bk", uploadTextString);
					searchBundle.putString("picUriString", picUriString);
					searchBundle.putInt("angel", angel);
					searchBundle.putBoolean("isShareWeibo",isShareWeibo);

					searchIntent.putExtras(searchBundle);
					searchIntent.setClass(SearchActivity.this, SearchResultActivity.class);
					startActivity(searchIntent);
					hideSearchImm();
				}else{
					// The add row sends the trimmed text as the place name. Unlike a pick from the
					// main list, this branch does not finish the screen.
					Intent uploadIntent = new Intent();

					Bundle oBundle = new Bundle();
					oBundle.putString("place", val.toString().trim()); // 地点
					oBundle.putString("text_bk", uploadTextString);
					oBundle.putString("place_real", uploadPlaceStringReal);
					oBundle.putString("picUriString", picUriString);
					oBundle.putInt("angel", angel);
					oBundle.putBoolean("isShareWeibo", isShareWeibo);

					uploadIntent.putExtras(oBundle);
					uploadIntent.setClass(SearchActivity.this,
							BusinessUpload.class);
					startActivity(uploadIntent);
				}
			}
			 
		 });
		 
		 oListView.setAdapter(notes);
		 
	}
	/**
	 * Fallback for an empty server list: shows list3 with one fixed message row and hides the main
	 * list, the action list and the cancel button.
	 */
	private void showList3() {
		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		ListView oListView2 =  (ListView) findViewById(R.id.list2);
		ListView oListView =  (ListView) findViewById(R.id.list3);
		oListView.setVisibility(View.VISIBLE);
		this.getListView().setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		oListView2.setVisibility(View.GONE);
	
    	ArrayList<Map<String, String>> resourceNames = new ArrayList<Map<String, String>>();
        String[] dataArr = {"附近暂时没有商家"};
        
        for (String s : dataArr) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("name", s);
            resourceNames.add(data);
        }
        SimpleAdapter notes = new SimpleAdapter(SearchActivity.this, resourceNames,
            R.layout.row, new String[] { "name" }, new int[] { R.id.text1});
        oListView.setAdapter(notes);
	}

	/**
	 * true shows the action list (list2) and the cancel button in place of the main list, and
	 * false restores the main list. list3 is hidden in both cases, so the first edit after an
	 * empty result also clears the fallback message.
	 */
	private void toggleView(Boolean start) {
		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		ListView oListView =  (ListView) findViewById(R.id.list2); // 添加商家提示模版
		ListView oListView3 =  (ListView) findViewById(R.id.list3);
		oListView3.setVisibility(View.GONE);
		if(start){
			cancelButton.setVisibility(View.VISIBLE);
			this.getListView().setVisibility(View.GONE);
			oListView.setVisibility(View.VISIBLE);
		}else{
			cancelButton.setVisibility(View.GONE);
			oListView.setVisibility(View.GONE);
			this.getListView().setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Runs on the worker thread. It sets the GPS label, looks up the address synchronously so the
	 * place request waits for it, then sends the authenticated GET whose body DataResponse
	 * handles.
	 */
	private void getData() {
		try {
	        startTime = System.currentTimeMillis();
	        
			DefaultHttpClient mHttpClient = new DefaultHttpClient(); 
	        // Empty strings are kept when there is no fix, which produces the query ?lat=&lng=.
	        String lat = "";
	        String lng = "";
	        if(location != null){
	        	lat = location.getLatitude() + "";
	        	lng = location.getLongitude() + "";
	        	// 界面更新需在主线程执行
	        	handler.post(new Runnable(){
	        		@Override
	        		public void run() {
	        			gpsLocked.setText("已定位");
	        		}
	        	});
	        	// Blocks this thread until the address lookup finishes or fails; its failures are
	        	// logged inside geoParse and do not stop the place request.
	        	geoParse(lat,lng);
	        }else{
	        	handler.post(new Runnable(){
	        		@Override
	        		public void run() {
	        			gpsLocked.setText("GPS定位失败");
	        			Toast.makeText(getBaseContext(),
	        					"GPS定位失败，读取默认商家列表",
	        					Toast.LENGTH_SHORT).show();
	        		}
	        	});
	        }
	        HttpGet httpget = new HttpGet(Api.searchUrl+"?lat="+lat+"&lng="+lng);
	        DalrivikD oDalrivikD  = ((DalrivikD)getApplication());
	        String username = oDalrivikD.getUsername();
	        String passwd = oDalrivikD.getPassword();
			Log.i(TAG,"username:"+ username);
			String usernamePassword = username + ":"+ passwd;
			// The credentials are joined as username:password and encoded with the bundled Base64
			// helper into a Basic Authorization value.
			String encoding = "Basic " + new String(Base64.encode(usernamePassword.getBytes()));
	        httpget.setHeader("Authorization", encoding);
	        
	        ResponseHandler<Object> oResponseHandler = new DataResponse();
	        // A status of 300 or more makes DataResponse throw HttpResponseException, which
	        // reaches the first catch below and is only logged.
	        mHttpClient.execute(httpget,oResponseHandler);

        } catch (HttpResponseException e1) { 
        	Log.e(TAG, "HttpResponseException:" + e1.toString());
        } catch (IOException e2) {
        	Log.e(TAG, "IOException:" + e2.toString());
        } catch (Exception e) {
        	Log.e(TAG, "Exception:" + e.toString());
        } finally {
        	// Reached after success and after every failure, so the dialog closes even when no
        	// list arrives.
        	oDialog.dismiss(); //关闭等待窗口 
        	// startTime is a double, so the division keeps the fraction; 2500 ms logs 2.5.
        	Log.i(TAG,"搜索消耗时间："+(System.currentTimeMillis() - startTime)/1000 + "秒");
        }
	}

	/**
	 * Sends the coordinates to the public geocoding JSON API and posts the first result's
	 * formatted address into the GPS label. Any failure is only logged, and the label keeps the
	 * text posted just before this call.
	 */
	private void geoParse(String lat,String lng){
		Log.i(TAG,"开始反解析纠经度-----");
		HttpURLConnection urlConnection;
		String url = "http://maps.google.com/maps/api/geocode/json?language=zh-CN&latlng="+lat+","+lng+"&sensor=true";
		try{
			URL uri = new URL(url);
			urlConnection = (HttpURLConnection) uri.openConnection();	
			// Only connecting is limited, to 10 seconds; no read timeout is set here.
			urlConnection.setConnectTimeout(10000); //超时10秒
			InputStream is = new BufferedInputStream(urlConnection.getInputStream());
			if(urlConnection.getResponseCode() == 200){
				ByteArrayBuffer baf = new ByteArrayBuffer(500);
				int count;
				// Reads one byte at a time into a buffer that starts at 500 bytes and grows as
				// needed.
				while (true) {
					count = is.read();
					if (count == -1) {
							break;
					}
					baf.append(count);
				}
				is.close();
				// The bytes are decoded as UTF-8 only after the whole body has been read, so
				// multi-byte characters are never split across reads.
				final String data = EncodingUtils.getString(baf.toByteArray(),
						"utf-8");
				// JSON parsing and the label update both run on the main thread.
				handler.post(new Runnable(){
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(data);
							JSONArray list = (JSONArray) json.get("results");
							if(list != null && list.length() > 0){
								JSONObject zero = (JSONObject) list.get(0);
					            String formatted_address = zero.getString("formatted_address");
					            if(formatted_address != null){
						           Log.i(TAG,"得到数据:"+formatted_address);
						           // Cuts everything from 邮政编码 to the end. For example, 'X路1号
						           // 邮政编码: 100000' becomes 'X路1号' once trim removes the trailing
						           // space.
						           gpsLocked.setText(formatted_address.replaceFirst("邮政编码.+$", "").trim());
					            }
							}
						} catch (JSONException e) {
							Log.e(TAG,"JSONException："+e.getMessage());
						}
					}

				});
			}else{
				Log.e(TAG,"谷歌反解析错误："+urlConnection.getResponseMessage());
			}
		}catch (Exception ec){
			Log.e(TAG,"反解析出错了："+ec.getMessage());
		}finally{
			 Log.e(TAG,"---结束解析");
		}
	}
	
	/**
	 * Handles the place response on the worker thread: it rejects status 300 and above, copies the
	 * body into a string, and after a 100 ms delay parses it on the main thread.
	 */
	private class DataResponse implements ResponseHandler<Object> {
		
		public Object handleResponse(final HttpResponse response)
				throws ClientProtocolException, IOException {

			final StatusLine statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() >= 300) {
				throw new HttpResponseException(statusLine.getStatusCode(),
					statusLine.getReasonPhrase());
			}

			final HttpEntity r_entity = response.getEntity();
			// 如果获得了数据
			if (r_entity != null) {				
				// The body must be read here, because the client consumes the entity as soon as
				// handleResponse returns.
				final String responseString = EntityUtils.toString(r_entity);
				// 执行UI更新线程			
				handler.postDelayed(new Runnable(){		
					@Override
					public void run(){
					try {
						ArrayList<HashMap<String, String>> arrList = JSON.parsePlaceJSON(responseString);
						if(arrList.size() > 0){
							showList1(arrList);
						}else{
							showList3(); // 给个默认提示
						}
					} catch (JSONException e) {
						Toast.makeText(SearchActivity.this,
								"解析出错：" + e.getMessage(),
								Toast.LENGTH_LONG).show();
					}finally{
						// Runs after a list, the fallback row or a parse error, hiding both the
						// dialog and the keyboard.
						oDialog.hide();
						hideSearchImm();
					}
				}
				}, 100);
			}
			
			// getData ignores the value that execute returns.
			return null;
		}
	}
	private void hideSearchImm(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
	}
	/**
	 * Clearing the text triggers onTextChanged with empty input, then focus is dropped and the
	 * main list is shown again.
	 */
	private View.OnClickListener cancelWatcher = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
			searchText.setText("");
			searchText.clearFocus();
			toggleView(false);
			
		}
		
	};
	
	public void goBack(View v){
		this.finish();
	}
}
