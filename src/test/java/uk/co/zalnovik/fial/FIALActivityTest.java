/*
 * Drives FIALActivity under Robolectric through the inputs a user would give (intents, touches,
 * keys, buttons and menu items) and checks the board view's engine state and the activity's
 * widgets. Each test calls start first, because every other helper reads mController, mActivity or
 * mGrid. runUntil alternates main-looper idling with real sleeps so the background search thread
 * can post its move; settle drains animations. close waits for any search to stop before
 * destroying, and tests that start twice close in between. writeSave produces the save file that a
 * widget resume (mode 1) and restore both read.
 */
package uk.co.zalnovik.fial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.co.zalnovik.fireballUI.GridSquareBase;

@RunWith(RobolectricTestRunner.class)
public class FIALActivityTest {
	private ActivityController<FIALActivity> mController;
	private FIALActivity mActivity;
	private FIALGridView mGrid;

	// starts the game as the launcher does (mode null) or as the widget does
	private void start(Integer mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FIALActivity.class);
		if (mode != null)
			intent.putExtra("mStartMode", mode);
		// setup takes the activity through create, start, resume and visible, so the layout is
		// measured before the board squares are read.
		mController = Robolectric.buildActivity(FIALActivity.class, intent).setup();
		mActivity = mController.get();
		mGrid = mActivity.findViewById(R.id.Main_Grid);
		runUntil(() -> !mGrid.isBoardLocked());		// the entrance is over
	}

	// the engine is one per process: a search left running must not reach the next test
	@After
	public void finishActivity() {
		if (mController != null)
			close();
	}

	private void close() {
		// destroying while the per-process engine is still searching could let that search post
		// into the next test's activity.
		runUntil(() -> !mGrid.isAIThinking());
		mController.pause().stop().destroy();
		// cleared so the @After method does not close a second time.
		mController = null;
	}

	// runs the main looper, giving the search thread real time, until done holds
	private void runUntil(BooleanSupplier done) {
		// a real-time deadline of 30 s, so a condition that never holds fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// 20 ms of virtual time runs due messages and animation frames, and the 2 ms real
			// sleep lets the search thread make progress between rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(2);
		}
	}

	// lets every pending animation and message run out
	private void settle() {
		// five rounds of 50 ms real sleep and 3 s of virtual time, 15 s of animation time in all.
		for (int i = 0; i < 5; i++) {
			sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// rethrown as an assertion failure so an interrupt fails the test rather than being
			// ignored.
			throw new AssertionError(e);
		}
	}

	private int moves() {
		return mGrid.eng_getCurrentMoveInHistory();
	}

	private int pieceAt(int column, int row) {
		// the board is 7 columns wide and row 5 is the bottom, so column 3 of the bottom row is
		// index 5 * 7 + 3 = 38.
		return mGrid.eng_getPieceOnBoard(row * 7 + column);
	}

	// a touch at the centre of a column's top board square, dispatched to the activity's window
	private void touch(int action, int column) {
		// squares 0 to 6 are the board's top row, one per column, so any row of a column would
		// address it.
		GridSquareBase sq = mGrid.getSquare(column);
		int[] at = new int[2];
		mGrid.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// adding the grid's window offset turns the square's view-relative centre into window
		// coordinates, which is what the activity's dispatch expects.
		mActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + sq.posX + sq.sizeX / 2, at[1] + sq.posY + sq.sizeY / 2, 0));
	}

	private void tap(int column) {
		touch(MotionEvent.ACTION_DOWN, column);
		touch(MotionEvent.ACTION_UP, column);
	}

	// a key through the activity's window, as a device delivers it
	private void key(int keyCode) {
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	// the save file's layout: version, both player types, strength, style, move count, 256 history bytes
	private void writeSave(int version, int player0, int player1, int... columns) throws Exception {
		// the activity's own save file in the app's files directory, so a following start(1) or
		// restore reads exactly these bytes.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(FIALActivity.SAVE_FILE)))) {
			out.writeByte(version);
			out.writeInt(player0);
			out.writeInt(player1);
			out.writeInt(30);
			out.writeInt(0);
			out.writeInt(columns.length);
			byte[] history = new byte[256];
			for (int i = 0; i < columns.length; i++)
				history[i * 2] = (byte) columns[i];
			out.write(history);
		}
	}

	private boolean undoShown() {
		return mActivity.findViewById(R.id.Main_Undo).getVisibility() == View.VISIBLE;
	}

	private String name(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	// ---- playing through the activity ----

	@Test
	public void launchStartsAMatchAndATapPlaysThenTheCpuReplies() {
		start(null);
		// start has already waited out the entrance, so the layout must be in its active state.
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, ((AIF_LinearLayout) mActivity.findViewById(R.id.Main_Layout)).getLayoutState());
		assertTrue(mGrid.isSinglePlayerGame() && mGrid.isHumanPieceMove());
		assertEquals("You", name(R.id.Main_Name1));
		assertEquals("CPU", name(R.id.Main_Name2));
		assertFalse(undoShown());

		// a drag shows the piece over the column under the finger; the release drops it there
		touch(MotionEvent.ACTION_DOWN, 1);
		touch(MotionEvent.ACTION_MOVE, 3);
		assertNotNull(mGrid.getSquare(93).mFloaterBitmap);
		touch(MotionEvent.ACTION_UP, 3);
		// two moves are the human's and the CPU's reply.
		runUntil(() -> moves() == 2);
		assertEquals(FIALGridView.EBlackPawn, pieceAt(3, 5));
		settle();
		assertTrue(mGrid.isHumanPieceMove());
		assertTrue(undoShown());
	}

	@Test
	public void dpadMovesOverTheColumnsAndPlaysFromLaunchAndAfterADemo() {
		start(null);
		// square 94 is the floater over column 4.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);		// from the centre column to column 4
		assertNotNull(mGrid.getSquare(94).mFloaterBitmap);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// at least one, because the CPU may already have replied.
		runUntil(() -> moves() >= 1);
		assertEquals(FIALGridView.EBlackPawn, pieceAt(4, 5));

		// item 3 starts a demo and item 0 a new game, as in the other tests.
		shadowOf(mActivity).clickMenuItem(3);
		runUntil(() -> mGrid.isGameOver());
		settle();
		shadowOf(mActivity).clickMenuItem(0);
		settle();
		key(KeyEvent.KEYCODE_DPAD_LEFT);		// the cursor stayed on column 4
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		runUntil(() -> moves() >= 1);
		assertEquals(FIALGridView.EBlackPawn, pieceAt(3, 5));
	}

	@Test
	public void hintPulsesTheArrowOfOneColumnAndMakesNoMove() {
		start(null);
		mActivity.findViewById(R.id.Main_Hint).performClick();
		// stays -1 until the hint search posts a column from 0 to 6.
		runUntil(() -> mGrid.m_hintSquare != -1);
		int hint = mGrid.m_hintSquare;
		settle();
		assertEquals(0, moves());
		assertTrue(mGrid.isHumanPieceMove() && !mGrid.isAIThinking());
		// only the hinted column's arrow square (90 + column) carries a base bitmap.
		for (int col = 0; col < 7; col++)
			assertEquals(col == hint, mGrid.getSquare(90 + col).mBaseBitmap != null);
	}

	@Test
	public void undoRewindsPastTheCpuToTheHumansTurn() {
		start(null);
		tap(2);
		// waiting for the falling animation catches the CPU's move while it is still under way.
		runUntil(() -> moves() == 1 && mGrid.isAnimationLockingInput());		// the CPU's piece is falling
		mActivity.findViewById(R.id.Main_Undo).performClick();
		assertEquals(1, moves());		// not while a move is under way
		runUntil(() -> moves() == 2);
		settle();
		mActivity.findViewById(R.id.Main_Undo).performClick();
		// one undo removes both the CPU's move and the human's, back to an empty board.
		assertEquals(0, moves());
		assertTrue(mGrid.isHumanPieceMove());
		assertFalse(undoShown());
	}

	@Test
	public void newMatchesCpuFirstTwoPlayersAndDemo() {
		start(null);
		tap(0);
		runUntil(() -> moves() == 2);
		settle();

		// the CPU opens the new game, so once its single move lands the human is to play.
		shadowOf(mActivity).clickMenuItem(1);		// CPU first, after the board is cleared
		runUntil(() -> moves() == 1);
		assertEquals("CPU", name(R.id.Main_Name1));
		assertTrue(mGrid.isHumanPieceMove());

		shadowOf(mActivity).clickMenuItem(2);		// two players: nobody replies
		settle();
		assertEquals(0, moves());
		tap(0);
		settle();
		// with two humans the second tap lands on the first piece in column 0, at row 4, as the
		// second side's piece.
		tap(0);
		settle();
		assertEquals(2, moves());
		assertEquals(FIALGridView.EWhitePawn, pieceAt(0, 4));
		assertEquals("Player 2", name(R.id.Main_Name2));

		shadowOf(mActivity).clickMenuItem(3);		// demo: the CPU plays both sides
		runUntil(() -> moves() >= 3);
		assertTrue(mGrid.isDemo());
	}

	@Test
	public void resignLosesTheGameAndLocksUndoUntilTheNextGame() {
		start(null);
		tap(3);
		runUntil(() -> moves() == 2);
		settle();
		// item 4 resigns.
		shadowOf(mActivity).clickMenuItem(4);
		assertEquals(FIALGridView.EGameOppWinOnResign, mGrid.getGameOverState());
		assertTrue(mGrid.userLostVsAI());
		settle();
		assertEquals("You lost", ShadowToast.getTextOfLatestToast());
		assertFalse(undoShown());

		shadowOf(mActivity).clickMenuItem(0);		// the next game can be undone again
		settle();
		tap(3);
		runUntil(() -> moves() == 2);
		settle();
		assertTrue(undoShown());
	}

	@Test
	public void aSavedGameResumesFromTheWidgetAndANewGameStartsEmpty() throws Exception {
		start(null);
		tap(5);
		runUntil(() -> moves() == 2);
		settle();
		// element 0 of a history entry is the column played.
		int[] played = {mGrid.eng_getMoveFromHistory(0)[0], mGrid.eng_getMoveFromHistory(1)[0]};
		// the later start(1) is expected to find these two moves again, so destroying the activity
		// must leave them in the save file.
		close();

		start(1);
		assertEquals(2, moves());
		assertArrayEquals(played, new int[] {mGrid.eng_getMoveFromHistory(0)[0], mGrid.eng_getMoveFromHistory(1)[0]});
		// mode 2 through a new intent must clear the running game.
		mController.newIntent(new Intent().putExtra("mStartMode", 2));		// New game while it runs
		runUntil(() -> moves() == 0);
		close();

		start(2);
		assertEquals(0, moves());
		close();

		// restore shows that version 2 is accepted; a save marked 3 must leave the board empty.
		writeSave(3, 0, 1, 3, 3);		// a newer version is refused
		start(1);
		assertEquals(0, moves());
	}

	@Test
	public void aWinBurstsStarsFromTheLine() throws Exception {
		// the human (player type 0) as side 0 has three in column 0, rows 5 to 3, with the CPU on
		// column 1, so tapping column 0 makes four.
		writeSave(2, 0, 1, 0, 1, 0, 1, 0, 1);
		start(1);
		tap(0);
		FIALAnimLayout stars = mActivity.findViewById(R.id.Main_Stars);
		// the win animation adds 80 star views.
		runUntil(() -> stars.getChildCount() == 80);
		assertTrue(mGrid.userWonVsAI());
		assertEquals("You won!", ShadowToast.getTextOfLatestToast());
		assertFalse(undoShown());
		// the stars start at the line's cells, all in column 0
		assertEquals(mGrid.winningPositionsX[0], mGrid.winningPositionsX[3]);
		// square 0 is column 0's top square, so its centre x is the centre x of every cell in that
		// column.
		assertEquals(mGrid.getSquare(0).posX + mGrid.getSquare(0).sizeX / 2, mGrid.winningPositionsX[0]);
	}

	@Test
	public void backFinishesAfterTheExitAnimationAndDestroyStopsTheSearch() {
		start(null);
		mActivity.onBackPressed();
		// back starts the exit animation; the activity only finishes when it ends.
		assertEquals(AIF_LinearLayout.STATE_ENDING, ((AIF_LinearLayout) mActivity.findViewById(R.id.Main_Layout)).getLayoutState());
		assertFalse(mActivity.isFinishing());
		runUntil(() -> mActivity.isFinishing());

		// this start replaces the finishing activity's controller.
		start(null);
		shadowOf(mActivity).clickMenuItem(1);
		runUntil(() -> mGrid.m_animateMoveType == 0);		// the CPU's search has begun
		// destroyed directly rather than through close, so the search is still running at that
		// moment.
		mController.pause().stop().destroy();
		mController = null;
		assertFalse(mGrid.isAIThinking());
		assertNull(mGrid.mActivityHandler);
		settle();		// the stopped search posts nothing
		// no move was ever applied, so the search posted nothing that played.
		assertEquals(0, moves());
	}
	// ---- the engine's rules, through the board view ----

	private void restore(int player0, int player1, int... columns) throws Exception {
		// version 2 with both sides human by default, loaded into the running grid instead of
		// through a new start.
		writeSave(2, player0, player1, columns);
		try (FileInputStream in = mActivity.openFileInput(FIALActivity.SAVE_FILE)) {
			assertTrue(mGrid.RestoreSavedGame(in));
		}
		mGrid.refreshBoardState(false);
	}

	// the cells recorded from the line's ends, walked either way
	private void assertLine(int... squares) {
		int n = squares.length;
		GridSquareBase first = mGrid.getSquare(squares[0]);
		// if the first recorded point is not the first square's centre, the line must have been
		// recorded from the other end.
		boolean reversed = mGrid.winningPositionsX[0] != first.posX + first.sizeX / 2 || mGrid.winningPositionsY[0] != first.posY + first.sizeY / 2;
		for (int i = 0; i < n; i++) {
			GridSquareBase sq = mGrid.getSquare(squares[reversed ? n - 1 - i : i]);
			// compares exactly as many recorded points as squares given, so a five-cell line must
			// record all five.
			assertEquals(sq.posX + sq.sizeX / 2, mGrid.winningPositionsX[i]);
			assertEquals(sq.posY + sq.sizeY / 2, mGrid.winningPositionsY[i]);
		}
	}

	@Test
	public void linesOfFourOrMoreWinWithTheirEndsAndAFullBoardDraws() throws Exception {
		start(null);
		// side 0 fills column 0 from row 5 up to row 2, squares 35, 28, 21, 14, and a finished
		// game leaves no legal moves.
		restore(0, 0, 0, 1, 0, 1, 0, 1, 0);		// side 0 down column 0
		assertEquals(FIALGridView.EGameHomeWin, mGrid.getGameOverState());
		assertEquals(0, mGrid.m_currentLegalMoveCount);
		assertLine(14, 21, 28, 35);

		// side 0 plays 0, 1, 3, 4, then 2 along the bottom, 35 to 39; side 1's row-4 pieces at 28,
		// 29, 31 and 32 have a gap at 30.
		restore(0, 0, 0, 0, 1, 1, 3, 3, 4, 4, 2);		// five along the bottom
		assertEquals(FIALGridView.EGameHomeWin, mGrid.getGameOverState());
		assertLine(35, 36, 37, 38, 39);

		// side 1 ends at 35, 29, 23, 17 (column 0 row 5 up to column 3 row 2), while side 0's
		// bottom row 36, 37, 38, 41 is broken at 39.
		restore(0, 0, 6, 0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3);		// side 1 on the rising diagonal
		assertEquals(FIALGridView.EGameOppWin, mGrid.getGameOverState());
		assertEquals(1, mGrid.getWinner());
		assertLine(35, 29, 23, 17);

		restore(0, 0, 0, 1, 5, 5, 0, 2, 3, 2, 0, 3, 4, 5, 3, 6, 4, 3, 5, 6, 2, 2, 2, 2, 3, 0, 4, 1, 6, 1, 0, 4, 5, 0, 1, 1, 1, 4, 4, 3, 5, 6, 6, 6);
		assertEquals(42, moves());
		assertEquals(FIALGridView.EGameDraw, mGrid.getGameOverState());
		// a draw reports winner 2.
		assertEquals(2, mGrid.getWinner());
		assertEquals(0, mGrid.m_currentLegalMoveCount);
	}

	@Test
	public void resignationWinsForTheOtherSide() throws Exception {
		start(null);
		// side 1 resigns after side 0's move, so side 0 (home) wins; resigning on the first move
		// hands the win to side 1.
		restore(0, 0, 3, FIALGridView.KResign);
		assertEquals(FIALGridView.EGameHomeWinOnResign, mGrid.getGameOverState());
		restore(0, 0, FIALGridView.KResign);
		assertEquals(FIALGridView.EGameOppWinOnResign, mGrid.getGameOverState());
		assertEquals(1, mGrid.getWinner());
	}

	@Test
	public void reviewAndUndoShowEarlierPositionsAndANewMoveDropsTheRest() throws Exception {
		start(null);
		restore(0, 0, 3, 3, 4, 4, 5);
		// shows the position after two moves while the history still holds all five.
		mGrid.repositionGameInReview(2);
		assertEquals(2, moves());
		assertEquals(5, mGrid.eng_getTotalMovesInHistory());
		assertEquals(FIALGridView.EPieceNone, pieceAt(4, 5));
		assertEquals(FIALGridView.EWhitePawn, pieceAt(3, 4));
		mGrid.rewindSingleMove(true);
		assertEquals(1, moves());
		assertEquals(FIALGridView.EPieceNone, pieceAt(3, 4));
		// after one rewind it is side 1's turn; the new move truncates the history to two.
		tap(0);
		runUntil(() -> moves() == 2);
		assertEquals(2, mGrid.eng_getTotalMovesInHistory());
		assertEquals(FIALGridView.EWhitePawn, pieceAt(0, 5));
	}

	@Test
	public void aFullColumnAndAFinishedGameTakeNoMove() throws Exception {
		start(null);
		// seven moves all into column 0; a column holds six, so only six are applied.
		restore(0, 0, 0, 0, 0, 0, 0, 0, 0);		// a seventh piece in column 0 is refused
		assertEquals(6, moves());
		tap(0);
		settle();
		assertEquals(6, moves());
		tap(1);
		runUntil(() -> moves() == 7);

		restore(0, 0, 0, 1, 0, 1, 0, 1, 0);
		tap(2);
		settle();
		assertEquals(7, moves());
	}

	@Test
	public void theCpuTakesAWinInOneAndBlocksOne() throws Exception {
		// player type 1 makes the CPU side 0, with columns 0 to 2 on the bottom and its turn to
		// play, so it must complete the row in column 3.
		writeSave(2, 1, 0, 0, 6, 1, 6, 2, 5);		// the CPU, side 0, has three along the bottom
		start(1);
		runUntil(() -> mGrid.isGameOver());
		assertEquals(FIALGridView.EBlackPawn, pieceAt(3, 5));
		assertTrue(mGrid.userLostVsAI());
		close();

		// five moves leave the CPU, side 1, to play, and it must block column 3 on the bottom row.
		writeSave(2, 0, 1, 0, 6, 1, 6, 2);		// the human, side 0, threatens column 3
		start(1);
		runUntil(() -> moves() == 6);
		assertEquals(FIALGridView.EWhitePawn, pieceAt(3, 5));
	}
}
