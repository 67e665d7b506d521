package uk.co.zalnovik.fial;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class FIALGridView extends GridBaseView3 {
	public static final float AV_GRID_HEIGHT = 400;
	
	private static final int ANIMATION_TYPE_STANDARD = 0;
	private static final int ANIMATION_TYPE_HINT = 1;
	private static final int ANIMATION_TYPE_CLEAR_BOARD = 2;
	
    public static final int MAX_BOARD_SQUARES = 64;
	
	public static final int PLAYER_HUMAN = 0;
	public static final int PLAYER_CPU = 1;
	
	// these correspond to Game engine in C++
	public static final int EBlackPawn = 0;   
	public static final int EWhitePawn = 1;
	public static final int EPieceNone = 2;
	public static final int EPieceOffBoard = 3;
	public static final int EGameContinues = 0;
	public static final int EGameInvalid = 1;
	public static final int EGameHomeWin = 2;
	public static final int EGameOppWin = 3;
	public static final int EGameBothWin = 4;
    public static final int EGameDraw = 5;
	public static final int EGameHomeWinOnResign = 6;
	public static final int EGameOppWinOnResign = 7;
	/**
	 * The resign move's column, one past columns 0-6; drawing drop arrows skips it.
	 */
	public static final int KResign = 7;
	
	/**
	 * cleanUpGridBaseView removes each of these, so a new message ID must be added there too.
	 */
	public static final int MESSAGE_FIAL_GAME_OVER 			= 101;
	public static final int MESSAGE_FIAL_MATCH_OVER			= 102;
	public static final int MESSAGE_FIAL_PIECE_SFX			= 103;
	public static final int MESSAGE_FIAL_READY_FOR_ACTION	= 104;
	public static final int MESSAGE_FIAL_AI_MOVE_FOUND		= 105;
	public static final int MESSAGE_FIAL_SWISH_SFX	    	= 106;
	
	public int[] mMoveData = new int[3];
	
	public int mLastMoveSquare1 = -1;
	public int mLastMoveSquare2 = -1;
	public boolean mLockUndoButton = false;
	public boolean mFirstTimeRender = true;
	
	public int[] mTempBoard = new int[100];
	public byte[] mMoveHistory;
	public int mMidThinkMove[];
	public int mMidThinkMove_Prev[];
	public long mlastMidThinkUpdateTime;
	
	public int[] m_playerType = new int[2];		// note PLAYER_HUMAN value is '0'
	public long mStartTime = 0;				// current start time
	public long mTimeIntoMove = 0;					// how many ms have passed to get into state
	public long mTargetThinkingTime = 0;
	
	public int m_AIStrength;
	public int m_AIStyle;
	public boolean m_boardLocked = true;
	public int m_hintSquare;
	
	private Button m_undoButton = null;
	private ImageView m_thinkingAnim = null;
	private FrameLayout m_info1;
	private FrameLayout m_info2;
	private TextView m_name1;
	private TextView m_name2;
	private int  m_pieceType;
	private int  m_boardType;
	private boolean m_inactiveBoard;
	
	public volatile boolean m_aiThinking = false;						// is AI state currently thinking? (set on starting a search, cleared by its thread)
	public volatile boolean m_aiForceStop = false;						// ask AI to stop quickly &	cleanly
	public volatile boolean m_abandonSearch = false;
	private Thread m_currentAIThread = null;
	
	// movement/animation
	public int m_selectorX;
	public int m_selectorY;
	public static final int FALL_ANIMATION_FRAME_TIME = 15;
	public static final float FALL_ANIMATION_SPEED = 0.3f;
	
	// post-move related variables
	public int m_animateMoveType;
	public int[] m_animateMoveInfo;
	public boolean m_animateHintPauseDone;
	public int  m_animateMoveJumpStage;
	
	private boolean m_showAids;
	
	public static final int FALL_ANIMATION_BOUNCE_FRAMES = 9;
	public static final int FALL_ANIMATION_BOUNCE_DIVIDER = 10;

	// game specific
	public int m_currentLegalMoveCount;
	
	public int[] winningPositionsX = new int[8];
	public int[] winningPositionsY = new int[8];
	
	// top row holds the drop-arrow squares 90-96, below it the 7x7 board squares
	public final short basicBoardIDs[][] =
		{ {-1, 90, 91, 92, 93, 94, 95, 96, -1},
		  {-1,  0,  1,  2,  3,  4,  5,  6, -1},
		  {-1,  7,  8,  9, 10, 11, 12, 13, -1},
		  {-1, 14, 15, 16, 17, 18, 19, 20, -1},
		  {-1, 21, 22, 23, 24, 25, 26, 27, -1},	
		  {-1, 28, 29, 30, 31, 32, 33, 34, -1},
		  {-1, 35, 36, 37, 38, 39, 40, 41, -1},
		  {-1, 42, 43, 44, 45, 46, 47, 48, -1} };
		
	/**
	 * The outer padding columns are 30 wide and the board columns 82, so the grid spans 30 + 7*82
	 * + 30 = 634 by 8*82 = 656.
	 */
	public final short basicBoardEstateX[][] = 
		{ {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30},
		  {30, 82, 82, 82, 82, 82, 82, 82, 30}	
		};
		
	public final short basicBoardEstateY[][] = 
		{ {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82},
		  {82,82,82,82,82,82,82,82,82}    };
		  
    @Override
    public int getMaxBitmaps() {
        return 100;
    }
    
	public FIALGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FIALGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ---- PIECE ATLAS GRAPHICS ----
	public static final int pieceImages_1[] = { R.drawable.p_01_b, R.drawable.p_01_w};
	public static final int pieceImages_2[] = { R.drawable.p_02_b, R.drawable.p_02_w};
	public static final int pieceImages_3[] = { R.drawable.p_03_b, R.drawable.p_03_w};
	public static final int pieceImages_4[] = { R.drawable.p_04_b, R.drawable.p_04_w};
	public static final int pieceImages_5[] = { R.drawable.p_05_b, R.drawable.p_05_w};
	public static final int pieceImages_6[] = { R.drawable.p_06_b, R.drawable.p_06_w};
	public static final int pieceImages_7[] = { R.drawable.p_07_b, R.drawable.p_07_w};
	public static final int pieceImages_8[] = { R.drawable.p_08_b, R.drawable.p_08_w};
	public static final int pieceImages_9[] = { R.drawable.p_09_b, R.drawable.p_09_w};
	public static final int pieceImages_10[] = { R.drawable.p_10_b, R.drawable.p_10_w};


	/**
	 * Indexed by m_pieceType 0-9, then by piece colour. Engine values EBlackPawn 0 and EWhitePawn
	 * 1 index _b and _w directly.
	 */
	public static final int [][] pieceSets = {pieceImages_1, pieceImages_2, pieceImages_3, pieceImages_4, pieceImages_5,
	                                           pieceImages_6, pieceImages_7, pieceImages_8, pieceImages_9, pieceImages_10};

    @Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// suppress display of selection if game over or dead dragging ongoing
    	// handled in refreshBoardState() instead
	}

	/**
	 * Keys are consumed unless the view is in access mode 0 on an unlocked, active, non-demo game
	 * in progress; only then does the base class move the selection.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent theEvent) {
		if (viewAccessMode != 0)
			return true;
		
		if (theEvent.getAction() == KeyEvent.ACTION_DOWN) {			
			// curtailed behaviour in certain game states
			if (isGameOver() || isDemo() || m_boardLocked)
				return true;
				
			if (m_inactiveBoard)
				return true;
			
			return super.onKeyDown(keyCode, theEvent);
		}		
		return true;
	}

	/**
	 * Teardown order matters: mActivityHandler is nulled last, and a search thread that finishes
	 * after that sees null and posts no AI-move-found message.
	 */
	@Override
	public void cleanUpGridBaseView() {
		// cleanly exit any threads
		clearAllDraggingAndAnimation();		// remove any just-in-time sprites or active animations
		handlerCleanUp();					// remove any custom delays earmarked for the future
		clearAllBitmaps();					// clear down images properly, including from screen
		
		// The search loop checks m_aiForceStop only between eng_generateAIMove_Continue calls, so
		// the thread exits at the next slice boundary rather than at once.
		if (m_currentAIThread != null) {
			forceAIStop();		// set stop flag, follow up with interrupt()
			
			// Interrupt any long sleep() states
			Thread saveTempHandle = m_currentAIThread;
			m_currentAIThread = null;
			saveTempHandle.interrupt();
			
			m_aiThinking = false;
		}
		
		// remove other messages faster - these MESSAGE_ values specific to only one game
		if (mActivityHandler != null) {
			mActivityHandler.removeMessages(0);
			mActivityHandler.removeMessages(1);
			mActivityHandler.removeMessages(2);
			mActivityHandler.removeMessages(3); 
			mActivityHandler.removeMessages(MESSAGE_FIAL_GAME_OVER);
			mActivityHandler.removeMessages(MESSAGE_FIAL_MATCH_OVER);
			mActivityHandler.removeMessages(MESSAGE_FIAL_PIECE_SFX);
			mActivityHandler.removeMessages(MESSAGE_FIAL_READY_FOR_ACTION);
			mActivityHandler.removeMessages(MESSAGE_FIAL_AI_MOVE_FOUND);
			mActivityHandler.removeMessages(MESSAGE_FIAL_SWISH_SFX);
		}
		
		mActivityHandler = null;
	}



	
	// ---- LOAD/SAVE GAME DATA ----
	public static final byte SAVE_VERSION_NUMBER_GAME = 2;
	
	/**
	 * Big-endian: 258 becomes {0, 0, 1, 2}.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
	        (byte)(value >>> 24),
	        (byte)(value >>> 16),
	        (byte)(value >>> 8),
	        (byte)value};
	}
	
	/**
	 * Inverse of intToByteArray and needs at least 4 bytes. b[0] is left signed so it carries the
	 * sign: {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
	 */
	public static final int byteArrayToInt(byte [] b) {
	    return (b[0] << 24)
	            + ((b[1] & 0xFF) << 16)
	            + ((b[2] & 0xFF) << 8)
	            + (b[3] & 0xFF);
	}
	
	// only when in selection mode and the board is not locked
	public boolean IsGameInterruptibleNow() {
		if ((viewAccessMode != 0) || isBoardLocked())
			return false;
		
		return true;
	}
	
	/**
	 * Saving is allowed in mode 0 even while the board is locked or the AI is thinking.
	 */
	public boolean IsGameSavableNow() {
		if (viewAccessMode != 0)
			return false;
		
		return true;
	}
	
	// true if okay, else bad file found
	public boolean RestoreSavedGame(FileInputStream inputStream) {
		try {
			// assume that a new game has already taken place, but restore from the data contents
			byte [] numbersBytes = new byte[4];
			int i, moveCount;
			
			byte[] versionBytes = new byte[1];
			versionBytes[0] = 0;
			inputStream.read(versionBytes);
			if (versionBytes[0] > SAVE_VERSION_NUMBER_GAME)
				return false;

			inputStream.read(numbersBytes);
			m_playerType[0] = byteArrayToInt(numbersBytes);
			inputStream.read(numbersBytes);
			m_playerType[1] = byteArrayToInt(numbersBytes);
			
			inputStream.read(numbersBytes);
			m_AIStrength = byteArrayToInt(numbersBytes);
			inputStream.read(numbersBytes);
			m_AIStyle = byteArrayToInt(numbersBytes);
			
			inputStream.read(numbersBytes);
			moveCount = byteArrayToInt(numbersBytes);
		
			// read mMoveHistory from file
			if (moveCount > 0) {	
				inputStream.read(mMoveHistory);
			}

			// setUpNewGame reseeds the engine but keeps the player types, strength and style just
			// read, so it must run after them and before the replay.
			setUpNewGame();
			
			// loop through moveCount
			for (i=0; i<moveCount; i++) {
				mMoveData[0] = mMoveHistory[i * 2];
				mMoveData[1] = mMoveHistory[i * 2 + 1];

				// call function to feed move in
				eng_playUserMove(mMoveData);
			}
			
			mPieceSelected = false;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes the layout RestoreSavedGame reads. Returns true even when a write fails; the error is
	 * only printed.
	 */
	public boolean SaveCurrentGame(FileOutputStream outputStream) {
		try {
			// write(int) emits only the low 8 bits, giving a single version byte.
			outputStream.write(SAVE_VERSION_NUMBER_GAME);
			
			outputStream.write(intToByteArray(m_playerType[0]));			// 4 bytes
			outputStream.write(intToByteArray(m_playerType[1]));			// 4 bytes
			outputStream.write(intToByteArray(m_AIStrength));				// 4 bytes
			outputStream.write(intToByteArray(m_AIStyle));					// 4 bytes
	
			int moveCount = eng_getCurrentMoveInHistory();
			outputStream.write(intToByteArray(moveCount));					// 4 bytes
		
			int i;
			for (i=0; i<moveCount; i++) {
				mMoveData = eng_getMoveFromHistory(i);
				mMoveHistory[i * 2] = (byte) mMoveData[0];
				mMoveHistory[i * 2 + 1] = (byte) mMoveData[1];		// prepare byte stream
			}
		
			if (eng_getCurrentMoveInHistory() > 0) {
				// The whole 256-byte buffer is written, including slots past moveCount*2 left from
				// earlier games, to match the fixed-size read on restore.
				outputStream.write(mMoveHistory);					// [up to] 256 bytes
			}
			
		} catch (IOException e) {
			e.printStackTrace();			
		}		
		return true;
	}
    

	// ---- INITIALISE ----
	public boolean initView(Handler activityHandler, Button undoButton, ImageView thinkingAnim,
			FrameLayout info1, FrameLayout info2, TextView name1, TextView name2,
			boolean showAids,
			boolean pulseSelectedPiece, boolean defaultZoomedIn,
			boolean inactiveBoard, int boardType, int pieceType) {

		
		InitGridBaseView(activityHandler);
		
		// Must precede setUpNewMatch below, which makes the first native call.
		System.loadLibrary("fial-engine");		// load Lib

		// constant instantiate
		mMoveHistory = new byte[256];	// two bytes per move
		
		m_boardLocked = true;
		m_undoButton = undoButton;
		m_info1 = info1;
		m_info2 = info2;
		m_name1 = name1;
		m_name2 = name2;
		m_showAids = showAids;
		m_thinkingAnim = thinkingAnim;
		
		m_inactiveBoard = inactiveBoard;
		m_boardType = boardType;
		m_pieceType = pieceType;

		defineGrid(basicBoardIDs, basicBoardEstateX, basicBoardEstateY);

		mViewInitialised = true;
		mKeepSelectionAfterPointerPress = true;
		mTouchBooleanOnConsume = false;
		
		setUpNewMatch(PLAYER_HUMAN, 30, 0);
		return true;
	}

	
	// ---- AI INTERFACE ----
	
	public void forceAIStop() {
		m_aiForceStop = true;
	}
	
	public boolean isAIThinking() {
		return m_aiThinking;
	}
	
	/**
	 * The flag makes the search loop exit without posting a move; the thread clears the flag when
	 * it finishes.
	 */
	public void abandonAISearch() {
		m_abandonSearch = true;
		
		if (m_thinkingAnim != null) {
		    AnimationDrawable frameAnimation = (AnimationDrawable)m_thinkingAnim.getDrawable();
		    if (frameAnimation != null) {
		    	frameAnimation.stop();
		    	m_thinkingAnim.setVisibility(View.INVISIBLE);
		    }
		}
	}
	
	/**
	 * Returns false when it is not the AI's turn and no hint is asked for. Otherwise it starts a
	 * background search whose result arrives on the UI thread as MESSAGE_FIAL_AI_MOVE_FOUND.
	 */
	public boolean findAIMove(boolean hintOnly) {
		if ((isAIMove() == false) && !(isAIMove() == false && hintOnly == true))
			return false;
		
		m_animateMoveType = ANIMATION_TYPE_STANDARD;		// feed in move as per normal
		
		int strength;
		int style;
		if (hintOnly) {
			refreshBoardState(true);
			m_animateHintPauseDone = false;
			m_animateMoveType = ANIMATION_TYPE_HINT;
			
			// Hints always search at strength 20, style 0, so the thinking animation below always
			// shows for them.
			strength = 20;
			style = 0;
						
		} else {		// normal play
			strength = m_AIStrength;
			style = m_AIStyle;
		}
		
		// Removes the dPad cursor while searching; playAIMove restores it on interactive boards.
		setFocusable(false);

		// show the thinking animation on longer searches
		if (m_thinkingAnim != null) {
			if (strength >= 20) {
				m_thinkingAnim.setVisibility(View.VISIBLE);
			    AnimationDrawable frameAnimation = (AnimationDrawable)m_thinkingAnim.getDrawable();
			    if (frameAnimation != null) {
			    	// AnimationDrawable.start has no effect while already running, so stopping
			    	// first forces a restart.
			    	frameAnimation.stop();		// required!
			    	frameAnimation.start();
			    }
			}
		}
		
		final int strength_final = strength;
		final int style_final = style;
		
		// The flags are reset before the thread starts, so a forceAIStop or abandonAISearch
		// issued once it is started is kept.
		m_aiThinking = true;
		m_aiForceStop = false;
		m_abandonSearch = false;
		
		m_currentAIThread = new Thread() {
			@Override
			public void run() {
				eng_generateAIMove_Start(strength_final, style_final);
				
				boolean moveResult = false;
				while (true) {
					// Each call runs one slice of the search and returns true once a move is
					// ready; the stop and abandon flags are polled between slices.
					moveResult = eng_generateAIMove_Continue();
					if (moveResult || m_aiForceStop || m_abandonSearch)
						break;
				}

				// all done
				m_aiThinking = false;
				m_aiForceStop = false;
				
				Handler handler = mActivityHandler;		// cleanUpGridBaseView may null it meanwhile
    			if (handler != null) {
    				// must run this on UI thread, so send message
    				if (m_abandonSearch == false)
    					handler.sendMessage(handler.obtainMessage(MESSAGE_FIAL_AI_MOVE_FOUND));
    			}
				
				m_abandonSearch = false;		// all done
			}
		};

		m_currentAIThread.start();
		return true;
	}
	
	/**
	 * eng_getMoveData(-1) gives the searched move: [0] column, [1] landing row, [2] piece colour.
	 * For a hint it only pulses the column's arrow and plays nothing.
	 */
	public boolean playAIMove() {
		m_animateMoveInfo = eng_getMoveData(-1);
		
		m_hintSquare = -1;
		if (m_animateMoveType == ANIMATION_TYPE_HINT)
			m_hintSquare = m_animateMoveInfo[0];
		
		if (m_thinkingAnim != null) {
		    AnimationDrawable frameAnimation = (AnimationDrawable)m_thinkingAnim.getDrawable();
		    if (frameAnimation != null) {
		    	frameAnimation.stop();
		    	m_thinkingAnim.setVisibility(View.INVISIBLE);
		    }
		}
		
		if (isDemo() == false && m_inactiveBoard == false)
			setFocusable(true);
		
		if (m_animateMoveType == ANIMATION_TYPE_HINT) {
			// pulse a drop arrow over the hinted column
			loadBaseImage(90 + m_animateMoveInfo[0], R.drawable.drop_arrow, Config.ARGB_8888);
			setBeingAnimated_SquareID(90 + m_animateMoveInfo[0]);
			setupAnimation_Alpha(255, 56, 1, 15, 3, 10, false);
			return true;
		}
		
		// standard drop of the AI piece
		int currentPlayer = eng_getCurrentPlayer();
		int[] pieceTypes = pieceSets[m_pieceType];
		m_animateMoveJumpStage = 0;
		loadFloaterImage(90 + m_animateMoveInfo[0], pieceTypes[currentPlayer], (short) currentPlayer, Config.ARGB_8888);
		
		// The fall speed scales with grid height against a 400 reference. An 800-high grid gives
		// 0.3 * 2 = 0.6.
		float fullSpeed = FALL_ANIMATION_SPEED * (mGridHeight / AV_GRID_HEIGHT);
		// The piece drops from arrow square 90+column to 7*row+column. Column 3, row 5 drops from
		// 93 to 38.
		setupAnimation_Drop_Auto(90 + m_animateMoveInfo[0], 7*m_animateMoveInfo[1] + m_animateMoveInfo[0], fullSpeed, FALL_ANIMATION_FRAME_TIME);
		return true;
	}
	
	
	// suppress display mode
	public void setTextView(TextView view) {
	}

	
	// ---- GAME INTERFACE ----
	// ---- HUMAN ACTIONS ----
	@Override
	public int gameSpecificFinishDrag(short whichSquareID, short whichDraggerIndex) {
		// check move is in fact legal
		m_currentLegalMoveCount = eng_generateLegalMoves();  // check what moves are available
		int whichMoveID = 0;
		boolean foundMove = false;
		while (whichMoveID < m_currentLegalMoveCount) {
			m_animateMoveInfo = eng_getMoveData(whichMoveID);
			if (m_animateMoveInfo[0] == mHighlightedID) {
				foundMove = true;
				break;
			}
			whichMoveID++;
		}
		
		if (!foundMove)
			return 0;       // need to snap it back - all done by caller

		// now set up a standard drop
		m_animateMoveType = ANIMATION_TYPE_STANDARD;
		int currentPlayer = eng_getCurrentPlayer();

		int[] pieceTypes = pieceSets[m_pieceType];

		int i;
		// clear all drop arrows
		for (i=90; i<=96; ++i) {
			loadBaseImage(i, -1, Config.ARGB_8888);
		}

		m_animateMoveJumpStage = 0;
		loadFloaterImage(90 + m_animateMoveInfo[0], pieceTypes[currentPlayer], (short) currentPlayer, Config.ARGB_8888);
		
		float fullSpeed = FALL_ANIMATION_SPEED * (mGridHeight / AV_GRID_HEIGHT);
		// drop from the arrow row down to the landing square
		setupAnimation_Drop_Auto(90 + m_animateMoveInfo[0], 7*m_animateMoveInfo[1] + m_animateMoveInfo[0], fullSpeed, FALL_ANIMATION_FRAME_TIME);
		
		return 1;
	}
	
	@Override
	public boolean gameSpecificMakeMove(boolean autoMake) {
		// animation must be sufficiently complete
		if (m_animateMoveType == ANIMATION_TYPE_HINT) {		// hint must be in progress
			return false;
		}
		if (m_animateMoveType == ANIMATION_TYPE_CLEAR_BOARD) {
			refreshBoardState(false);
			
			// clean finish
			return true;
		}
		
		if (m_animateMoveJumpStage <= 1)
			return false;		// too quick!
		
		if (m_animateMoveInfo[0] == -1)
			return false;

		isAIMove();
		
		// okay, feed in generated move
		boolean moveApplied = eng_playUserMove(m_animateMoveInfo);
		if (moveApplied) {
			mTimeIntoMove = 0;			// reset for AI thinking
			m_hintSquare = -1;			// clear any hint arrow
			
			if (eng_testGameState() != EGameContinues) {
	            updateScoresAndStats();
	            // Note: game paused for short period, exit out then
	            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_FIAL_GAME_OVER), 200);
	            mLockUndoButton = true;
			}
		
			return true;
		} else
			return false;		
	}

	// implemented in native code
	public native int eng_getGameStage();
	public native boolean eng_initNewGame(int seed);
	public native int eng_getCurrentMoveInHistory();
	public native int[] eng_getMoveFromHistory(int moveIndex);
	public native int eng_getCurrentPlayer();
	public native int eng_generateLegalMoves();
	public native boolean eng_isMoveLegal(int[] moveData);
	public native boolean eng_playUserMove(int[] moveData);
	public native void eng_playAIMove();
	public native void eng_jumpToGivenMove(int moveIndex);
	public native void eng_rewindSingleMove();
	public native int eng_getPieceOnBoard(int index);
	
	// AI
	public native boolean eng_generateAIMove_Start(int strength, int style);
	public native boolean eng_generateAIMove_Continue();
	
	// misc
	public native int[] eng_getMoveData(int n);
	public native int eng_testGameState();
	public native int eng_getTotalMovesInHistory();
	public native int[] eng_getWinningLineEnds();

    @Override
	public boolean gameSpecificGetNextAnimation() {
		if (m_animateMoveType == ANIMATION_TYPE_STANDARD) {
			// manage move animation (snap newly-dropped into place)
			int[] pieceTypes = pieceSets[m_pieceType];
			int squareNo = 7*m_animateMoveInfo[1] + m_animateMoveInfo[0];
			GridSquareBase sq = getSquareOfSquareID((short) squareNo);
			int squareHeight = sq.sizeY;
			
			if (m_animateMoveJumpStage == 0) {			// begin with little hop
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_FIAL_PIECE_SFX));
				clearBeingAnimated();

				// release any floaters 
				for (int i=90; i<=96; ++i) {
					loadFloaterImage(i, -1, (short) -1, Config.ARGB_8888);
				}
				
				loadFloaterImage(squareNo, pieceTypes[m_animateMoveInfo[2]], (short) m_animateMoveInfo[2], Config.ARGB_8888);
				setBeingAnimated_SquareID(squareNo);

				// The bounce scales with the landing row. With an 82-high square and row 5 the hop
				// is 82*5/10 = 41; row 0 gets no hop.
				int hopHeight = (squareHeight * m_animateMoveInfo[1]) / FALL_ANIMATION_BOUNCE_DIVIDER;
				setupAnimation(0, 0, 0, -hopHeight, 0.0f, 0, FALL_ANIMATION_BOUNCE_FRAMES, FALL_ANIMATION_FRAME_TIME);
				m_animateMoveJumpStage++;

			// then drop back down from the hop
			} else if (m_animateMoveJumpStage == 1) {
				float fullSpeed = FALL_ANIMATION_SPEED * (mGridHeight / AV_GRID_HEIGHT);			
				// This recomputes the stage-0 hop so the fall starts from exactly where the hop
				// ended.
				int hopHeightStay = (squareHeight * m_animateMoveInfo[1]) / FALL_ANIMATION_BOUNCE_DIVIDER;
				setupAnimation_Drop(0, -hopHeightStay, 0, 0, fullSpeed, FALL_ANIMATION_FRAME_TIME);
				m_animateMoveJumpStage++;
			} else {
				return false;	// all done
			}
			
			return true;

		} else if (m_animateMoveType == ANIMATION_TYPE_HINT) {
			// do initial pause
			if (m_animateHintPauseDone == false) {
				// Column -1 makes gameSpecificMakeMove refuse, so a hint can never be played as a
				// move.
				m_animateMoveInfo[0] = -1;		// clear prev
				setupAnimation_Alpha(255, 255, 0, 20, 0, 20, false);
				
				m_animateHintPauseDone = true;
				return true;		// new animation setup
			}
		}
		
		return false;
	}

	@Override
	public int gameSpecificDragFunction(short x, short y) {
		// called to show potential drag destinations
		
		GridSquareBase sq = getSquareFromPointer(x, y);
		if (sq != null) {
			if (isHumanPieceMove()) {
				// scan legal moves
				m_currentLegalMoveCount = eng_generateLegalMoves();  // check what moves are available
				
				// find the column under the pointer
				int sqID;
				// Arrow IDs 90-96 map to columns 0-6. A board square maps by id % 7, so square 38
				// gives column 3.
				if (sq.id >= 90)
					sqID = sq.id - 90;
				else
					sqID = (sq.id % 7);
				
				int whichMoveID = 0;
				while (whichMoveID < m_currentLegalMoveCount) {
					m_animateMoveInfo = eng_getMoveData(whichMoveID);
					if (m_animateMoveInfo[0] == sqID) {
			            // okay, we have a legal destination move
						mHighlightedID = (short) sqID;
			            
						int currentPlayer = eng_getCurrentPlayer();
						int[] pieceTypes = pieceSets[m_pieceType];
						
						// clean up all drags
						for (int i=90; i<=96; ++i) {
							loadFloaterImage(i, -1, (short) -1, Config.ARGB_8888);
						}
						
						// now draw clearly where it will land
						loadFloaterImage(90 + sqID, pieceTypes[currentPlayer], (short) currentPlayer, Config.ARGB_8888);
					}
					whichMoveID++;
				}
				
			}
		}
		
		// Always 1, whether or not a legal column was found.
		return 1;
	}

	@Override
	public boolean gameSpecificIsLegalDragTarget(int destinationArrayID) {
		// Every target is accepted here; legality is checked in gameSpecificFinishDrag.
		return true;
	}
	

	// ---- AI THREAD COMMS ----

	@Override
	public void onSizeChangedSpecific(int width, int height) {
	    // suppress selection arrows if a demo or an inactive board
		if (isDemo() || m_inactiveBoard)
    		setFocusable(false);
	}
	
	public boolean isAIMove() {
		if (isDemo() == true)
			return true;	// both sides are AI in a demo
		
		int currentPlayer = eng_getCurrentPlayer();		// 0 or 1
		return((m_playerType[currentPlayer] == PLAYER_CPU) ? true : false);
	}
	public boolean isHumanPieceMove() {
		return !isGameOver() && !isAIMove();
	}
	public boolean isHintThinkingInProgress() {
		return ((m_aiThinking == true) && isHumanPieceMove() && (m_animateMoveType == ANIMATION_TYPE_HINT));
	}
	public boolean lastMoveWasAHint() {
		return(m_animateMoveType == ANIMATION_TYPE_HINT);
	}
	public boolean isHumanPlayer(int pSide) {
		return(m_playerType[pSide] != PLAYER_CPU ? true : false);
	}
	public boolean isSinglePlayerGame() {
		// Relies on PLAYER_HUMAN being 0 and PLAYER_CPU 1: a sum of 1 means one of each. A sum of
		// 0 in isTwoPlayerGame means both human.
		return((m_playerType[0] + m_playerType[1] == 1 ? true : false));
	}
	/**
	 * Side 0 is home and side 1 the opponent, so a human on side 1 wins with an opponent result.
	 */
	public boolean userWonVsAI() {
		if (isSinglePlayerGame() == false)
			return false;
		
		int result = eng_testGameState();
		
		if (m_playerType[1] == PLAYER_HUMAN && (result == EGameOppWin || result == EGameOppWinOnResign))		// w
			return true;

		if (m_playerType[0] == PLAYER_HUMAN && (result == EGameHomeWin || result == EGameHomeWinOnResign))		// b
			return true;

		return false;
	}
	public boolean userLostVsAI() {
		if (isSinglePlayerGame() == false)
			return false;
		
		int result = eng_testGameState();
		
		if (m_playerType[0] == PLAYER_HUMAN && (result == EGameOppWin || result == EGameOppWinOnResign))		// b
			return true;

		if (m_playerType[1] == PLAYER_HUMAN && (result == EGameHomeWin || result == EGameHomeWinOnResign))		// w
			return true;

		return false;
	}
	public boolean userDrawVsAI() {
		if (isSinglePlayerGame() == false)
			return false;
		
		int result = eng_testGameState();		
		if (result == EGameDraw)
			return true;

		return false;
	}
	@Override
	public boolean isGameOver() {
		int gameOverState = eng_testGameState();

		if (gameOverState != EGameContinues)
			return true;
		else
			return false;
	}
	public boolean isMatchOver() {
		return isGameOver();
	}
	/**
	 * PLAYER_HUMAN and PLAYER_CPU double as side numbers here: 0 for home wins, 1 for opponent
	 * wins, 2 for a draw, -1 otherwise (including EGameBothWin).
	 */
	public int getWinner() {
		int result = eng_testGameState();
		switch (result) {
			case EGameContinues:
			case EGameInvalid:
				return -1;
			case EGameHomeWin:
				return PLAYER_HUMAN;
			case EGameOppWin:
				return PLAYER_CPU;
			case EGameHomeWinOnResign:
				return PLAYER_HUMAN;
			case EGameOppWinOnResign:
				return PLAYER_CPU;
			case EGameDraw:
				return 2;			
			default:
				return -1;
		}
	}
	public int getGameOverState() {
		int result = eng_testGameState();
		if (result != EGameContinues)
			return result;
		else
			return 0;
	}
	
	public boolean isBoardLocked() {
		return m_boardLocked;
	}
	
	public boolean isBoardInactive() {
		return m_inactiveBoard;
	}
	
	public boolean inGameOverPausedState() {
		if (isGameOver() && !m_boardLocked && !m_inactiveBoard && !isDemo())
			return true;
		else
			return false;
	}
	
	public boolean isDemo() {
		if ((m_playerType[0]) == PLAYER_CPU && (m_playerType[1] == PLAYER_CPU))
			return true;
		else
			return false;
	}
	
	public boolean isTwoPlayerGame() {
		return((m_playerType[0] + m_playerType[1] == 0 ? true : false));
	}
	
	/**
	 * Modes: -1 is CPU v CPU, 0 puts the human on side 0, 1 puts the human on side 1, and any
	 * other value is human v human. It always starts a new game.
	 */
	public void setUpNewMatch(int mode, int strength, int style) {
		switch (mode) {
		case -1:		// computer versus computer
			m_playerType[0] = PLAYER_CPU;
			m_playerType[1] = PLAYER_CPU;
			break;
		case 0:			// human versus computer
			m_playerType[PLAYER_HUMAN] = PLAYER_HUMAN;
			m_playerType[PLAYER_CPU] = PLAYER_CPU;
			break;
		case 1:			// computer versus human
			m_playerType[PLAYER_CPU] = PLAYER_HUMAN;
			m_playerType[PLAYER_HUMAN] = PLAYER_CPU;
			break;
			
		default:		// human versus human
			m_playerType[0] = PLAYER_HUMAN;
			m_playerType[1] = PLAYER_HUMAN;
			break;
		}
		
		m_AIStrength = strength;
		m_AIStyle = style;

		setUpNewGame();
	}
	
	public void updateScoresAndStats() {
		if (isGameOver()) {
			// no stats kept here
		}		
	}
	
	public void setUpNewGame() {
		// seed the engine from the clock
		eng_initNewGame((int) SystemClock.elapsedRealtime());
		
		m_hintSquare = -1;
		mLockUndoButton = false;
		
		mHighlightedID = -1;		// show no selection yet
		mPieceSelected = false;
		mTimeIntoMove = 0;
		
		// reset dPad cursor
		m_selectorX = 4;
		m_selectorY = 4;
	}

	// ---- SHARED DRAW, etc ----
	@Override
	public void postAnimationRefreshBoardState(boolean respectMove) {	// after animation complete, update the graphical snapshot
		refreshBoardState(respectMove);
	}
	
	@Override
	public void postRefreshGridPositionsSpecific(int newMinorSize, int newMajorSize) {
	
	}

	
	// set all pieces in their current state
	@Override
	public void refreshBoardState(boolean doAnimation) {
		// clear all state
		clearGridSquareTempData();
		
		// set background graphic
		if (m_boardType == 0) {
			loadBackgroundImage_LowQual(R.drawable.board_back_01);
			loadForegroundImage_LowQual(R.drawable.board_01);
		} else if (m_boardType == 1) {
			loadBackgroundImage_LowQual(R.drawable.board_back_02);
			loadForegroundImage_LowQual(R.drawable.board_02);
		} else if (m_boardType == 2) {
			loadBackgroundImage_LowQual(R.drawable.board_back_03);
			loadForegroundImage_LowQual(R.drawable.board_03);
		} else if (m_boardType == 3) {
			loadBackgroundImage_LowQual(R.drawable.board_back_04);
			loadForegroundImage_LowQual(R.drawable.board_04);
		} else if (m_boardType == 4) {
			loadBackgroundImage_LowQual(R.drawable.board_back_05);
			loadForegroundImage_LowQual(R.drawable.board_05);
		} else if (m_boardType == 5) {
			loadBackgroundImage_LowQual(R.drawable.board_back_06);
			loadForegroundImage_LowQual(R.drawable.board_06);
		} else if (m_boardType == 6) {
			loadBackgroundImage_LowQual(R.drawable.board_back_07);
			loadForegroundImage_LowQual(R.drawable.board_07);
		} else if (m_boardType == 7) {
			loadBackgroundImage_LowQual(R.drawable.board_back_08);
			loadForegroundImage_LowQual(R.drawable.board_08);
		} else if (m_boardType == 8) {
			loadBackgroundImage_LowQual(R.drawable.board_back_09);
			loadForegroundImage_LowQual(R.drawable.board_09);
		} else if (m_boardType == 9) {
			loadBackgroundImage_LowQual(R.drawable.board_back_10);
			loadForegroundImage_LowQual(R.drawable.board_10);
		}
		
		m_currentLegalMoveCount = eng_generateLegalMoves();  // check what moves are available
		int whichMove = 0;
		
		// now apply all pieces to their on-board piece squares
		int sq;
		int currentPlayer;
		int[] pieceTypes = pieceSets[m_pieceType];

		// This covers engine squares 0-41, six rows of seven.
		for (int row=0; row<6; row++) {
			for (int col=0; col<7; col++) {
				sq = row * 7 + col;
				currentPlayer = eng_getPieceOnBoard(sq);
				if (currentPlayer != EPieceNone) {
					loadFloaterImage(sq, pieceTypes[currentPlayer], (short) currentPlayer, Config.ARGB_8888);
				}
			}
		}
				
		// highlight the winning line
		int gameOverState = eng_testGameState();
		
		// Resign wins draw no winning line.
		if (gameOverState == EGameHomeWin || gameOverState == EGameOppWin) {
			// work out end-points of the line in board coords
			int[] winningLineEnds = eng_getWinningLineEnds();
			
			// Engine squares are 7 wide. Ends 3 and 24 give (3,0) and (3,3), so the step below is
			// (0,1).
			int x0 = winningLineEnds[0] % 7;
			int y0 = winningLineEnds[0] / 7;
			
			int x1 = winningLineEnds[1] % 7;
			int y1 = winningLineEnds[1] / 7;
			
			// calculate movement step
			int stepX = (x1 - x0);
			int stepY = (y1 - y0);
			
			// Each step is reduced to -1, 0 or +1, which walks one cell at a time only when the
			// ends share a row, column or diagonal.
			if (stepX != 0)
				stepX = stepX / Math.abs(stepX);		// -ve or +ve 1 normally
			
			if (stepY != 0)
				stepY = stepY / Math.abs(stepY);
			
			int n = 0;
			GridSquareBase sq2;
			
			// At most 8 cells are recorded, matching the size of winningPositionsX/Y.
			while (n < 8) {		// should always find end before this point
				sq = y0 * 7 + x0;
				loadExtraImage(sq, R.drawable.highlight_legal_move, Config.ARGB_8888);
				setBeingAnimated_SquareID(sq);
				
				// set location data for later on
				sq2 = getSquare(sq);
				winningPositionsX[n] = sq2.posX + sq2.sizeX/2;
				winningPositionsY[n] = sq2.posY + sq2.sizeY/2;
				
				if (x0 == x1 && y0 == y1)
					break;
				
				x0 += stepX;
				y0 += stepY;
				
				n++;
			}
			
			setupAnimation_Alpha(255, 56, 3, 30, -1, 10, true); 
		} 

		if (m_showAids && !isDemo() && !isAIMove()) {
			// show drop arrows over legal columns
			int col;
				
			while (whichMove < m_currentLegalMoveCount) {
				mMoveData = eng_getMoveData(whichMove);
	
				// skip the resign move
				if (mMoveData[0] == KResign) {
					whichMove++;
					continue;
				}
				
				// While a hint is showing, only the hinted column gets an arrow.
				if (m_hintSquare != -1) {
					// only show the hinted column
					if (mMoveData[0] != m_hintSquare) {
						whichMove++;
						continue;
					} else {
						col = mMoveData[0];
					}
				} else {
					col = mMoveData[0];
				}
					
				sq = 90 + col;
					
				loadBaseImage(sq, R.drawable.drop_arrow, Config.ARGB_8888);
					
				whichMove++;
			}
		}
		
		// The side to move gets white text and no shadow; the other side is greyed and shadowed.
		if ((m_info1 != null) && (m_info2 != null)) {
			if (isGameOver()) {
				m_info1.setBackgroundDrawable(null);
				m_info2.setBackgroundDrawable(null);	
				m_name1.setTextColor(Color.WHITE);
				m_name2.setTextColor(Color.WHITE);
			} else {
				if (eng_getCurrentPlayer()==0) {	   // player 0's turn
					m_name1.setTextColor(Color.WHITE);
					m_name2.setTextColor(Color.GRAY);
					m_info1.setBackgroundDrawable(null);
					m_info2.setBackgroundResource(R.drawable.player_info_shadow_right);
				} else {	// player 1's turn
					m_name2.setTextColor(Color.WHITE);
					m_name1.setTextColor(Color.GRAY);
					m_info2.setBackgroundDrawable(null);
					m_info1.setBackgroundResource(R.drawable.player_info_shadow_left);
				}
			}
		}

		if (m_undoButton != null) {
			boolean displayUndo = true;
			// Undo is hidden with no moves played, after game over (mLockUndoButton), or once the
			// player has beaten the AI.
			if (viewAccessMode != 0 || eng_getCurrentMoveInHistory() <= 0 || mLockUndoButton || userWonVsAI() == true)
				displayUndo = false;

			m_undoButton.setVisibility(displayUndo ? View.VISIBLE : View.INVISIBLE);
			m_undoButton.setEnabled(displayUndo);
		}

		// draw dPad cursor (game-specific)
		if (mHasFocus && !isGameOver()) {
    		// if game over, get rid of selection - refresh clears all
    		loadBaseImage(m_selectorX + m_selectorY*7, R.drawable.highlight_dpad_light, Config.ARGB_8888);
    	}
		
		invalidate();		// will cause full repaint
	}
	
	public void repositionGameInReview(int moveIndex) {
		eng_jumpToGivenMove(moveIndex);
		refreshBoardState(false);
	}
	
	public void rewindSingleMove(boolean clearSelection) {
		if (viewAccessMode != 0 || eng_getCurrentMoveInHistory() <= 0)
			return;
		
		if (mLockUndoButton)
			return;
		
		if (clearSelection)
			mHighlightedID = -1;
		
		// keep rewinding past AI moves so that a human is to play
		do {
			eng_rewindSingleMove();
			refreshBoardState(false);
			mHighlightedID = -1;
			m_hintSquare = -1;
			mPieceSelected = false;
			m_abandonSearch = true;
			resetDpadSelection();
		} while (isAIMove() && eng_getCurrentMoveInHistory() > 0);
	}
	
	public void startClearBoardAnimation() {
		clearAllDraggingAndAnimation();
		
		// drop every piece off the board, staggered from the bottom row up
		for (int row=5; row>=0; row--) {
			for (int col=6; col>=0; col--) {
				int sq = row * 7 + col;
				int piece = eng_getPieceOnBoard(sq);
				loadExtraImage(sq, -1, Config.ARGB_8888);
				if (piece != EPieceNone) {
					setBeingAnimated_SquareID(sq);
					// Stagger offsets run from 0 (bottom row, column 0) to 26 (top row, column 6),
					// so lower pieces fall first.
					setFrameAnimOffset_SquareID(sq, (5 - row) * 4 + col);
				}
			}
		}
		
		m_animateMoveType = ANIMATION_TYPE_CLEAR_BOARD;
		float fullSpeed = FALL_ANIMATION_SPEED * (mGridHeight / AV_GRID_HEIGHT);
		// Dropping by the full grid height carries every piece off the board; gameSpecificMakeMove
		// then only refreshes.
		setupAnimation_Drop(0, 0, 0, mGridHeight, fullSpeed, FALL_ANIMATION_FRAME_TIME);
	}


	// ---- PIECE PICK INTERFACE ----
    @Override
	public boolean selectPieceFromPointer(short x, short y) {
		// no selection when game over or board locked
		if ((isGameOver() == true) || m_boardLocked)
			return false;
		
		// inactive boards take no input
		if (m_inactiveBoard) {
			return false;
		}
		
		// suppress any AI related Hint that's in progress
		if (isHintThinkingInProgress() == true) {
			// A pointer press cancels a running hint search so its result is never shown.
			abandonAISearch();
		}
		
		GridSquareBase sq = getSquareFromPointer(x, y);
		if (sq != null) {
			if (isHumanPieceMove()) {
				// scan legal moves
				m_currentLegalMoveCount = eng_generateLegalMoves();  // check what moves are available
				
				// find the column under the pointer
				int sqID;
				if (sq.id >= 90)
					sqID = sq.id - 90;
				else
					sqID = (sq.id % 7);
				
				int whichMoveID = 0;
				while (whichMoveID < m_currentLegalMoveCount) {
					m_animateMoveInfo = eng_getMoveData(whichMoveID);
					if (m_animateMoveInfo[0] == sqID) {
			            // okay, we have a legal destination move
			            mHighlightedID = (short) sqID;
			            mPieceSelected = true;
				        return true;
					}
					whichMoveID++;
				}
			}
		}
		
		mPieceSelected = false;
        mHighlightedID = -1; 	// no valid selection, if any
        return false;
	}

	public void unlockBoard() {
		m_boardLocked = false;
	}

	// ---- HINT AI INTERFACE ----
	public void resetAfterHint() {
		mHighlightedID = -1;
		mPieceSelected = false;
		refreshBoardState(false);	// clear the hint arrow
		resetDpadSelection();
	}
	
	public void resetDpadSelection() {
		if (isDemo())
			return;
		
		setFocusable(true);
		requestFocus();
	}
}
