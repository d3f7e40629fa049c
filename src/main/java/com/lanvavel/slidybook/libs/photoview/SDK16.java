/*
 * Forwards a runnable to View.postOnAnimation, which needs API level 16.
 */
package com.lanvavel.slidybook.libs.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
   }
}
