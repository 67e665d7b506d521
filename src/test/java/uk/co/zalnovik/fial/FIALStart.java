/*
 * Starts FIALActivity as the launcher or widget would, with the mode taken from the mStartMode
 * system property, and saves its first frame as a PNG. It gives the entrance 3 s of virtual time,
 * draws the decor view into a bitmap and reports whether the board is still locked. Native
 * graphics mode makes the drawing produce real pixels.
 */
package uk.co.zalnovik.fial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=FIALStart [-DmStartMode=1|2]` starts FIALActivity as the launcher (or
 * the widget) does, lets its entrance finish and saves its window to target/fial-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FIALStart {
	@Test
	public void start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FIALActivity.class);
		// when the property is absent no extra is set, as from the launcher; a non-numeric value
		// makes parseInt throw.
		String mode = System.getProperty("mStartMode");
		if (mode != null)
			intent.putExtra("mStartMode", Integer.parseInt(mode));
		FIALActivity activity = Robolectric.buildActivity(FIALActivity.class, intent).setup().get();
		// unlike the other tests' polling, a single fixed idle, so the board may still be locked,
		// which the printed line reports.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// the relative path resolves against the working directory, and opening fails if target
		// does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/fial-start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("FIAL started: board " + (activity.<FIALGridView>findViewById(R.id.Main_Grid).isBoardLocked() ? "locked" : "ready")
				+ ", picture in target/fial-start.png");
	}
}
