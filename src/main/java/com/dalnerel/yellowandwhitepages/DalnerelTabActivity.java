/*
 * Activity base with a protected counter that starts at zero and an addTab method whose body is
 * empty.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Intent;

public class DalnerelTabActivity extends Activity {
	protected int counter = 0;

	public void addTab(String tag, CharSequence label, Intent intent) {
	}

}
