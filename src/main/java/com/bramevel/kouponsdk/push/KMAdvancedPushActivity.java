package com.bramevel.kouponsdk.push;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the advanced push dialog for the "sl" extra and finishes when that dialog is dismissed.
 */
public class KMAdvancedPushActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction ft = fragManager.beginTransaction();

		Fragment prev = fragManager.findFragmentByTag("pushDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// The "sl" extra becomes the dialog url. A null or non-http(s) value shows an empty web
		// view.
		KMAdvancedPushDialog.newInstance(intent.getStringExtra("sl")).show(ft, "pushDialog");
	}

	public void onDialogClose() {
		finish();
	}


}
