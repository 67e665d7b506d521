/*
 * Draws a burst of star images that spread from four given points, are pulled downward, fade out
 * and are removed once they drop below the view. startStarAnimation reads the current view size,
 * creates 80 StarObject entries, each with its own ImageView child placed by top-left margins, and
 * schedules the first frame. RefreshHandler then calls runStarAnimation every FRAME_TIME ms; each
 * call moves every star by its velocity, updates its margins and alpha, and reschedules itself
 * until no star remains on screen. clearStarAnimation cancels pending frames and drops all stars,
 * and startStarAnimation does the same before rebuilding.
 */
package uk.co.zalnovik.fial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Random;

public class FIALAnimLayout  extends FrameLayout
{
	public int imageToUse =0;
    /**
     * Selects the motion rules in runStarAnimation and StarObject.Init: 1 turns off gravity and
     * lowers the speed range, 2 launches stars upward with sway and a speed-limited pull, and any
     * other value uses the default pull. startStarAnimation resets it to 0.
     */
    public int animToUse = 0;
    /**
     * Read once from Calendar at construction; Calendar months count from 0, so the 11 tested in
     * startStarAnimation is the final month of the year.
     */
    public int month = 0; 
    public int dayOfMonth = 0;
    
    public static final int MESSAGE_ANIM_REFRESH = 20000;
    
    public static final int STAR_LIFE_TIME = 1500;
    public static final int STAR_FADE_TIME = 1500;
    public static final int STAR_XSLOWDOWNS_BEFORE_SWAY = 20;
    /**
     * Init draws each star's sway half-width as nextInt(STAR_SWAY_FRAMES) + 2, that is 2 to 6
     * frames.
     */
    public static final int STAR_SWAY_FRAMES = 5;

    
    protected RefreshHandler mRedrawHandler = new RefreshHandler();
    
    public Random mRandom = new Random();
    
    private final int FRAME_TIME = 30;
    
    /**
     * Stays -1 until startStarAnimation reads the view size; every size, speed and gravity value
     * is scaled from these.
     */
    public int mViewSizeX = -1;
    public int mViewSizeY = -1;
    
    /**
     * The base for timeAlive in runStarAnimation, which drives fading; it is set once per burst,
     * so all stars share one clock.
     */
    public long mStartTime = 0;
    public long mLastFrameTime = 0;
    
    public StarObject[] mStars = null;
    
    private Context mContext;
    
    private int count = 0;
    
    public FIALAnimLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        mContext = context;

        Calendar cal = Calendar.getInstance(); 
        
