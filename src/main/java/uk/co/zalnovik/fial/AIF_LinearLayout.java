/*
 * Runs a per-child entrance animation when the layout is first laid out and a per-child exit
 * animation on dismissLayout, and reports each completion to an activity Handler. The layout moves
 * from STATE_STARTING to STATE_ACTIVE to STATE_ENDING to STATE_DEAD. onLayout and dismissLayout
 * pick the effect, stagger the children by the element lag and attach the shared listener to the
 * child that finishes last; its onAnimationEnd posts the start or end message. The owner must then
 * call animationEndMessageReceived to advance the state and, after an entrance, re-enable the
 * children. The effects and the lag come from XML attributes, while the interpolators and the
 * handler are set from code.
 */
package uk.co.zalnovik.fial;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

/**
 * AIF wrapper around the standard Android linear layout class that support animations of the
 *  elements from different entrance and exit effects.
 * 
 * Animated layout presently supports; none, fade, cascade, slide, expand and random.
 */
public class AIF_LinearLayout extends LinearLayout
{

    /** Message to send to parent activity when the entrance animation is over. **/
    public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 10998;
    
    /** Message to send to parent activity when the exit animation is over. **/
    public static final int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 10999;


    /** Layout state of starting up. **/
    public static final int STATE_STARTING = 0;

    /** Layout state of active. **/
    public static final int STATE_ACTIVE = 1;
    
    /** Layout state of ending. **/
    public static final int STATE_ENDING = 2;
    
    /** Layout state of dead. **/
    public static final int STATE_DEAD = 3;
    
    /** Enter/exit animation of none **/
    public static final int ANIMATION_NONE = 0;
    
    /** Enter/exit animation of fade **/
    public static final int ANIMATION_FADE = 1;
    
    /** Enter/exit animation of cascade **/
    public static final int ANIMATION_CASCADE = 2;
    
    /** Enter/exit animation of slide **/
    public static final int ANIMATION_SLIDE = 3;
    
    /** Enter/exit animation of expand **/
    public static final int ANIMATION_EXPAND = 4;
    
    /** Enter/exit animation of random **/
    public static final int ANIMATION_RANDOM = 20;

    /**
     * Receives the start and end messages; the listener checks it for null, but the no-animation
     * paths in onLayout and dismissLayout post to it directly, so it must be set before the first
     * layout.
     */
    private Handler mActivityHandler = null;
    
    /**
     * One listener shared by every animation; only the child expected to finish last gets it, so
     * each entrance or exit reports once.
     */
    Animation.AnimationListener animationListener;
    
    /**
     * Optional; a null interpolator leaves each Animation with its default, and fade effects never
     * use them.
     */
    public Interpolator mInterp_in = null;
    public Interpolator mInterp_out = null;
    
    /**
     * Changed by onLayout and dismissLayout when no animation runs, and otherwise only by
     * animationEndMessageReceived.
     */
    private int mCurrentLayoutState = STATE_STARTING;

    /**
     * Checked only when an entrance or exit is about to start, so changing it mid-animation has no
     * effect on that animation.
     */
    private boolean mAnimationsActive = true;

    /** Layout animation at start. **/
    private int mAnimationStart = ANIMATION_NONE;

    /** Layout animation at end. **/
    private int mAnimationEnd = ANIMATION_NONE;

