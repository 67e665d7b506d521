/*
 * Runs a live wallpaper in which square pieces drop one at a time into a grid of columns, bounce
 * once and stack up until a column fills, after which the whole grid empties. onSurfaceChanged
 * sizes the grid from the surface, loads scaled bitmaps and starts drawFrame. drawFrame paints
 * through drawBackground and reposts itself every mFrameTime ms on mHandler while the wallpaper is
 * visible. The grid arrays, piece state and bitmaps are shared by these methods and are only valid
 * once onSurfaceChanged has run.
 */
package uk.co.zalnovik.fial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import java.util.Random;

public class Wallpaper extends WallpaperService {

	/**
	 * Created with the service on its thread, so posted frames run on that thread's looper; every
	 * engine of this service shares it.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class WallpaperEngine extends Engine {

		WallpaperEngine(Context context) {
			mContext = context;
		}

		// =============================
		// ==== Wallpaper properties ===
		// =============================
		private Context mContext = null;
		private boolean mVisible;
		private int mDensity, mScreenSizeX, mScreenSizeY;
		private int mFallerSizeBase; // edge length of one grid cell
		private int mGridSizeX, mGridSizeY;

		// =============================
		// ======= animation stuff =====
		// =============================
		private final int fallingPieces[] = new int[] {
				R.drawable.p_02_w, R.drawable.p_02_b
		};
		private final int mMaxFallers = fallingPieces.length;
		private final float mMaxScale = 0.7f;
		private final int mFrameTime = 20;
		private float mFallRate = 0.7f;
		/**
		 * Frames still to be painted in full (background plus every settled piece) before
		 * drawBackground repaints only the patch around the falling piece; set back to 5 whenever
		 * the layout, visibility or grid is reset.
		 */
		private int mRenderInitDone = 5;
		/**
		 * Frames the stored piece is held on its cell before the next release; 0 means the piece
		 * has not yet been stored in the grid.
		 */
		private int mNewPieceNeededIn = 0;
		/**
		 * mGrid[column][row] holds the fallingPieces index settled there, or -1 when empty, with
		 * row 0 at the bottom; mGridTop counts each column's settled pieces and mGridHeight is the
		 * y where the next piece in that column comes to rest.
		 */
		private int mGrid[][] = null;
		private int mGridTop[] = null;
		private int mGridHeight[] = null;

		// =============================
		// ====== colours and sizes ====
		// =============================
		private Bitmap mBitmapBackground = null;
		private Bitmap[] mFallingBitmaps = new Bitmap[ 20 ];
		private int[] mBitmapSizeX = new int[ 20 ];
		private int[] mBitmapSizeY = new int[ 20 ];

		// =============================
		// ====== falling piece ========
		// =============================
		class FallingElement {
			public int mBitmapIndex;
			public float mPositionX, mPositionY;
			public int mColumn;
			public float mScale;
			public float mRotation;
			public float mRotationChange;
			public float mXDrift, mYDrift;
			public boolean mBounced;

			/**
			 * Puts the piece at the top of a random column with no motion; drawBackground passes 1
			 * minus the previous index, so the two pieces alternate.
			 */
			public void randomise(int index) {
				mBitmapIndex = index;
				mColumn = mRandomNumber.nextInt(mGridSizeX);
				mPositionX = mColumn * mFallerSizeBase;
				mPositionY = 0;
				mRotation = 0;
				mScale = 1;
				mBounced = false;
				mRotationChange = 0;
				mXDrift = 0;
				mYDrift = 0;
			}
		}
		private FallingElement mFallingElement = new FallingElement();

		// =============================
		// ====== shared resources =====
		// =============================
		private final Random mRandomNumber = new Random();
		private final Paint mPaint = new Paint();

		/**
		 * Recycles and drops every bitmap so the loaders, which only fill null slots, rebuild them
		 * at the current cell and screen size.
		 */
		public void clearAllBitmaps() {
			if (mBitmapBackground != null) {
				mBitmapBackground.recycle();
				mBitmapBackground = null;
			}
			for (int i=0; i<mFallingBitmaps.length; i++) {
				if (mFallingBitmaps[i] != null) {
					mFallingBitmaps[i].recycle();
					mFallingBitmaps[i] = null;
				}
			}
		}

		// ////////////////////////////////////////////////
		// //// ANIMATION CODE //
		// ////////////////////////////////////////////////