        month = cal.get(Calendar.MONTH); 
        dayOfMonth =  cal.get(Calendar.DAY_OF_MONTH); 	       
    }    
    
    public void clearStarAnimation()
    {
    	// Pending frames are removed before mStars is cleared, so no queued runStarAnimation call
    	// can run against a null array.
    	if (mRedrawHandler != null)
    	   mRedrawHandler.removeCallbacksAndMessages(null);
    	
    	removeAllViews();
    	
    	mStars = null;
    }
    
    class RefreshHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) 
        {
          if (msg.what == MESSAGE_ANIM_REFRESH)
              runStarAnimation();
        }

        public void sleep(long delayMillis) 
        {
          // Dropping any queued refresh first keeps at most one frame pending, however often sleep
          // is called.
          this.removeMessages(MESSAGE_ANIM_REFRESH);
          sendMessageDelayed(obtainMessage(MESSAGE_ANIM_REFRESH), delayMillis);
        }
    }
    
    
    public void runStarAnimation()
    {
    	boolean starsOnScreen = false; 

    	// Integer division: a 1200-pixel-tall view gives a MAX_VEL of 20 pixels per frame.
    	float MAX_VEL = mViewSizeY / 60;
    	
        long systemTime = SystemClock.uptimeMillis();
        
        long timeAlive = systemTime - mStartTime;
        
        long lastFrameTime = mLastFrameTime;
 
        mLastFrameTime = systemTime;
        
        for (int x=0; x < mStars.length; x++)
        {
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStars[x].mStarImage.getLayoutParams();
        	
        	/**
	    		 * Remove stars moved off screen
	    		 */
        	if (mStars[x].mPositionY > mViewSizeY)
        	{
        		// Stars below the view are removed from the layout but stay in the array, and each
        		// later frame skips them here.
        		this.removeView(mStars[x].mStarImage);
        		continue;
        	}
        	else
        		starsOnScreen = true;
	    	   
        		// The default pull is about 1/15000 of the height per frame, e.g. 0.08 pixels per
        		// frame on a 1200-pixel view.
        		float gravity = mViewSizeY / 15000.0f;
            
        	if (animToUse == 1)
        	{
        		gravity = 0.0f;
        	}
        	else if (animToUse == 2)
        		gravity = mViewSizeY / 1600.0f;
 
        	if ((animToUse == 2) && (mStars[x].mVelocityY > 0))
        	{
        		float vy = mStars[x].mVelocityY;
        		
        		if (vy > MAX_VEL)
        			vy = MAX_VEL;
        		
        		// In mode 2 the pull falls linearly to zero as downward speed reaches MAX_VEL,
        		// e.g. with a height of 1600, a MAX_VEL of 26 and vy = 13, the gravity is 1 − 0.5
        		// = 0.5.
        		gravity = mViewSizeY / 1600.0f - (vy / MAX_VEL) * (mViewSizeY / 1600.0f);	        		
        		
        		// A negative sway phase pushes the star left and a positive one pushes it right,
        		// scaled by width/1000 and the star's sway extent; a phase of zero adds nothing.
        		if (mStars[x].mSways < 0)
        			mStars[x].mVelocityX -= ((float) mViewSizeX / 1000.0f) * mStars[x].mSwayExtent;
        		else if (mStars[x].mSways > 0)
        			mStars[x].mVelocityX += ((float) mViewSizeX / 1000.0f) * mStars[x].mSwayExtent;
        		
        		// The phase steps by ±1 and reverses at ±mSwayFrames, so it swings back and forth
        		// across the range.
        		mStars[x].mSways = mStars[x].mSways + mStars[x].mSwaysIterator;
        		if (mStars[x].mSways == mStars[x].mSwayFrames)
        			mStars[x].mSwaysIterator = -1;
        		else if (mStars[x].mSways == -mStars[x].mSwayFrames)
        			mStars[x].mSwaysIterator = 1;
        	}
	    	   
	    	   mStars[x].mPositionX = mStars[x].mPositionX + mStars[x].mVelocityX;
	    	   mStars[x].mPositionY = mStars[x].mPositionY + mStars[x].mVelocityY;

	    	   
	    	   // Drag on the X speed applies only when gravity is non-zero, so in mode 1 stars
	    	   // keep their starting velocity.
	    	   if (gravity != 0)
	    	   {	           
		    	   /**
		    	    * Slow down X component of movement due to drag
		    	    */
		    	   
		    	   mStars[x].mVelocityX = mStars[x].mVelocityX * 0.95f;
		    	   
		    	   mStars[x].mVelocityY = mStars[x].mVelocityY + gravity;
	    	   }
	    	   
	    	   params.setMargins((int)mStars[x].mPositionX,(int)mStars[x].mPositionY, 0, 0);
	    	   
	    	   mStars[x].mStarImage.setLayoutParams(params);
	    	   
	    	   if (timeAlive > mStars[x].mLifeTime)
	    	   {
	    		   // The fade starts once timeAlive passes the star's life time: with a life time
	    		   // of 1000, a fade time of 500 and timeAlive = 1250, alpha = 1 − 0.5, which
	    		   // becomes 127 out of 255.
	    		   float alpha = (float)(timeAlive - mStars[x].mLifeTime) / (float)mStars[x].mFadeTime;
	    		   
	    		   alpha = 1.0f - alpha;
	    		   
	    		   if (alpha < 0.0f)
	    			   alpha = 0.0f;
	    		   
	    		   alpha = alpha * 255.0f;
	    		   mStars[x].mStarImage.setAlpha((int)alpha);
	    	   }
    	}

    	count++;
        
    	// The animation keeps rescheduling while at least one star was still above the bottom edge
    	// this frame.
    	if (starsOnScreen == true)
    	{
    		if (mRedrawHandler != null)
    		mRedrawHandler.sleep(FRAME_TIME);
    	}
    	else
    	{
    		clearStarAnimation();
    	}
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
    	super.onLayout(changed, left, top, right, bottom);
    }
    
    public void startStarAnimation(int[] x_positions, int[] y_positions)
    {
    	mRedrawHandler.removeCallbacksAndMessages(null);
    	
    	removeAllViews();
    	
    	mViewSizeX = this.getWidth();
    	mViewSizeY = this.getHeight();
    	
    	// A view with no size yet, such as one not laid out, produces no stars.
    	if (mViewSizeX <= 0)
    		return;
    	
    	if (mViewSizeY <= 0)
    		return;
    	
    	count = 0;
    	
    	imageToUse = R.drawable.level_star;
    		
        // Outside the final month, or on its first twenty days, the default star image is kept.
        if (month == 11)
        	if (dayOfMonth >= 21)
        	   imageToUse = R.drawable.reward_snowflake;
        
        animToUse = 0;
        
    	/**
    	 * Create star animations
    	 */
   	
    	mStars = new StarObject[80];
    	
        mStartTime = SystemClock.uptimeMillis();
        mLastFrameTime = SystemClock.uptimeMillis();

        for (int x=0; x < mStars.length; x++)
        {
        	mStars[x] = new StarObject();
        	
        	/**
        	 * Setup size of star
        	 */
        	
        	mStars[x].mSize = (mViewSizeX / 30) + mRandom.nextInt(mViewSizeX / 30);

        	// Star x starts at point x % 4, so both arrays need at least four entries. mSize is
        	// set first because Init centres the star using it.
        	mStars[x].Init(x_positions[x % 4], y_positions[x % 4]);
        	
        	mStars[x].mStarImage = new ImageView(mContext);
        	
        	// Each star is placed by its left and top margins inside a top-left gravity frame, and
        	// runStarAnimation moves it by updating those margins.
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mStars[x].mSize, mStars[x].mSize, Gravity.TOP | Gravity.LEFT);
               
        	params.setMargins((int)mStars[x].mPositionX, (int)mStars[x].mPositionY, 0, 0);
           
        	mStars[x].mStarImage.setLayoutParams(params);
           
        	mStars[x].mStarImage.setImageResource(imageToUse);
           
        	this.addView(mStars[x].mStarImage);
        }
    	
    	if (mRedrawHandler != null)
    	  mRedrawHandler.sleep(FRAME_TIME);
    }

    /*
            A generic star object with a position, size and velocity
            A Init() method is used to randomly initialise a star
     */
    public class StarObject
    {
        public int mLifeTime;
        public int mFadeTime;
        public int mSize;
        public float mPositionX;
        public float mPositionY;
        public float mVelocityX;
        public float mVelocityY;

        public float mSwayExtent;
        public int mSwayFrames;
        public int mSways;
        public int mSwaysIterator;

        public int mXSlowdowns;

        public ImageView mStarImage;

        public void Init (int positionX, int positionY)
        {
            mXSlowdowns = 0;
            // The sway phase starts at one end of the range with its step pointing inward;
            // nextInt(20) < 10 gives an even chance of either end.
            mSwayFrames = mRandom.nextInt(STAR_SWAY_FRAMES) + 2;

            if (mRandom.nextInt(20) < STAR_XSLOWDOWNS_BEFORE_SWAY/2)
            {
                mSways = -mSwayFrames;
                mSwaysIterator = 1;
            }
            else
            {
                mSways = mSwayFrames;
                mSwaysIterator = -1;
            }

            mSwayExtent = ((mRandom.nextFloat() * 0.5f) + 0.5f);

            // Each star stays fully visible for 300 to 1099 ms and then fades over a further 300
            // to 1099 ms.
            mLifeTime = mRandom.nextInt(800) + 300;
            mFadeTime = 300 + mRandom.nextInt(800);
            // The position is the top-left corner, so subtracting half the size centres the star
            // on the given point.
            mPositionX = positionX - (mSize / 2);
            mPositionY = positionY - (mSize / 2);

            /**
             * Scale velocity according to size of view
             */


            if (animToUse == 2)
            {
                // Mode 2 gives a horizontal speed of about ±width/120 and always an upward speed:
                // on a 480×960 view vx is −4 to 3 and vy is −4 to −11.
                mVelocityX = mRandom.nextInt((mViewSizeX / 60)) - (mViewSizeX / 120);
                mVelocityY = -mRandom.nextInt((mViewSizeY / 120)) - (mViewSizeY / 240);
            }
            else
            {
                float velFactor = 1.0f;

                float maxVel = 5.0f;

                if (animToUse == 1)
                    maxVel = 3.0f;

                // Both axes are scaled by the width: on a 960-pixel-wide view, with a maxVel of 5
                // and a factor of 2, each component lies between −5 and 5 pixels per frame.
                mVelocityX = (mRandom.nextFloat() - 0.5f) * maxVel * velFactor * ((float)mViewSizeX / 480.0f);
                mVelocityY = (mRandom.nextFloat() - 0.5f) * maxVel * velFactor * ((float)mViewSizeX / 480.0f);
            }
        }
    }
}
