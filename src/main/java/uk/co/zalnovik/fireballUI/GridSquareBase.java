package uk.co.zalnovik.fireballUI;

import android.graphics.Bitmap;

/**
 * One square of a GridBaseView3 grid: its id and pixel rectangle, its three image layers (drawn
 * base, floater, extra) and its animation marks.
 */
public class GridSquareBase {
	public int id;
	public int posX;
	public int posY;
	public int sizeX;
	public int sizeY;

	// image layers, null when empty
	public Bitmap mBaseBitmap = null;
	public Bitmap mFloaterBitmap = null;
	public Bitmap mExtraBitmap = null;

	// animation marks
	public boolean mBeingAnimated = false;
	public int mFrameAnimOffset = 0;		// frames to wait before this square's animation starts
}
