package com.belbelor.support;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

public class IntentHelper {

	/**
	 * A mail to send, with the HTML body as its text.
	 */
	public static Intent emailIntent(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		return intent;
	}
}
