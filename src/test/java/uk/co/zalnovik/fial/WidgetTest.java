/*
 * Creates one home-screen widget through the shadow AppWidgetManager and clicks its Resume and New
 * game buttons. Each click must start FIALActivity with mStartMode set to 1 or 2 respectively, the
 * modes the activity reads to resume the saved game or clear it.
 */
package uk.co.zalnovik.fial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Test
	public void resumeAndNewGameStartTheGameInTheirModes() {
		Application app = RuntimeEnvironment.getApplication();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(Widget.class, R.layout.layout_widget, 1)[0];
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);

		widget.findViewById(R.id.Widget_Resume).performClick();
		// the started-activity queue is drained one entry at a time, so each read returns the
		// intent from the click just made.
		Intent resume = shadowOf(app).getNextStartedActivity();
		assertEquals(FIALActivity.class.getName(), resume.getComponent().getClassName());
		// 0 is the default, so a missing extra fails the check.
		assertEquals(1, resume.getIntExtra("mStartMode", 0));

		widget.findViewById(R.id.Widget_NewGame).performClick();
		Intent newGame = shadowOf(app).getNextStartedActivity();
		assertEquals(FIALActivity.class.getName(), newGame.getComponent().getClassName());
		assertEquals(2, newGame.getIntExtra("mStartMode", 0));
	}
}
