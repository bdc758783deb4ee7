/*
 * Shows a push message's web page in a title-less dialog hosted by KMAdvancedPushActivity.
 * newInstance stores the URL in the fragment arguments, and onCreate reads it back. onCreateView
 * builds a full-size WebView that loads the URL only for http or https. Dismissing the dialog
 * finishes the host activity.
 */
package com.bramevel.kouponsdk.push;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class KMAdvancedPushDialog extends DialogFragment {

	private static final String TAG = "**KMAdvancedPushDialog**";
	String mUrl;

	/**
	 * Create a new instance of AdvancedPushDialog, providing "url"
	 * as an argument.
	 */
	static KMAdvancedPushDialog newInstance(String url) {
		KMAdvancedPushDialog f = new KMAdvancedPushDialog();

		// Supply the url as an argument.
		Bundle args = new Bundle();
		// The framework restores arguments when it recreates the fragment, so the URL survives
		// recreation.
		args.putString("url", url);

		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's url from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = getArguments().getString("url");
		try {
			// If setting the style fails, the error is printed and the dialog keeps its default
			// style.
			setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The system calls this to get the DialogFragment's layout, regardless
	 * of whether it's being displayed as a dialog or an embedded fragment.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		RelativeLayout layout = new RelativeLayout(getActivity());
		WebView webView = new WebView(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		webView.setLayoutParams(layoutParams);

		layout.addView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// With a WebViewClient set, links clicked in the page load inside this WebView.
		webView.setWebViewClient(new WebViewClient());

		// A null URL or one with another scheme leaves the WebView blank and logs a warning.
		if (isWebUrl(mUrl)) {
			webView.loadUrl(mUrl);

			Log.i(TAG, "Loading url: " + mUrl);
		} else {
			Log.w(TAG, "Not loading url: " + mUrl);
		}

		return layout;
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		((KMAdvancedPushActivity) getActivity()).onDialogClose();
		super.onDismiss(dialog);
	}
}