    /** Delay between each successive element animating. **/
    private int mAnimationElementLag = 100;
    
    
    public AIF_LinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.animationListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The state tells the two messages apart: STATE_ENDING is set just before exit
                // animations start, and STATE_STARTING holds throughout the entrance.
                if (mCurrentLayoutState == STATE_ENDING)
                {
                    if (mActivityHandler != null)
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
                }
                else if (mCurrentLayoutState == STATE_STARTING)
                {
                    if (mActivityHandler != null)
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));                    	
                }
            }
        };
        
        mCurrentLayoutState = STATE_STARTING;
        
        // Indexes 2, 1 and 0 of this styleable are read as the start effect, the end effect and
        // the element lag.
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.AIF_AnimatedLayout);
        
        String attr = a.getString(2);
        // A missing value or "none" selects ANIMATION_NONE; an unrecognised string matches no
        // branch and keeps the field's initial ANIMATION_NONE.
        if ((attr == null) || (attr.contentEquals("none")))
        	mAnimationStart = ANIMATION_NONE;
        else if (attr.contentEquals("fade"))
        	mAnimationStart = ANIMATION_FADE;
        else if (attr.contentEquals("cascade"))
        	mAnimationStart = ANIMATION_CASCADE;
        else if (attr.contentEquals("slide"))
        	mAnimationStart = ANIMATION_SLIDE;
        else if (attr.contentEquals("expand"))
        	mAnimationStart = ANIMATION_EXPAND;
        else if (attr.contentEquals("random"))
        	mAnimationStart = ANIMATION_RANDOM;

        attr = a.getString(1);
        if ((attr == null) || (attr.contentEquals("none")))
        	mAnimationEnd = ANIMATION_NONE;
        else if (attr.contentEquals("fade"))
        	mAnimationEnd = ANIMATION_FADE;
        else if (attr.contentEquals("cascade"))
        	mAnimationEnd = ANIMATION_CASCADE;
        else if (attr.contentEquals("slide"))
        	mAnimationEnd = ANIMATION_SLIDE;
        else if (attr.contentEquals("expand"))
        	mAnimationEnd = ANIMATION_EXPAND;
        else if (attr.contentEquals("random"))
        	mAnimationEnd = ANIMATION_RANDOM;

        attr = a.getString(0);
        // The string has already been copied out, so recycling before parsing is fine.
        a.recycle();
        if (attr != null)
        {
        	// The lag must be a plain integer after trimming, or parseInt throws
        	// NumberFormatException from the constructor.
        	mAnimationElementLag = Integer.parseInt(attr.trim());
        }
    }

    /** Sets interpolators for animation
     */
    public void setInterpolators(Interpolator interp_in, Interpolator interp_out)
    {
    	mInterp_in = interp_in;
    	mInterp_out = interp_out;
    }
    
    /** Sets the handler to send messages back to the activity
     */
    public void setActivityHandler(Handler handler)
    {
        mActivityHandler = handler;
    }

    /** Turns on and off animations for layouts by default
     */
    public void setAnimationsActive(boolean anim)
    {
    	mAnimationsActive = anim;
    }
    
    /** Returns the current state of this layout
     * 
     * @return Returns STATE_STARTING, STATE_ACTIVE, STATE_ENDING or STATE_DEAD
     */
    public int getLayoutState()
    {
    	return mCurrentLayoutState;
    }
    
    /** Dismisses the layout, running its exit animation if one is set
     * 
     */
    public void dismissLayout()
    {
    	// Ignored unless the entrance has finished, so repeated calls cannot start a second exit.
    	if (mCurrentLayoutState != STATE_ACTIVE)
    		return;
    	
    	// Without an effect, the end message is posted at once and the layout goes straight to
    	// STATE_DEAD, skipping STATE_ENDING.
    	if ((mAnimationEnd == ANIMATION_NONE) || (!mAnimationsActive))
    	{
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
    		mCurrentLayoutState = STATE_DEAD;
    		return;
    	}
    	
    	mCurrentLayoutState = STATE_ENDING;
		
		int layoutAnim = mAnimationEnd;
		
		if (mAnimationEnd == ANIMATION_RANDOM)
		{
			// nextInt(4) + 1 yields 1 to 4, the fade, cascade, slide and expand constants, drawn
			// once so every child shares the same effect.
			layoutAnim = new Random().nextInt(4) + 1;
		}
		
		/**
		 * Work out the exit animation to use for each element the layout
		 */
		
		int lm = this.getChildCount();
		
		for (int x=0; x < lm; x++)
		{
			Animation anim = null;
			
			View view = this.getChildAt(x);
			
			// The child geometry is read from the finished layout and sizes each move so that the
			// child clears its own edge.
			short left = (short) view.getLeft();
			short top = (short) view.getTop();
			short width = (short) view.getWidth();
			short height = (short) view.getHeight();
			
			int parentBottom = this.getHeight();
			
			// Slide sends the first child up past the top and the last child down. Middle children
			// alternate between left for odd indexes and right for even ones, each moved by its
			// left plus its width.
			if (layoutAnim == ANIMATION_SLIDE)
			{
				if (x == 0)
				{
					/*
					 * Animates title or first view off the top and over a shorter period of time
					 */
					
					anim = new TranslateAnimation(0.0f,0.0f,0.0f,-top -height);
					anim.setDuration(400);					
				}
				else if (x == (lm - 1))
				{
					anim = new TranslateAnimation(0.0f,0.0f,0.0f,top +height);
					anim.setDuration(800);
				}
				else
				{
					if ((x % 2) == 1)
						anim = new TranslateAnimation(0.0f,-left - width,0.0f,0.0f);
					else
						anim = new TranslateAnimation(0.0f,left + width,0.0f,0.0f);
						
					anim.setDuration(800);
				}

				// The offset grows with the index, e.g. a lag of 100 gives child 3 a start at 300
				// ms.
				anim.setStartOffset(mAnimationElementLag * x);
				// Keeps each child at its off-screen end position once the animation finishes, so
				// it does not jump back before the layout is removed.
				anim.setFillAfter(true);

				if (mInterp_out != null)
	                anim.setInterpolator(mInterp_out);
				
				// The last child starts latest and runs for 800 ms, at least as long as any other
				// child, so it finishes last.
				if (x == (lm - 1))
                    anim.setAnimationListener(animationListener);
			}
			else if (layoutAnim == ANIMATION_CASCADE)
			{
				// Cascade drops every child by the full layout height, which carries even the top
				// child past the bottom edge.
				anim = new TranslateAnimation(0.0f,0.0f,0.0f,parentBottom);
				anim.setDuration(500);
				// The offsets are reversed, so the bottom child leaves first: with 5 children and
				// a lag of 100, child 4 starts at 0 ms and child 0 at 400 ms.
				anim.setStartOffset((lm - 1 - x) * mAnimationElementLag);
				anim.setFillAfter(true);

				if (mInterp_out != null)
	                anim.setInterpolator(mInterp_out);
				
				// Child 0 has the largest offset and the same 500 ms duration as the others, so it
				// ends last and carries the listener.
				if (x == 0)
                    anim.setAnimationListener(animationListener);
			}
			else if (layoutAnim == ANIMATION_FADE)
			{
				anim = new AlphaAnimation(1.0f,0.0f);
				anim.setDuration(500);
				anim.setStartOffset(mAnimationElementLag * x);
				anim.setFillAfter(true);
					
				if (x == (lm - 1))
                    anim.setAnimationListener(animationListener);
			}
			else if (layoutAnim == ANIMATION_EXPAND)
			{
				// Shrinks to nothing about the child's centre; the pivot is given in pixels, e.g.
				// a 200×80 child pivots at (100, 40).
				anim = new ScaleAnimation(1,0,1,0,width/2,height/2);
				anim.setDuration(500);
				anim.setStartOffset(mAnimationElementLag * x);
				anim.setFillAfter(true);

				if (mInterp_out != null)
	                anim.setInterpolator(mInterp_out);
				
				if (x == (lm - 1))
                    anim.setAnimationListener(animationListener);
			}
			
			if (anim != null)
			{
				view.startAnimation(anim);
				// Disabled children ignore input during the exit and are never re-enabled
				// afterwards.
				view.setEnabled(false);
			}
						
		}
    }
    
    public void animationEndMessageReceived()
    {
    	// Called by the owner when it handles one of the messages; from any other state it does
    	// nothing.
    	if (mCurrentLayoutState == STATE_ENDING)
    		mCurrentLayoutState = STATE_DEAD;
    	else if (mCurrentLayoutState == STATE_STARTING)
    	{
    		mCurrentLayoutState = STATE_ACTIVE;
    		
            int lm = this.getChildCount();
            // Re-enables the children that onLayout disabled while they animated in.
            for (int x = 0; x < lm; x++)
            {
                View view = this.getChildAt(x);
                view.setEnabled(true);
            }

    	}
    }
      
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
       super.onLayout(changed, left, top, right, bottom);
       
       // onLayout can run many times, but the entrance is built only while the state is
       // STATE_STARTING; that state lasts until animationEndMessageReceived moves it on.
       if (mCurrentLayoutState != STATE_STARTING)
    	   return;
       
       // With no entrance effect, the start message is posted straight away and the layout becomes
       // active without disabling its children.
       if ((mAnimationsActive == false) || (mAnimationStart == ANIMATION_NONE))
       {
           mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
    	   mCurrentLayoutState = STATE_ACTIVE;
    	   return;
       }
       
       int layoutAnim = mAnimationStart;
       
       if (mAnimationStart == ANIMATION_RANDOM)
       {
    	   layoutAnim = new Random().nextInt(4) + 1;
       }

       int lm = this.getChildCount();
       for (int x = 0; x < lm; x++)
       {
           Animation anim = null;
           
           View view = this.getChildAt(x);
           
           short left1 = (short) view.getLeft();
           short top1 = (short) view.getTop();
           short width = (short) view.getWidth();
           short height = (short) view.getHeight();

           // The slide entrance mirrors the exit: the first child drops in from above, the last
           // rises from below, odd middles come from the left and even middles from the right,
           // each ending at its laid-out position.
           if (layoutAnim == ANIMATION_SLIDE)
           {
               if (x == 0)
               {
                   /*
                    * Animates title or first view in from the top and over a shorter period of time
                    */
                   
                   anim = new TranslateAnimation(0,0,-top1 - height,0);
                   anim.setDuration(400);
                   
               }
               else if (x == (lm - 1))
               {
                   anim = new TranslateAnimation(0,0,top1 + height,0);
                   anim.setDuration(800);
               }
               else
               {
                   if ((x % 2) == 1)
                       anim = new TranslateAnimation(-left1 - width,0,0,0);
                   else
                       anim = new TranslateAnimation(left1 + width,0,0,0);
                   anim.setDuration(800);
               }
                   
               if (mInterp_in != null)
                   anim.setInterpolator(mInterp_in);
               
               // The same index-times-lag stagger as the exit slide, so later children start
               // later.
               anim.setStartOffset(mAnimationElementLag * x);
           }
           else if (layoutAnim == ANIMATION_CASCADE)
           {
               // The cascade entrance drops each child from just above the top edge, one after
               // another, the reverse of the exit's bottom-first fall.
               anim = new TranslateAnimation(0,0,-top1 - height,0);
               anim.setDuration(500);
               if (mInterp_in != null)
                   anim.setInterpolator(mInterp_in);
               anim.setStartOffset(mAnimationElementLag * x);
           }
           else if (layoutAnim == ANIMATION_FADE)
           {
               // The fade entrance takes no interpolator, unlike the other entrance effects.
               anim = new AlphaAnimation(0,1);
               anim.setDuration(500);
               anim.setStartOffset(mAnimationElementLag * x);
           }
           else if (layoutAnim == ANIMATION_EXPAND)
           {
               anim = new ScaleAnimation(0,1,0,1,width/2,height/2);
               anim.setDuration(500);
               if (mInterp_in != null)
                   anim.setInterpolator(mInterp_in);
               anim.setStartOffset(mAnimationElementLag * x);
           }
           
           if (anim != null)
           {
               // Every entrance effect offsets the last child the most, and its duration is at
               // least as long as any other child's, so its end marks the whole entrance.
               if (x == (lm - 1))
                   anim.setAnimationListener(animationListener);
               
               // Children stay disabled until animationEndMessageReceived runs after the start
               // message.
               view.setEnabled(false);
               
               view.startAnimation(anim);
           }
       }
       
    }    
}