		void drawBackground(Canvas canvas) {
			canvas.save();

			if (mBitmapBackground != null) {
				// Full repaint: background, then each settled piece at x = column * cell, with y
				// counted up from the bottom edge; e.g. row 0 with 154-px cells on a 1920-px
				// screen is drawn at y 1766.
				if (mRenderInitDone > 0) {
					canvas.drawBitmap(mBitmapBackground, 0, 0, mPaint);

					for(int x=0; x<mGrid.length; x++) {
						for(int y=0; y<mGrid[x].length; y++) {
							if (mGrid[x][y] == -1)
								continue;

							canvas.drawBitmap(mFallingBitmaps[mGrid[x][y]], x * mFallerSizeBase, mScreenSizeY - ((y+1) * mFallerSizeBase), mPaint);
						}
					}

					--mRenderInitDone;
				} else {

					// Partial repaint: copies the background back over the cell the piece was
					// drawn in last frame plus one cell above it, erasing its old image.
					Rect src = new Rect();
					RectF dst = new RectF();

					int bx = mBitmapSizeX[mFallingElement.mBitmapIndex];
					int by = mBitmapSizeY[mFallingElement.mBitmapIndex];

					src.top = (int) mFallingElement.mPositionY;
					src.left = (int) mFallingElement.mPositionX;
					src.bottom = src.top + by;
					src.right = src.left + bx;
					src.top -= by;

					// While the bounced piece still awaits storage, the rectangle stops at the top
					// of the column's existing stack so the pieces below are not painted over.
					if ((mFallingElement.mBounced) && (mNewPieceNeededIn <= 0))
						src.bottom = mScreenSizeY - (mGridTop[mFallingElement.mColumn] * mFallerSizeBase);

					dst.top = src.top;
					dst.left = src.left;
					dst.bottom = src.bottom;
					dst.right = src.right;

					canvas.drawBitmap(mBitmapBackground, src, dst, mPaint);
				}
			}

			// falling piece
			boolean newReleaseNow = false;

			// Gravity: speed grows by 0.4 px per frame and is added to y, so after n frames from
			// rest the piece has dropped 0.4 * n(n+1)/2 px, e.g. 22 px after 10 frames.
			mFallingElement.mYDrift += 0.4f;
			mFallingElement.mPositionY += mFallingElement.mYDrift;

			// on reaching the top of its column the piece bounces once, then settles into the grid
			if (mFallingElement.mPositionY >= mGridHeight[mFallingElement.mColumn]) {
				if (!mFallingElement.mBounced) {
					// First contact reverses the speed at a quarter of its size, e.g. 20 becomes
					// -5, and pins the piece to its resting y.
					mFallingElement.mYDrift = -(mFallingElement.mYDrift / 4);
					mFallingElement.mPositionY = mGridHeight[mFallingElement.mColumn];
					mFallingElement.mBounced = true;
				} else {
					// A later contact stores the piece: its index goes into the column's next free
					// row, the column's resting y rises by one cell and a 4-frame hold starts.
					if (mNewPieceNeededIn <= 0) {
						mFallingElement.mPositionY = mGridHeight[mFallingElement.mColumn];

						mGridHeight[mFallingElement.mColumn] -= mFallerSizeBase;

						mGrid[mFallingElement.mColumn][mGridTop[mFallingElement.mColumn]] = mFallingElement.mBitmapIndex;

						++mGridTop[mFallingElement.mColumn];

						mNewPieceNeededIn = 4;
					} else {
						// During the hold the piece stays on its stored cell, one cell below the
						// raised resting y; the release fires on the frame the count reaches 0.
						mFallingElement.mPositionY = mGridHeight[mFallingElement.mColumn] + mFallerSizeBase;
						--mNewPieceNeededIn;

						if (mNewPieceNeededIn <= 0)
							newReleaseNow = true;
					}
				}
			}

			canvas.drawBitmap(mFallingBitmaps[mFallingElement.mBitmapIndex], (int)mFallingElement.mPositionX, (int)mFallingElement.mPositionY, mPaint);

			if (newReleaseNow) {
				// Only the column just stored is checked; because a full column triggers this
				// reset at once, no other column can be full here.
				if (mGridTop[mFallingElement.mColumn] >= mGridSizeY) {
					for(int x=0; x<mGrid.length; x++) {
						mGridTop[x] = 0;
						mGridHeight[x] = mScreenSizeY - mFallerSizeBase;
						for(int y=0; y<mGrid[x].length; y++)
							mGrid[x][y] = -1;
					}
					mRenderInitDone = 5;
				}
				// new release
				mFallingElement.randomise(1 - mFallingElement.mBitmapIndex);
			}
			canvas.restore();
		}

