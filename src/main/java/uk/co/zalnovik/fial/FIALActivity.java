/*
 * Hosts the game screen and joins the animated layout, the board view and the two name labels
 * through one Handler. onCreate restores the saved game unless a new one was asked for, and
 * onPause saves the game when the board allows it. Control then runs on messages: the layout's
 * entrance ending unlocks the board, each MOVE_MADE from the board may start the next computer
 * move, and the layout's exit ending closes the activity. A new match is deferred: startNewMatch
 * stores its mode in mPendingMatchMode and starts the clear-board animation, and the next
 * MOVE_MADE sets the match up.
 */
package uk.co.zalnovik.fial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView3;

/**
 * The game's screen: creates the board, the star overlay and the animated layout, and joins them
 * through one Handler.
 */
public class FIALActivity extends Activity {
	/** Widget's extra: 1 resumes the saved game, 2 starts a new one. */
	public static final String START_MODE = "mStartMode";
	/**
	 * Also the default when the intent has no START_MODE extra, so a plain launch resumes.
	 */
	public static final int START_RESUME = 1;
	public static final int START_NEW_GAME = 2;
	public static final String SAVE_FILE = "fial_game.sav";

	// menu item ids 0-3 index these: modes of setUpNewMatch
	private static final int[] MATCH_MODES = {0, 1, 2, -1};
	/**
	 * Paired with MATCH_MODES by index in onCreateOptionsMenu, so both arrays must keep the same
	 * length and order.
	 */
	private static final int[] MATCH_TITLES = {R.string.menu_new_game, R.string.menu_cpu_first,
	                                           R.string.menu_two_players, R.string.menu_demo};
	/**
	 * Equal to MATCH_MODES.length, so it sorts after the match items; onOptionsItemSelected tests
	 * id < MATCH_MODES.length first, so this id must not fall below that length.
	 */
	private static final int MENU_RESIGN = 4;
	/**
	 * -1 is already a real mode in MATCH_MODES, so "nothing pending" needs a value outside the
	 * table.
	 */
	private static final int NO_MATCH_PENDING = -2;

