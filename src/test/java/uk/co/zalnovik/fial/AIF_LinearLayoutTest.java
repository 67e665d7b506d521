/*
 * Robolectric tests of AIF_LinearLayout's life cycle, which runs STARTING, ACTIVE, ENDING and
 * DEAD. Each step waits for the layout's animation message and for the test to acknowledge it with
 * animationEndMessageReceived, as the activity's handler would. A handler on the main looper
 * records each message id in mMessages, and finishAnimations drives every child's animation past
 * its end and then idles the looper so posted messages arrive. The tests check the animation
 * class, enabled state and start offset of the children, and the exact message sequence.
 */
package uk.co.zalnovik.fial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIF_LinearLayoutTest {
	private final List<Integer> mMessages = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mMessages.add(msg.what);
		}
	};

	/**
	 * Three 300x100 children fill a 300x300 vertical layout. Attributes are given as strings: the
	 * entrance kind, the exit kind and the per-child lag in milliseconds. Measuring and laying out
	 * gives the children their sizes before the animations run.
	 */
	private AIF_LinearLayout layout(String entrance, String exit, String lag) {
		AIF_LinearLayout layout = new AIF_LinearLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationStart, entrance).addAttribute(R.attr.animationEnd, exit)
				.addAttribute(R.attr.animationElementLag, lag).build());
		for (int i = 0; i < 3; i++)
			layout.addView(new View(RuntimeEnvironment.getApplication()), 300, 100);
		layout.setOrientation(AIF_LinearLayout.VERTICAL);
		layout.setActivityHandler(mHandler);
		layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 300, 300);
		return layout;
	}

	// runs every child's animation to its end, as drawing frames would
	private void finishAnimations(AIF_LinearLayout layout) {
		// The first call at now starts each animation; the second, 10000 ms later, passes its end,
		// so its end listener fires. This assumes no duration plus offset exceeds that.
		long now = AnimationUtils.currentAnimationTimeMillis();
		for (int i = 0; i < layout.getChildCount(); i++) {
			Animation anim = layout.getChildAt(i).getAnimation();
			anim.getTransformation(now, new Transformation());
			anim.getTransformation(now + 10000, new Transformation());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachKindEntersAndExitsThroughItsStatesWithOneMessageEach() {
		// Each kind is paired by index with the Animation class its children should get.
		String[] kinds = {"fade", "cascade", "slide", "expand"};
		Class<?>[] types = {AlphaAnimation.class, TranslateAnimation.class, TranslateAnimation.class, ScaleAnimation.class};
		for (int k = 0; k < kinds.length; k++) {
			mMessages.clear();
			AIF_LinearLayout layout = layout(kinds[k], kinds[k], "50");
			assertEquals(AIF_LinearLayout.STATE_STARTING, layout.getLayoutState());
			assertTrue(types[k].isInstance(layout.getChildAt(1).getAnimation()));
			assertFalse(layout.getChildAt(1).isEnabled());
			layout.dismissLayout();		// refused until the entrance is over
			assertEquals(AIF_LinearLayout.STATE_STARTING, layout.getLayoutState());

			finishAnimations(layout);
			assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START), mMessages);
			// Without this acknowledgement the layout would stay in STARTING.
			layout.animationEndMessageReceived();
			assertEquals(AIF_LinearLayout.STATE_ACTIVE, layout.getLayoutState());
			assertTrue(layout.getChildAt(1).isEnabled());

			layout.dismissLayout();
			assertEquals(AIF_LinearLayout.STATE_ENDING, layout.getLayoutState());
			assertTrue(types[k].isInstance(layout.getChildAt(1).getAnimation()));
			assertFalse(layout.getChildAt(1).isEnabled());
			// cascade leaves bottom child first, the others top child first, each one lag apart
			long expectedOffset = kinds[k].equals("cascade") ? 0 : 100;
			// With a lag of 50, child 2 of three is 2 × 50 = 100 ms late when the top child leaves
			// first, and 0 ms late when cascade starts from the bottom.
			assertEquals(expectedOffset, layout.getChildAt(2).getAnimation().getStartOffset());

			finishAnimations(layout);
			assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), mMessages);
			layout.animationEndMessageReceived();
			assertEquals(AIF_LinearLayout.STATE_DEAD, layout.getLayoutState());
		}
	}

	@Test
	public void noneSendsEachMessageAtOnceAndRandomPicksAnAnimatedKind() {
		// With "none", no child animates, so the START message is posted at once, and idling
		// delivers it.
		AIF_LinearLayout layout = layout("none", "none", "100");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START), mMessages);
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, layout.getLayoutState());
		assertEquals(null, layout.getChildAt(0).getAnimation());
		layout.dismissLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AIF_LinearLayout.STATE_DEAD, layout.getLayoutState());
		assertEquals(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END, (int) mMessages.get(1));

		mMessages.clear();
		layout = layout("random", "random", "100");
		// Random kinds cannot be asserted by class, only that every child does get an animation
		// and that the same two messages result.
		assertTrue(layout.getChildAt(2).getAnimation() != null);
		finishAnimations(layout);
		layout.animationEndMessageReceived();
		layout.dismissLayout();
		assertTrue(layout.getChildAt(2).getAnimation() != null);
		finishAnimations(layout);
		assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), mMessages);
	}
}
