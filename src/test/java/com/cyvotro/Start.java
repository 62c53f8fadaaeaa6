package com.cyvotro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.cyvotro.views.TabActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): writes the seed account and session key, starts the stand-in
 * server, opens the start activity, prints the texts of the screen it shows and saves
 * target/screen.png. Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Native graphics mode makes draw put real pixels into the bitmap saved below.
	 */
	@Test
	public void run() throws Exception {
		Seed.signIn(RuntimeEnvironment.getApplication());
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// StartActivity only asks to start TabActivity; building TabActivity with that intent
		// carries the signed-in user's extras over.
		TabActivity tabs = Robolectric.buildActivity(TabActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		View screen = tabs.getWindow().getDecorView();
		// the first mission list is filled when its rows' translate buttons show
		Seed.await(() -> Seed.texts(screen).contains(tabs.getString(R.string.BingTranslator)));
		System.out.println(String.join("\n", Seed.texts(screen)));
		// The decor view was laid out by setup, which gives the bitmap its size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; for PNG, which is lossless, the quality
		// of 100 is ignored.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
	}
}
