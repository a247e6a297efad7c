/*
 * Starts the app as the launcher would, waits until the main screen has been laid out, then prints
 * every visible non-empty text and draws the whole window into a PNG file. The native graphics
 * mode makes the drawing produce real pixels.
 */
package com.xc.hdscreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start runner (not part of the test run): starts the replacement server, launches the
 * manifest's launcher activity, waits until MainActivity shows, prints the visible texts and
 * saves a picture of the screen to target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity main = TestSupport.startMain();
		// A width above zero means layout has run; before that, createBitmap would be asked for a
		// zero-sized bitmap.
		TestSupport.waitFor("the main screen", () -> main.getWindow().getDecorView().getWidth() > 0);
		System.out.println("showing " + main.getClass().getName());
		View root = main.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect on the saved picture.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + png.getAbsolutePath());
	}

	private static void printTexts(View v) {
		// A view that is not shown hides its whole subtree, so the walk stops here.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