	private AIF_LinearLayout mLayout;
	private FIALGridView mGridView;
	private FIALAnimLayout mStars;
	private TextView mName1;
	private TextView mName2;
	private int mPendingMatchMode = NO_MATCH_PENDING;	// set up once the clear-board animation ends

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The entrance has finished; the board takes input only from here on, and the computer
			// may then make the first move.
			case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START:
				mLayout.animationEndMessageReceived();
				mGridView.unlockBoard();
				mGridView.resetDpadSelection();
				startAIMoveIfDue();
				break;
			// The exit animation has finished; closing here rather than in onBackPressed lets it
			// play out.
			case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END:
				mLayout.animationEndMessageReceived();
				finish();
				break;
			case GridBaseView3.MESSAGE_GRIDBASE_MOVE_MADE:
				// A pending mode means this message came from the clear-board animation, so the
				// match is built only once the old board has gone.
				if (mPendingMatchMode != NO_MATCH_PENDING) {
					mGridView.setUpNewMatch(mPendingMatchMode, 30, 0);
					mGridView.resetDpadSelection();
					mPendingMatchMode = NO_MATCH_PENDING;
					showPlayerNames();
					mGridView.refreshBoardState(false);
				}
				// Runs after every move, so computer moves keep following one another through
				// these messages until the game is over.
				startAIMoveIfDue();
				break;
			case GridBaseView3.MESSAGE_GRIDBASE_NO_MOVE:
				// A hint's animation makes no move, so the board is put back here; other no-move
				// results need nothing.
				if (mGridView.lastMoveWasAHint())
					mGridView.resetAfterHint();
				break;
			case FIALGridView.MESSAGE_FIAL_AI_MOVE_FOUND:
				mGridView.playAIMove();
				break;
			case FIALGridView.MESSAGE_FIAL_GAME_OVER:
				showGameOver();
				break;
			case FIALGridView.MESSAGE_FIAL_PIECE_SFX:
				mGridView.playSoundEffect(SoundEffectConstants.CLICK);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fial);

		mLayout = (AIF_LinearLayout) findViewById(R.id.Main_Layout);
		mLayout.setActivityHandler(mHandler);
		mGridView = (FIALGridView) findViewById(R.id.Main_Grid);
		mStars = (FIALAnimLayout) findViewById(R.id.Main_Stars);
		mName1 = (TextView) findViewById(R.id.Main_Name1);
		mName2 = (TextView) findViewById(R.id.Main_Name2);

		mGridView.initView(mHandler, (Button) findViewById(R.id.Main_Undo), (ImageView) findViewById(R.id.Main_Thinking),
				(FrameLayout) findViewById(R.id.Main_Info1), (FrameLayout) findViewById(R.id.Main_Info2), mName1, mName2,
				true, false, false, false, 0, 0);

		// For example, a launch with START_NEW_GAME skips the file and keeps the game that
		// initView set up.
		if (getIntent().getIntExtra(START_MODE, START_RESUME) == START_RESUME) {
			// try-with-resources closes the stream, and a missing file raises
			// FileNotFoundException, which is an IOException.
			try (FileInputStream in = openFileInput(SAVE_FILE)) {
				mGridView.RestoreSavedGame(in);		// a refused file leaves the new game
			} catch (IOException e) {
				// no saved game yet
			}
		}
		// Set after the restore because a restored game may change which sides are human.
		showPlayerNames();

		findViewById(R.id.Main_Undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// not while a move is under way, which would then land on the rewound board
				if (!mGridView.isAIMove() && !mGridView.isAnimationLockingInput())
					mGridView.rewindSingleMove(true);
			}
		});
		findViewById(R.id.Main_Hint).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A hint is allowed only when a human is to move and nothing else is running.
				if (mGridView.isHumanPieceMove() && !mGridView.isBoardLocked() && !mGridView.isAIThinking()
						&& !mGridView.isAnimationLockingInput())
					mGridView.findAIMove(true);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reached when the activity is already open; a resume needs nothing because the board is
		// still live, while a new game starts the same match as the first menu item.
		if (intent.getIntExtra(START_MODE, START_RESUME) == START_NEW_GAME)
			startNewMatch(MATCH_MODES[0]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (int i=0; i<MATCH_MODES.length; i++)
			menu.add(Menu.NONE, i, i, MATCH_TITLES[i]);
		menu.add(Menu.NONE, MENU_RESIGN, MENU_RESIGN, R.string.menu_resign);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ids 0 to 3 index MATCH_MODES; for example, id 3 gives mode -1.
		if (id < MATCH_MODES.length)
			startNewMatch(MATCH_MODES[id]);
		else if (id == MENU_RESIGN)
			resign();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When saving is refused, the last file is left as it was and is restored next time.
		if (mGridView.IsGameSavableNow()) {
			try (FileOutputStream out = openFileOutput(SAVE_FILE, MODE_PRIVATE)) {
				mGridView.SaveCurrentGame(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		mLayout.dismissLayout();		// the END message finishes
	}

	@Override
	protected void onDestroy() {
		mGridView.cleanUpGridBaseView();
		mStars.clearStarAnimation();
		super.onDestroy();
	}

	private void startAIMoveIfDue() {
		if (!mGridView.isGameOver())
			mGridView.findAIMove(false);		// does nothing when a human is to move
	}

	private void startNewMatch(int mode) {
		mGridView.abandonAISearch();
		mStars.clearStarAnimation();
		mPendingMatchMode = mode;
		mGridView.startClearBoardAnimation();
	}

	// the side to move resigns, through the same path as any move that ends the game
	private void resign() {
		if (mGridView.isGameOver() || mGridView.isAIMove())
			return;
		mGridView.m_animateMoveType = 0;		// a standard move
		mGridView.m_animateMoveJumpStage = 2;	// its animation is complete
		mGridView.m_animateMoveInfo = new int[] {FIALGridView.KResign, 0, mGridView.eng_getCurrentPlayer()};
		// The board is redrawn only when the resign move was accepted.
		if (mGridView.gameSpecificMakeMove(false))
			mGridView.refreshBoardState(false);
	}

	private void showPlayerNames() {
		mName1.setText(playerName(0, R.string.player_1));
		mName2.setText(playerName(1, R.string.player_2));
	}

	/**
	 * For example, side 0 as a human in a single-player game gives R.string.you; with two humans
	 * it gives twoPlayerName; a computer side gives R.string.cpu.
	 */
	private int playerName(int side, int twoPlayerName) {
		if (!mGridView.isHumanPlayer(side))
			return R.string.cpu;
		return mGridView.isSinglePlayerGame() ? R.string.you : twoPlayerName;
	}

	private void showGameOver() {
		int state = mGridView.getGameOverState();
		// Stars are drawn only for a win by either side, over the winning squares.
		if (state == FIALGridView.EGameHomeWin || state == FIALGridView.EGameOppWin)
			mStars.startStarAnimation(mGridView.winningPositionsX, mGridView.winningPositionsY);

		int winner = mGridView.getWinner();
		String result;
		// Otherwise winner 2 is a draw and 0 or 1 names the winning side.
		if (mGridView.userWonVsAI())
			result = getString(R.string.result_won);
		else if (mGridView.userLostVsAI())
			result = getString(R.string.result_lost);
		else if (winner == 2)
			result = getString(R.string.result_draw);
		else
			result = getString(R.string.result_side_won, getString(winner == 0 ? R.string.player_1 : R.string.player_2));
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}
}
