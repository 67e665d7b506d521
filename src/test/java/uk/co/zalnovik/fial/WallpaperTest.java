package uk.co.zalnovik.fial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void piecesFallBounceSettleAndAFullColumnClearsTheGrid() throws Exception {
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) Robolectric.setupService(Wallpaper.class).onCreateEngine();
		((Random) field(engine, "mRandomNumber")).setSeed(7);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 140, 280);	// 7 columns of 20 px, 14 rows
		int[][] grid = (int[][]) field(engine, "mGrid");
		int[] gridTop = (int[]) field(engine, "mGridTop");
		Object piece = field(engine, "mFallingElement");
		Canvas canvas = new Canvas(Bitmap.createBitmap(140, 280, Bitmap.Config.ARGB_8888));

		// the first piece falls, bounces once, then settles at the bottom of its column
		int column = (Integer) field(piece, "mColumn");
		float lastY = -1;
		int bounces = 0;
		boolean goingUp = false;
		while (grid[column][0] == -1) {
			engine.drawBackground(canvas);
			float y = (Float) field(piece, "mPositionY");
			if (y < lastY && !goingUp)
				bounces++;
			goingUp = y < lastY;
			lastY = y;
		}
		assertEquals(1, bounces);
		assertEquals(260f, lastY, 0f);		// one cell above the bottom
		assertEquals(0, grid[column][0]);
		assertEquals(1, gridTop[column]);

		// the settled piece keeps its slot, then the next one, of the other kind, starts at the top
		for (int i = 0; i < 4; i++)
			engine.drawBackground(canvas);
		assertEquals(1, (int) (Integer) field(piece, "mBitmapIndex"));
		assertEquals(0f, (Float) field(piece, "mPositionY"), 0f);

		// pieces pile up until a column holds 14, then the whole grid is cleared
		int frames = 0;
		boolean cleared = false;
		while (!cleared && frames++ < 200000) {
			boolean full = false;
			for (int top : gridTop)
				full |= top == 14;
			engine.drawBackground(canvas);
			if (full)
				cleared = gridTop[column] == 0 && grid[0][0] == -1 && grid[column][0] == -1;
		}
		assertTrue(cleared);
	}
}
