/*
 * Base activity that removes the window title bar.
 */
package com.selsaro.FoodBeverage;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseAactivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The feature must be requested before content is added, so a subclass has to call this
		// onCreate before its own setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
