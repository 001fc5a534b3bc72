/*
 * Runs a name search for places. onCreate reads the query and the carried-over upload data from
 * the intent and starts a worker thread, whose authenticated GET to Api.searchUrl returns through
 * DataResponse. The handler moves parsing and view changes to the main thread, where gotResult
 * fills the activity list or gotEmpty shows one message row in list2. Picking a result forwards
 * it, together with the upload data, to BusinessUpload and finishes this screen.
 */
package com.dalrivik.aizheked;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalvomex.util.Base64;
import com.dalvomex.util.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class SearchResultActivity extends ListActivity {
	private String uploadTextString = "";
	private String picUriString = "";
	private int angel = 0;
	private ListView resultView;
	private ListView emptyView;
	private Boolean isShareWeibo = false;
	private ProgressDialog oDialog;
	private Handler handler = new Handler();
	private static final String TAG = "search";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		oDialog = new ProgressDialog(SearchResultActivity.this);
        resultView = this.getListView();
        // resultView and emptyView alternate: gotResult and gotEmpty each show one and hide the
        // other.
        emptyView = (ListView) findViewById(R.id.list2);
		Intent intent = this.getIntent(); 
		Bundle oBundle = intent.getExtras();
		// Without extras no request is made and the dialog is never shown.
		if(oBundle != null){
			final String search = oBundle.getString("search");
			uploadTextString = oBundle.getString("text_bk");
			picUriString = oBundle.getString("picUriString");
			isShareWeibo = oBundle.getBoolean("isShareWeibo");
			angel = oBundle.getInt("angel");
			oDialog.setMessage("正在搜索，请稍后");
			oDialog.show();
			Thread thread = new Thread() {	
				public void run() {
					getData(search);
				}
			};
			thread.start();
		}else{
			Log.e(TAG, "search result bundle is null");
		}
			
	}
	/**
	 * Turns a request failure into the empty-result view on the main thread; isShowing skips the
	 * hide if the dialog is already closed.
	 */
	private void getDataError(Exception e){
		Log.i("info","getData Exception:"+e.getMessage());
		// 界面更新需在主线程执行
		handler.post(new Runnable(){
			@Override
			public void run(){
				gotEmpty();
				if(oDialog.isShowing()){
					oDialog.hide();
				}
			}
		});
	}
	
	/**
	 * Uses HTTP/1.1 with an 8-second connect timeout. The name is URL-encoded as UTF-8, so 'a b'
	 * is sent as a+b.
	 */
	private void getData(CharSequence name) {

		HttpParams params = new BasicHttpParams();
		params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);//协议版本
		HttpConnectionParams.setConnectionTimeout(params, 8000);//超时设置 
		DefaultHttpClient mHttpClient = new DefaultHttpClient(params); 
        try {
            HttpGet httpget = new HttpGet(Api.searchUrl+"?name="+URLEncoder.encode(String.valueOf(name), "UTF-8"));
            String basicAuthString = "Basic " + new String(Base64.encode((((DalrivikD)getApplication()).getUsername() + ":"+ ((DalrivikD)getApplication()).getPassword()).getBytes()));
            httpget.setHeader("Authorization", basicAuthString);
	        // Any exception here, including connection or timeout failures, goes to getDataError.
	        mHttpClient.execute(httpget,new DataResponse());
        } catch (Exception e) {
        	getDataError(e);
        } finally {
        	// Runs after execute returns, by which time handleResponse has already copied the body
        	// into a string.
        	mHttpClient.getConnectionManager().shutdown();
        }
	}
	
	/**
	 * Parses whatever body arrives without checking the status code; when the entity is null,
	 * nothing is posted to the main thread.
	 */
	private class DataResponse implements ResponseHandler<Object> {
        
        public Object handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {

            HttpEntity r_entity = response.getEntity();
            if (r_entity != null) {
                final String responseString = EntityUtils.toString(r_entity);	                
	            	// 执行UI更新线程			
					handler.post(new Runnable(){		
						@Override
						public void run(){
							try {
								ArrayList<HashMap<String, String>> arrList = JSON.parsePlaceJSON(responseString);
								if(arrList.size()>0){
									gotResult(arrList);
								}else{
									gotEmpty();
								}
							} catch (JSONException e) {
								Toast.makeText(SearchResultActivity.this,
										"解析出错：" + e.getMessage(),
										Toast.LENGTH_LONG).show();
							}finally{
								// Hides the dialog after a result, an empty list or a parse error.
								oDialog.hide();
							}
						}
						
					});
            }
            return null;
        }
    }
	/**
	 * Shows the places in the activity's list; each row map supplies name and address for display
	 * and id for place_real.
	 */
	private void gotResult(final ArrayList<HashMap<String, String>> arrayList){
		SimpleAdapter notes = new SimpleAdapter(SearchResultActivity.this,
				arrayList,
				R.layout.row, new String[] { "name", "address" },
				new int[] { R.id.text1, R.id.text2 });

		resultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Starts BusinessUpload with the picked place and the carried-over data, then
				// finishes this screen.
				oDialog.show();
				Intent uploadIntent = new Intent();

				Bundle oBundle = new Bundle();
				oBundle.putString("text_bk", uploadTextString); // 留言
				final Map<String, String> oMap = arrayList.get(position);
				oBundle.putString("place", oMap.get("name")); // 地点
				oBundle.putString("place_real", oMap.get("id")); // 真实的地点
				oBundle.putString("picUriString", picUriString);
				oBundle.putInt("angel", angel);
				oBundle.putBoolean("isShareWeibo", isShareWeibo);

				uploadIntent.putExtras(oBundle);
				uploadIntent.setClass(SearchResultActivity.this, BusinessUpload.class);
				startActivity(uploadIntent);
				oDialog.dismiss();
				finish();
				
			}
		});
		this.setListAdapter(notes);
		emptyView.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);
	}
	/**
	 * Shows the single no-results row in list2 and hides the result list; it is used both for an
	 * empty result and for a failed request.
	 */
	private void gotEmpty(){
		ArrayList<Map<String, String>> resourceNames = new ArrayList<Map<String, String>>();
		
	   HashMap<String, String> data = new HashMap<String, String>();
	   data.put("name", "没有搜到任何结果");
	   resourceNames.add(data);

       SimpleAdapter notes = new SimpleAdapter(SearchResultActivity.this, resourceNames,
            R.layout.row, new String[] { "name" }, new int[] { R.id.text1});
       
       emptyView.setAdapter(notes);
       resultView.setVisibility(View.GONE);
       emptyView.setVisibility(View.VISIBLE);
	}
	
	
	public void goBack(View v){
		this.finish();
	}
}
