/*
 * Launches the app the way a launcher would, resolving the launch intent from the package manager.
 * It then prints each visible, non-empty text on the screen and writes the drawn window as a PNG.
 * Native graphics mode is needed for drawing to produce real pixels.
 */
package com.briremex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briremex.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Pstart): starts the launcher activity as a launcher does, prints
 * the texts on its screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context mContext = RuntimeEnvironment.getApplication();
		Intent mLaunch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> mClass = (Class<? extends Activity>) Class.forName(mLaunch.getComponent().getClassName());
		Activity mActivity = Robolectric.buildActivity(mClass, mLaunch).setup().get();
		View mRoot = mActivity.getWindow().getDecorView();
		System.out.println("Started " + mClass.getSimpleName() + ":");
		printTexts(mRoot);
		// After setup the decor view has its laid-out size, and drawing it captures the whole
		// window.
		Bitmap mBitmap = Bitmap.createBitmap(mRoot.getWidth(), mRoot.getHeight(), Bitmap.Config.ARGB_8888);
		mRoot.draw(new Canvas(mBitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist. PNG ignores the quality of 100.
		try (FileOutputStream mOut = new FileOutputStream("target/screen.png")) {
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, mOut);
		}
		System.out.println("Screen written to target/screen.png");
		Database.close();
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Children are visited in order, depth first, so texts print in the order of the view
		// tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
