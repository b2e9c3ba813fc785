/*
 * An activity that finishes as soon as it is created and shows no screen of its own.
 */
package com.pelvevia.android.tencent;

import android.app.Activity;
import android.os.Bundle;

public class GetFromWXActivity extends Activity {
	 @Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
  
        //隐藏activity  
        finish();
    } 
}
