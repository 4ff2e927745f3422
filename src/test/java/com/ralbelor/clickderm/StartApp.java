package com.ralbelor.clickderm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralbelor.clickderm.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host (Robolectric) against the server stand-in: the launcher, then the
 * screen a sign-in leads to, each saved as a PNG in app/target/screens. Run it with the README's
 * start command; the test run does not include it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static void save(Activity activity, String name) throws Exception {
		TestUtil.waitFor(() -> activity.getWindow().getDecorView().getWidth() > 0);
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + new File(dir, name).getAbsolutePath());
	}

	@Test
	public void start() throws Exception {
		TestUtil.grantPermissions();
		LoginActivity login = TestUtil.typeSignIn(TestUtil.customerId(), "alice", "alice-pass");
		save(login, "launcher.png");
		TestUtil.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		save(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get(), "main.png");
	}
}
