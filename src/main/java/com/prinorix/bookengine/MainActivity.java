/*
 * Minimal launcher screen: one centred text view fills the activity, and tapping it opens the book
 * engine.
 */
package com.prinorix.bookengine;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

public class MainActivity extends Activity implements OnClickListener 
{	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView textView = new TextView(this);
		textView.setText("Launch book engine");
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		textView.setOnClickListener(this);
		setContentView(textView);
	}
	
	@Override
	public void onClick(View v) {
		// Passes the fixed book id "101" with test asset and version locations; name, splash and
		// volume extras are left unset, so their defaults apply.
		BookEngineActivity.startActivity(this, "101", "ftp://bookuser@ftp.example/bookassets_101.zip", 
				"http://www.assets.example/tests/BookEngine/version");
	}
}
