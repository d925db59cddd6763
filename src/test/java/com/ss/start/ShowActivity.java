/*
 * Renders one app activity with native graphics for inspection. The class is resolved, built and
 * idled, visible texts are gathered depth-first from the decor view, and the decor is drawn to a
 * PNG. Setting outputDir replaces the default target folder.
 */
package com.ss.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: runs an activity of the app (system property "activity", StartActivity by
 * default) under Robolectric through the real StartApplication, prints the texts it shows and
 * saves its window as target/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowActivity {

	@Test
	public void show() throws Exception {
		String name = System.getProperty("activity", "StartActivity");
		// A dotted name is used as given, and a bare one gets the com.ss.start. prefix.
		Class<?> cls = Class.forName(name.contains(".") ? name : "com.ss.start." + name);
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cls).setup().get();
		// Runs work posted during setup before the view tree is read.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(decor, texts);
		System.out.println(texts);
		// Each side is at least 1, because createBitmap rejects zero sizes and an unlaid-out decor
		// reports 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// For example, the default run writes target/StartActivity.png.
		File png = new File(System.getProperty("outputDir", "target"), cls.getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + png);
		assertTrue(png.length() > 0);
		assertTrue(texts.length() > 0);
	}

	/**
	 * Skipping a view that is not VISIBLE drops its whole subtree. Each non-empty TextView text
	 * goes on its own line.
	 */
	private static void collectTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
