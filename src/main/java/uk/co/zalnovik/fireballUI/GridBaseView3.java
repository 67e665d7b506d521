package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base board view: a table of squares scaled to fit and centred in the view, each drawn as three
 * image layers between a background and a foreground, with frame-by-frame square animations,
 * touch and D-pad input. The game subclass supplies the rules through the abstract hooks.
 */
public abstract class GridBaseView3 extends View {
	/**
	 * Sent to mActivityHandler when an animation chain ends, after gameSpecificMakeMove.
	 */
	public static final int MESSAGE_GRIDBASE_MOVE_MADE	= 0;
	public static final int MESSAGE_GRIDBASE_NO_MOVE	= 1;

	private static final int ANIMATION_NONE = 0;
	private static final int ANIMATION_MOVE = 1;
	private static final int ANIMATION_DROP = 2;
	private static final int ANIMATION_ALPHA = 3;

	public int viewAccessMode = 0;					// 0 = play, anything else takes no input
	public Handler mActivityHandler = null;
	public boolean mViewInitialised = false;		// set by the game once it can refresh the board
	public boolean mKeepSelectionAfterPointerPress = false;
	public boolean mTouchBooleanOnConsume = true;	// returned for a consumed move or release
	public boolean mPieceSelected = false;
	public boolean mHasFocus = false;
	public short mHighlightedID = -1;
	public int mGridHeight = 0;						// grid height in pixels

	// grid definition, rows of cells; id -1 is padding
	private short[][] mGridIDs = null;
	private short[][] mGridEstateX;
	private short[][] mGridEstateY;
	private final ArrayList<GridSquareBase> mSquares = new ArrayList<GridSquareBase>();
	private final Rect mGridRect = new Rect();

	// D-pad cursor, a cell of the grid table
	private int mCursorRow;
	private int mCursorCol;

	// images
	private Bitmap mBackgroundBitmap = null;
	private Bitmap mForegroundBitmap = null;
	private final HashMap<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();
	private final Paint mPaint = new Paint();

	// animation
	private final Handler mAnimHandler = new Handler(Looper.getMainLooper());
	private final Runnable mAnimRunnable = new Runnable() {
		@Override
		public void run() {
			nextAnimationFrame();
		}
	};
	private int mAnimType = ANIMATION_NONE;
	private boolean mAnimPassive;
	private int mAnimFrame;
	private int mAnimFrameTime;
	private int mAnimFromX;
	private int mAnimFromY;
	private int mAnimToX;
	private int mAnimToY;
	private float mAnimRate;			// easing for a move, acceleration for a drop
	private int mAnimFrames;
	private int mAnimHoldFrames;
	private int mAnimRepeats;
	private int mAnimAlphaFrom;
	private int mAnimAlphaTo;

	// state at a point of the running animation, worked out by animationStateAt
	private int mAnimOffsetX;
	private int mAnimOffsetY;
	private int mAnimAlpha;

	public GridBaseView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridBaseView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ---- GAME SPECIFIC HOOKS ----
	public abstract void refreshBoardState(boolean doAnimation);
	public abstract void postAnimationRefreshBoardState(boolean respectMove);
	public abstract void postRefreshGridPositionsSpecific(int newMinorSize, int newMajorSize);
	public abstract void onSizeChangedSpecific(int width, int height);
	/**
	 * Returns 0 when the piece must snap back, 1 when the game has set up a move animation.
	 */
	public abstract int gameSpecificFinishDrag(short whichSquareID, short whichDraggerIndex);
	public abstract boolean gameSpecificMakeMove(boolean autoMake);
	/**
	 * Returns true when it has set up the next animation of the chain.
	 */
	public abstract boolean gameSpecificGetNextAnimation();
	public abstract int gameSpecificDragFunction(short x, short y);
	public abstract boolean gameSpecificIsLegalDragTarget(int destinationArrayID);
	/**
	 * Sets mPieceSelected and mHighlightedID.
	 */
	public abstract boolean selectPieceFromPointer(short x, short y);
	public abstract boolean isGameOver();
	public abstract int getMaxBitmaps();
	public abstract void cleanUpGridBaseView();

	// ---- INITIALISE ----
	public void InitGridBaseView(Handler handler) {
		mActivityHandler = handler;
		mViewInitialised = false;
		clearAllDraggingAndAnimation();
	}