		/**
		 * Draws one frame on the locked surface canvas and posts it in finally, so the canvas is
		 * released even if drawing throws; a null canvas (no surface ready) means nothing is
		 * drawn.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					drawBackground(canvas);
				}
			} finally {
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawFrameRunnable);
			// Pending callbacks are removed first so calls from surface and visibility events
			// leave a single redraw chain rather than several.
			if (mVisible) {
				mHandler.postDelayed(mDrawFrameRunnable, mFrameTime);
			}
		}

		private final Runnable mDrawFrameRunnable = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		// ////////////////////////////////////////////////
		// //// INITIALISATION CODE //
		// ////////////////////////////////////////////////

		public void initFallingElements() {
			// single falling element for now
			mFallingElement.randomise(0);
		}

		/**
		 * Renders bg_01 once into a screen-sized bitmap that frames blit whole or copy
		 * sub-rectangles from; skipped while a bitmap is held, so clearAllBitmaps must run first
		 * for a new size.
		 */
		public void loadBackgroundImage() {
			if (mBitmapBackground == null) {

				Drawable drawable = mContext.getResources().getDrawable(R.drawable.bg_01);

				mBitmapBackground = Bitmap.createBitmap(mScreenSizeX, mScreenSizeY, Bitmap.Config.ARGB_8888);

				Canvas canvasTemp = new Canvas(mBitmapBackground);
				drawable.setBounds(0, 0, mScreenSizeX, mScreenSizeY);
				drawable.draw(canvasTemp);
			}
		}

		/**
		 * Rasterises each piece into a square bitmap one cell wide, recording that size in
		 * mBitmapSizeX/Y for the repaint rectangle; filled slots are kept.
		 */
		public void loadFallingBitmaps() {
			for (int i=0; i<fallingPieces.length; i++) {
				if (mFallingBitmaps[i] == null) {

					Drawable drawable = mContext.getResources().getDrawable(fallingPieces[i]);

					mBitmapSizeX[i] = mFallerSizeBase;
					mBitmapSizeY[i] = mFallerSizeBase;
					mFallingBitmaps[i] = Bitmap.createBitmap(mBitmapSizeX[i], mBitmapSizeY[i], Bitmap.Config.ARGB_8888);

					Canvas canvasTemp = new Canvas(mFallingBitmaps[i]);
					drawable.setBounds(0, 0, mBitmapSizeX[i], mBitmapSizeY[i]);
					drawable.draw(canvasTemp);
				}
			}
		}

		// ////////////////////////////////////////////////
		// //// EVENT CODE //
		// ////////////////////////////////////////////////

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawFrameRunnable);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mScreenSizeX = width;
			mScreenSizeY = height;

			// main shape arrays: 7 columns in portrait, 14 in landscape
			if (mScreenSizeY > mScreenSizeX) {
				mFallerSizeBase = mScreenSizeX / 7;
				mGridSizeX = 7;
			} else {
				mFallerSizeBase = mScreenSizeX / 14;
				mGridSizeX = 14;
			}

			// Rows that fit the height, e.g. 1920 / 154 = 12 on a 1080 x 1920 portrait surface
			// whose cells are 1080 / 7 = 154 px; the leftover strip is dropped.
			mGridSizeY = mScreenSizeY / mFallerSizeBase;
			mFallRate = (float)mScreenSizeY / 800;

			mGrid = new int[mGridSizeX][];
			mGridTop = new int[mGridSizeX];
			mGridHeight = new int[mGridSizeX];

			// Every column starts empty, with its first piece resting one cell above the bottom
			// edge.
			for(int i=0; i<mGrid.length; i++) {
				mGrid[i] = new int[mGridSizeY];
				mGridTop[i] = 0;
				mGridHeight[i] = mScreenSizeY - mFallerSizeBase;

				for(int j=0; j<mGrid[i].length; j++)
					mGrid[i][j] = -1;
			}

			mDensity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			
			// Order matters: bitmaps are freed so both loaders rebuild at the new sizes, the piece
			// is reset into a column of the new grid, and full repaints are requested before the
			// first frame.
			clearAllBitmaps();

			loadBackgroundImage();
			loadFallingBitmaps();
			initFallingElements();

			mRenderInitDone = 5;
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrameRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Any visibility change requests full repaints for the next five frames, so a shown
			// wallpaper redraws the settled grid and not only the piece's patch.
			mRenderInitDone = 5;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawFrameRunnable);
			}
		}
	}
}
