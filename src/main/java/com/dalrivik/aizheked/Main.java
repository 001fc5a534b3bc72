/*
 * Builds the tab screen with one tab per activity in TABS, starts the application's location
 * updates and stops them in onDestroy. onResume acts once on extras a caller put in the launching
 * intent: it starts the upload flow, or loads a status or the ranking page into webkit, which must
 * already refer to the current tab's page. The upload flow shows the guide until the upload_guide
 * preference is true, then offers camera or gallery.
 */
package com.dalrivik.aizheked;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrivik.aizheked.guide.uploadGuide;
import com.dalrivik.aizheked.tabActivity.Fujin;
import com.dalrivik.aizheked.tabActivity.Gengduo;
import com.dalrivik.aizheked.tabActivity.Guanzhu;
import com.dalrivik.aizheked.tabActivity.Koudai;
import com.dalrivik.aizheked.tabActivity.Pinglun;

/**
 * 主界面：每个标签页一个WebView，标题栏由当前标签页设置
 */
public class Main extends TabActivity {
	/**
	 * The order must match R.array.tab_title, whose entries serve as both tag and label; fewer
	 * titles than classes would throw ArrayIndexOutOfBoundsException.
	 */
	private static final Class<?>[] TABS = { Fujin.class, Guanzhu.class, Koudai.class, Pinglun.class, Gengduo.class };
	private final int guideRequestCode = 9;
	public boolean tabInited = false;
	public ProgressDialog oLoading;
	public WebView webkit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		oLoading = new ProgressDialog(this);
		oLoading.setMessage("正在加载");
		((DalrivikD) getApplication()).requestLocationUpdates(false);

		TabHost tabHost = getTabHost();
		String[] titles = getResources().getStringArray(R.array.tab_title);
		for (int i = 0; i < TABS.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(titles[i]).setIndicator(titles[i])
					.setContent(new Intent(this, TABS[i])));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 读取跳转过来时带的参数，只处理一次
		Bundle bundle = getIntent().getExtras();
		// With the extras cleared, a later onResume finds null and returns at once.
		getIntent().replaceExtras((Bundle) null);
		if (bundle == null) {
			return;
		}
		// The first matching key wins: choose, then preview, then ranking. For example, preview
		// with id 42 loads baseUrl + /statuses/42.
		if ("choose".equals(bundle.getString("activity"))) {
			takePicture();
		} else if (bundle.getBoolean("preview")) {
			webkit.loadUrl(Api.baseUrl + "/statuses/" + bundle.getString("id"));
		} else if (bundle.getBoolean("ranking")) {
			webkit.loadUrl(Api.webRanking);
		}
	}

	/**
	 * 标签页没有设置标题时显示网页的标题
	 */
	public void changeTitleText(String url) {
		TextView topTitle = (TextView) findViewById(R.id.top_title);
		if (topTitle != null && TextUtils.isEmpty(topTitle.getText()) && webkit != null) {
			topTitle.setText(webkit.getTitle());
		}
	}

	public void webkitBack(View view) {
		webkit.goBack();
	}

	public void takePicture(View view) {
		takePicture();
	}

	/**
	 * 第一次先显示上传引导，之后选择拍照或相册
	 */
	public void takePicture() {
		// The flag defaults to false, so the first call starts the guide and waits for its result.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upload_guide", false)) {
			chooseUploadWay();
		} else {
			startActivityForResult(new Intent(this, uploadGuide.class), guideRequestCode);
		}
	}

	private void chooseUploadWay() {
		new AlertDialog.Builder(this).setItems(R.array.upload_ways, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Main.this, BusinessUpload.class);
				// Item 0 maps to camera, and every other item maps to image.
				intent.putExtra("action", which == 0 ? "camera" : "image");
				startActivity(intent);
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A guide that returns without RESULT_OK leaves the choice dialog unshown.
		if (requestCode == guideRequestCode && resultCode == RESULT_OK) {
			chooseUploadWay();
		}
	}

	@Override
	protected void onDestroy() {
		((DalrivikD) getApplication()).removeLocationUpdates();
		super.onDestroy();
	}
}