	/**
	 * Each cell of the table is estateX[r][c] units wide and estateY[r][c] high; every id other
	 * than -1 gets a square. The D-pad cursor starts at the table's centre cell.
	 */
	public void defineGrid(short[][] ids, short[][] estateX, short[][] estateY) {
		mGridIDs = ids;
		mGridEstateX = estateX;
		mGridEstateY = estateY;

		mSquares.clear();
		for (int row=0; row<ids.length; row++) {
			for (int col=0; col<ids[row].length; col++) {
				if (ids[row][col] != -1) {
					GridSquareBase sq = new GridSquareBase();
					sq.id = ids[row][col];
					mSquares.add(sq);
				}
			}
		}

		mCursorRow = ids.length / 2;
		mCursorCol = ids[mCursorRow].length / 2;

		if (getWidth() > 0 && getHeight() > 0)
			refreshGridPositions(getWidth(), getHeight());
	}

	// ---- GRID LAYOUT ----
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mGridIDs != null)
			refreshGridPositions(w, h);
	}

	// scale the grid uniformly to fit the view, centre it and place every square in pixels
	private void refreshGridPositions(int width, int height) {
		int unitsX = 0;
		int unitsY = 0;
		for (int row=0; row<mGridIDs.length; row++) {
			int rowUnitsX = 0;
			for (int col=0; col<mGridIDs[row].length; col++)
				rowUnitsX += mGridEstateX[row][col];

			unitsX = Math.max(unitsX, rowUnitsX);
			unitsY += rowHeight(row);
		}

		float scale = Math.min((float) width / unitsX, (float) height / unitsY);
		int left = Math.round((width - unitsX * scale) / 2);
		int top = Math.round((height - unitsY * scale) / 2);
		mGridRect.set(left, top, left + Math.round(unitsX * scale), top + Math.round(unitsY * scale));
		mGridHeight = mGridRect.height();

		// squares are in table order; edges are rounded from unit positions so neighbours meet
		int n = 0;
		int unitY = 0;
		for (int row=0; row<mGridIDs.length; row++) {
			int unitX = 0;
			for (int col=0; col<mGridIDs[row].length; col++) {
				if (mGridIDs[row][col] != -1) {
					GridSquareBase sq = mSquares.get(n++);
					sq.posX = left + Math.round(unitX * scale);
					sq.posY = top + Math.round(unitY * scale);
					sq.sizeX = left + Math.round((unitX + mGridEstateX[row][col]) * scale) - sq.posX;
					sq.sizeY = top + Math.round((unitY + mGridEstateY[row][col]) * scale) - sq.posY;
				}
				unitX += mGridEstateX[row][col];
			}
			unitY += rowHeight(row);
		}

		onSizeChangedSpecific(width, height);
		postRefreshGridPositionsSpecific(Math.min(width, height), Math.max(width, height));

		// the game reloads every image at the new square sizes
		if (mViewInitialised)
			refreshBoardState(false);
	}

	// a row is as tall as its tallest cell
	private int rowHeight(int row) {
		int height = 0;
		for (int col=0; col<mGridEstateY[row].length; col++)
			height = Math.max(height, mGridEstateY[row][col]);

		return height;
	}

	// ---- SQUARE LOOKUP ----
	public GridSquareBase getSquare(int id) {
		for (GridSquareBase sq : mSquares) {
			if (sq.id == id)
				return sq;
		}
		return null;
	}

	public GridSquareBase getSquareOfSquareID(short id) {
		return getSquare(id);
	}

	public GridSquareBase getSquareFromPointer(short x, short y) {
		for (GridSquareBase sq : mSquares) {
			if (x >= sq.posX && x < sq.posX + sq.sizeX && y >= sq.posY && y < sq.posY + sq.sizeY)
				return sq;
		}
		return null;
	}

	// ---- IMAGES ----
	// resID -1 clears the layer; a squareID with no square is ignored
	public void loadBaseImage(int squareID, int resID, Bitmap.Config config) {
		GridSquareBase sq = getSquare(squareID);
		if (sq != null)
			sq.mBaseBitmap = getScaledBitmap(resID, sq.sizeX, sq.sizeY, config);
	}

	public void loadFloaterImage(int squareID, int resID, short owner, Bitmap.Config config) {
		GridSquareBase sq = getSquare(squareID);
		if (sq != null)
			sq.mFloaterBitmap = getScaledBitmap(resID, sq.sizeX, sq.sizeY, config);
	}

	public void loadExtraImage(int squareID, int resID, Bitmap.Config config) {
		GridSquareBase sq = getSquare(squareID);
		if (sq != null)
			sq.mExtraBitmap = getScaledBitmap(resID, sq.sizeX, sq.sizeY, config);
	}

	// RGB_565 is only preferred: a PNG with alpha still decodes with it
	public void loadBackgroundImage_LowQual(int resID) {
		mBackgroundBitmap = getScaledBitmap(resID, mGridRect.width(), mGridRect.height(), Bitmap.Config.RGB_565);
	}

	public void loadForegroundImage_LowQual(int resID) {
		mForegroundBitmap = getScaledBitmap(resID, mGridRect.width(), mGridRect.height(), Bitmap.Config.RGB_565);
	}

	/**
	 * Decoded, scaled bitmaps are cached by resource and size. A full cache is emptied by dropping
	 * its references only, as squares may still be drawing its bitmaps. Before the view has a size
	 * there is nothing to scale to, so the layer stays empty.
	 */
	private Bitmap getScaledBitmap(int resID, int width, int height, Bitmap.Config config) {
		if (resID == -1 || width <= 0 || height <= 0)
			return null;

		String key = resID + ":" + width + "x" + height;
		Bitmap bitmap = mBitmapCache.get(key);
		if (bitmap == null) {
			if (mBitmapCache.size() >= getMaxBitmaps())
				mBitmapCache.clear();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = config;
			Bitmap decoded = BitmapFactory.decodeResource(getResources(), resID, options);
			bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
			mBitmapCache.put(key, bitmap);
		}
		return bitmap;
	}

	public void clearGridSquareTempData() {
		if (mAnimPassive)
			stopAnimation();		// a decoration pulse ends with the marks it pulsed

		for (GridSquareBase sq : mSquares) {
			sq.mBaseBitmap = null;
			sq.mFloaterBitmap = null;
			sq.mExtraBitmap = null;
			sq.mBeingAnimated = false;
			sq.mFrameAnimOffset = 0;
		}
	}

	// drops every reference and leaves the bitmaps to the garbage collector
	public void clearAllBitmaps() {
		clearGridSquareTempData();
		mBackgroundBitmap = null;
		mForegroundBitmap = null;
		mBitmapCache.clear();
		invalidate();
	}

	// ---- DRAW ----
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBackgroundBitmap != null)
			canvas.drawBitmap(mBackgroundBitmap, mGridRect.left, mGridRect.top, null);

		for (GridSquareBase sq : mSquares) {
			int x = sq.posX;
			int y = sq.posY;
			mPaint.setAlpha(255);

			if (sq.mBeingAnimated && mAnimType != ANIMATION_NONE) {
				animationStateAt(mAnimFrame - sq.mFrameAnimOffset);
				x += mAnimOffsetX;
				y += mAnimOffsetY;
				mPaint.setAlpha(mAnimAlpha);
			}

			if (sq.mBaseBitmap != null)
				canvas.drawBitmap(sq.mBaseBitmap, x, y, mPaint);
			if (sq.mFloaterBitmap != null)
				canvas.drawBitmap(sq.mFloaterBitmap, x, y, mPaint);
			if (sq.mExtraBitmap != null)
				canvas.drawBitmap(sq.mExtraBitmap, x, y, mPaint);
		}

		if (mForegroundBitmap != null)
			canvas.drawBitmap(mForegroundBitmap, mGridRect.left, mGridRect.top, null);
	}

	// ---- ANIMATION MARKS ----
	public void setBeingAnimated_SquareID(int id) {
		getSquare(id).mBeingAnimated = true;
	}

	public void setFrameAnimOffset_SquareID(int id, int frames) {
		getSquare(id).mFrameAnimOffset = frames;
	}

	public void clearBeingAnimated() {
		for (GridSquareBase sq : mSquares) {
			sq.mBeingAnimated = false;
			sq.mFrameAnimOffset = 0;
		}
	}

	// ---- ANIMATION SETUP ----
	/**
	 * The marked squares move from (fromX, fromY) to (toX, toY) over the given frames, easing out
	 * when easing is above 0, then hold there for holdFrames.
	 */
	public void setupAnimation(int fromX, int fromY, int toX, int toY, float easing, int holdFrames, int frames, int frameTime) {
		mAnimFrames = frames;
		mAnimHoldFrames = holdFrames;
		startAnimation(ANIMATION_MOVE, fromX, fromY, toX, toY, easing, frameTime, false);
	}

	/**
	 * The marked squares fall from (fromX, fromY) to (toX, toY), gaining acceleration in speed
	 * every frame, until all of them are there.
	 */
	public void setupAnimation_Drop(int fromX, int fromY, int toX, int toY, float acceleration, int frameTime) {
		startAnimation(ANIMATION_DROP, fromX, fromY, toX, toY, acceleration, frameTime, false);
	}

	// only fromSquareID is marked, and it falls onto toSquareID
	public void setupAnimation_Drop_Auto(int fromSquareID, int toSquareID, float acceleration, int frameTime) {
		GridSquareBase from = getSquare(fromSquareID);
		GridSquareBase to = getSquare(toSquareID);

		clearBeingAnimated();
		from.mBeingAnimated = true;
		setupAnimation_Drop(0, 0, to.posX - from.posX, to.posY - from.posY, acceleration, frameTime);
	}

	/**
	 * One cycle takes the marked squares' alpha from alphaFrom to alphaTo over the given frames,
	 * holds it for holdFrames and brings it back over the same frames; 1 + repeats cycles run, and
	 * repeats -1 pulses until cleared. A passive animation neither locks input nor, when it ends,
	 * starts the end-of-animation chain.
	 */
	public void setupAnimation_Alpha(int alphaFrom, int alphaTo, int holdFrames, int frames, int repeats, int frameTime, boolean passive) {
		mAnimAlphaFrom = alphaFrom;
		mAnimAlphaTo = alphaTo;
		mAnimHoldFrames = holdFrames;
		mAnimFrames = frames;
		mAnimRepeats = repeats;
		startAnimation(ANIMATION_ALPHA, 0, 0, 0, 0, 0.0f, frameTime, passive);
	}

	// replaces any running animation
	private void startAnimation(int type, int fromX, int fromY, int toX, int toY, float rate, int frameTime, boolean passive) {
		handlerCleanUp();

		mAnimType = type;
		mAnimFromX = fromX;
		mAnimFromY = fromY;
		mAnimToX = toX;
		mAnimToY = toY;
		mAnimRate = rate;
		mAnimFrameTime = frameTime;
		mAnimPassive = passive;
		mAnimFrame = 0;

		invalidate();
		mAnimHandler.postDelayed(mAnimRunnable, frameTime);
	}

	private void stopAnimation() {
		handlerCleanUp();
		mAnimType = ANIMATION_NONE;
	}

	// ---- ANIMATION RUN ----
	/**
	 * Works out the offset and alpha at frame t of a square's own timeline (its frame offset
	 * already taken off; before 0 it waits at the start) and returns true once the animation is
	 * over at that frame.
	 */
	private boolean animationStateAt(int t) {
		t = Math.max(t, 0);
		float progress = 1.0f;
		boolean over;
		mAnimAlpha = 255;

		if (mAnimType == ANIMATION_MOVE) {
			if (t < mAnimFrames)
				progress = 1.0f - (float) Math.pow(1.0f - (float) t / mAnimFrames, 1.0f + mAnimRate);
			over = (t >= mAnimFrames + mAnimHoldFrames);

		} else if (mAnimType == ANIMATION_DROP) {
			// after t frames of speed rising by mAnimRate per frame the distance is rate*t*(t+1)/2;
			// the longer axis sets the pace and the other follows proportionally
			float distance = Math.max(Math.abs(mAnimToX - mAnimFromX), Math.abs(mAnimToY - mAnimFromY));
			if (distance > 0)
				progress = Math.min(1.0f, mAnimRate * t * (t + 1) / 2 / distance);
			over = (progress >= 1.0f);

		} else {
			int cycle = 2 * mAnimFrames + mAnimHoldFrames;
			int c = t % cycle;
			if (c < mAnimFrames)
				mAnimAlpha = mAnimAlphaFrom + (mAnimAlphaTo - mAnimAlphaFrom) * c / mAnimFrames;
			else if (c < mAnimFrames + mAnimHoldFrames)
				mAnimAlpha = mAnimAlphaTo;
			else
				mAnimAlpha = mAnimAlphaTo + (mAnimAlphaFrom - mAnimAlphaTo) * (c - mAnimFrames - mAnimHoldFrames) / mAnimFrames;
			over = (mAnimRepeats >= 0 && t >= (1 + mAnimRepeats) * cycle);
		}

		mAnimOffsetX = mAnimFromX + Math.round((mAnimToX - mAnimFromX) * progress);
		mAnimOffsetY = mAnimFromY + Math.round((mAnimToY - mAnimFromY) * progress);
		return over;
	}

	// the animation is over when the square that starts last is done
	private void nextAnimationFrame() {
		mAnimFrame++;
		invalidate();

		int lastStart = 0;
		for (GridSquareBase sq : mSquares) {
			if (sq.mBeingAnimated)
				lastStart = Math.max(lastStart, sq.mFrameAnimOffset);
		}

		if (!animationStateAt(mAnimFrame - lastStart)) {
			mAnimHandler.postDelayed(mAnimRunnable, mAnimFrameTime);
			return;
		}

		boolean passive = mAnimPassive;
		stopAnimation();
		if (!passive)
			endOfAnimation();
	}

	/**
	 * The game may chain another animation; otherwise the move is made, the marks are cleared
	 * before the refresh (so the refresh's own marks survive) and the activity is told.
	 */
	private void endOfAnimation() {
		if (gameSpecificGetNextAnimation())
			return;

		boolean moved = gameSpecificMakeMove(false);
		clearBeingAnimated();
		postAnimationRefreshBoardState(moved);

		if (mActivityHandler != null)
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(moved ? MESSAGE_GRIDBASE_MOVE_MADE : MESSAGE_GRIDBASE_NO_MOVE));
	}

	// stops any animation, passive too, and drops the selection
	public void clearAllDraggingAndAnimation() {
		stopAnimation();
		clearBeingAnimated();
		mPieceSelected = false;
		mHighlightedID = -1;
		invalidate();
	}

	// removes pending animation frames
	public void handlerCleanUp() {
		mAnimHandler.removeCallbacks(mAnimRunnable);
	}

	// a running animation other than a passive one takes no input
	public boolean isAnimationLockingInput() {
		return mAnimType != ANIMATION_NONE && !mAnimPassive;
	}

	// ---- TOUCH ----
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewAccessMode != 0 || isAnimationLockingInput())
			return true;

		short x = (short) event.getX();
		short y = (short) event.getY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// true whatever the selection, so that the release still arrives
				selectPieceFromPointer(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mPieceSelected) {
					gameSpecificDragFunction(x, y);
					invalidate();
				}
				return mTouchBooleanOnConsume;
			case MotionEvent.ACTION_UP:
				releasePointer(x, y);
				return mTouchBooleanOnConsume;
		}
		return super.onTouchEvent(event);
	}

	// release of a selected piece at (x, y), from a touch or the D-pad
	private void releasePointer(short x, short y) {
		boolean moveStarted = false;

		GridSquareBase sq = getSquareFromPointer(x, y);
		if (mPieceSelected && sq != null && gameSpecificIsLegalDragTarget(sq.id)) {
			int result = gameSpecificFinishDrag((short) sq.id, (short) 0);
			if (result == 0)
				refreshBoardState(false);		// snap back
			moveStarted = (result == 1);
		}

		if (moveStarted) {
			mPieceSelected = false;
		} else if (!mKeepSelectionAfterPointerPress) {
			mPieceSelected = false;
			mHighlightedID = -1;
		}
		invalidate();
	}

	// ---- KEYS ----
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				moveCursor(0, -1);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				moveCursor(0, 1);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				moveCursor(-1, 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				moveCursor(1, 0);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				GridSquareBase sq = getSquare(mGridIDs[mCursorRow][mCursorCol]);
				short x = (short) (sq.posX + sq.sizeX / 2);
				short y = (short) (sq.posY + sq.sizeY / 2);
				if (!isAnimationLockingInput() && selectPieceFromPointer(x, y))
					releasePointer(x, y);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// to the next cell with an id that way (staying put if none), then show the piece over it
	private void moveCursor(int rowStep, int colStep) {
		int row = mCursorRow + rowStep;
		int col = mCursorCol + colStep;
		while (row >= 0 && row < mGridIDs.length && col >= 0 && col < mGridIDs[row].length) {
			if (mGridIDs[row][col] != -1) {
				mCursorRow = row;
				mCursorCol = col;
				break;
			}
			row += rowStep;
			col += colStep;
		}

		GridSquareBase sq = getSquare(mGridIDs[mCursorRow][mCursorCol]);
		gameSpecificDragFunction((short) (sq.posX + sq.sizeX / 2), (short) (sq.posY + sq.sizeY / 2));
		invalidate();
	}
}
