// fial-engine.cpp - native game engine behind FIALGridView's eng_* methods: one four-in-a-line
// game (7 columns by 6 rows, square = row*7 + column, row 0 at the top) with its move history
// and result, plus an alpha-beta search run in slices from the Java AI thread.
#include <jni.h>
#include <cstdint>

enum { EBlackPawn = 0, EWhitePawn = 1, EPieceNone = 2, EPieceOffBoard = 3 };
enum { EGameContinues = 0, EGameHomeWin = 2, EGameOppWin = 3, EGameDraw = 5,
	EGameHomeWinOnResign = 6, EGameOppWinOnResign = 7 };

const int KCols = 7, KRows = 6, KSquares = 42, KResign = 7;
const int KWin = 100000, KInfinity = 1 << 20;
const long KNodeLimit = 300000;		// a search past this many nodes drops its last iteration and ends

struct Move { int col, row, piece; };
static const Move KNoMove = { -1, -1, EPieceNone };

// ---- GAME STATE ----
static int gBoard[KSquares];
static Move gHistory[KSquares];		// a resign or the 42nd piece ends the game, so 42 is enough
static int gTotalMoves, gCurrentMove;		// moves recorded, moves leading to the board shown
static Move gLegal[KCols + 1];
static int gLegalCount;
static Move gAIMove;
static uint32_t gRandom;

static uint32_t nextRandom() {
	gRandom = gRandom * 1664525u + 1013904223u;
	return gRandom >> 8;
}

static int landingRow(int col) {
	int row = KRows - 1;
	while (row >= 0 && gBoard[row * KCols + col] != EPieceNone)
		row--;
	return row;		// -1 for a full column
}

// length of the run of like pieces through sq along (dr, dc); ends gets both extremes
static int runThrough(int sq, int dr, int dc, int ends[2]) {
	int len = 1;
	for (int dir = 0; dir < 2; dir++, dr = -dr, dc = -dc) {
		int r = sq / KCols, c = sq % KCols;
		while (r + dr >= 0 && r + dr < KRows && c + dc >= 0 && c + dc < KCols
				&& gBoard[(r + dr) * KCols + c + dc] == gBoard[sq]) {
			r += dr;
			c += dc;
			len++;
		}
		ends[dir] = r * KCols + c;
	}
	return len;
}

// piece owning a line of four or more (the one through the last move tried first), else EPieceNone
static int findLine(int ends[2]) {
	static const int dirs[4][2] = { {0, 1}, {1, 0}, {1, 1}, {1, -1} };
	const Move *last = gCurrentMove > 0 ? &gHistory[gCurrentMove - 1] : nullptr;
	for (int i = -1; i < KSquares; i++) {
		int sq = i >= 0 ? i : (last && last->col != KResign ? last->row * KCols + last->col : -1);
		if (sq < 0 || gBoard[sq] == EPieceNone)
			continue;
		for (const auto &d : dirs)
			if (runThrough(sq, d[0], d[1], ends) >= 4)
				return gBoard[sq];
	}
	ends[0] = ends[1] = -1;
	return EPieceNone;
}

static int gameState() {
	int ends[2];
	if (gCurrentMove > 0 && gHistory[gCurrentMove - 1].col == KResign)
		return gHistory[gCurrentMove - 1].piece == EBlackPawn ? EGameOppWinOnResign : EGameHomeWinOnResign;
	int winner = findLine(ends);
	if (winner != EPieceNone)
		return winner == EBlackPawn ? EGameHomeWin : EGameOppWin;
	return gCurrentMove == KSquares ? EGameDraw : EGameContinues;
}

static bool isLegal(int col) {
	return col >= 0 && col <= KResign && gameState() == EGameContinues
		&& (col == KResign || gBoard[col] == EPieceNone);
}

// plays a legal column (or KResign) for the side to move, dropping any recorded moves beyond it
static bool playMove(int col) {
	if (!isLegal(col))
		return false;
	int piece = gCurrentMove & 1;
	int row = col == KResign ? 0 : landingRow(col);
	if (col != KResign)
		gBoard[row * KCols + col] = piece;
	gHistory[gCurrentMove++] = { col, row, piece };
	gTotalMoves = gCurrentMove;
	return true;
}

// rebuilds the board from the first n recorded moves
static void showMove(int n) {
	for (int &sq : gBoard)
		sq = EPieceNone;
	for (gCurrentMove = 0; gCurrentMove < n; gCurrentMove++) {
		const Move &m = gHistory[gCurrentMove];
		if (m.col != KResign)
			gBoard[m.row * KCols + m.col] = m.piece;
	}
}

// ---- SEARCH ----
// The search keeps its own copy of the position as bitboards, bit col*7 + height (height 0 at
// the bottom, bit 6 of each column always clear), so the UI thread can use the game meanwhile.
static uint64_t sBits[2];
static int sSide, sPieces, sDepth, sMaxDepth, sBestCol;
static long sNodes;
static bool sDone;
static uint32_t sRandom;
static const int KOrder[KCols] = { 3, 2, 4, 1, 5, 0, 6 };		// centre first
static const uint64_t KBottom = 0x40810204081ULL, KAllSquares = KBottom * 0x3F;
static const uint64_t KCentre = 0x3FULL << (3 * 7);

static uint64_t column(int col) {
	return 0x3FULL << (col * 7);
}

// empty squares that would complete a line of four for the pieces in b (the clear bit 6 of
// each column stops lines wrapping from one column into the next)
static uint64_t threats(uint64_t b) {
	static const int KShifts[3] = { 7, 6, 8 };		// across and the two diagonals
	uint64_t found = (b << 1) & (b << 2) & (b << 3);
	for (int s : KShifts) {
		uint64_t pair = (b << s) & (b << 2 * s);
		found |= pair & ((b << 3 * s) | (b >> s));
		pair = (b >> s) & (b >> 2 * s);
		found |= pair & ((b >> 3 * s) | (b << s));
	}
	return found & KAllSquares & ~(sBits[0] | sBits[1]);
}

// runs of four squares along shift s holding pieces of b and no others, each counted at its
// lowest square: singles count 1, open twos 4 and open threes 16
static int runScore(uint64_t b, uint64_t other, int s) {
	uint64_t open = KAllSquares & (KAllSquares >> s) & (KAllSquares >> 2 * s) & (KAllSquares >> 3 * s)
		& ~(other | other >> s | other >> 2 * s | other >> 3 * s);
	uint64_t p0 = b & open, p1 = (b >> s) & open, p2 = (b >> 2 * s) & open, p3 = (b >> 3 * s) & open;
	uint64_t ones = p0 ^ p1 ^ p2 ^ p3, twos = (p0 & p1) ^ (p2 & p3) ^ ((p0 ^ p1) & (p2 ^ p3));
	return __builtin_popcountll(ones & ~twos) + 4 * __builtin_popcountll(twos & ~ones)
		+ 16 * __builtin_popcountll(ones & twos);
}

// side to move's view: centre pieces plus the runs still open to one side only
static int evaluate(uint64_t mine, uint64_t theirs) {
	static const int KShifts[4] = { 1, 7, 6, 8 };		// up, across and the two diagonals
	int score = 3 * (__builtin_popcountll(mine & KCentre) - __builtin_popcountll(theirs & KCentre));
	for (int s : KShifts)
		score += runScore(mine, theirs, s) - runScore(theirs, mine, s);
	return score;
}

static int negamax(int depth, int alpha, int beta, int ply);

// score of a move for the side making it, searched depth - 1 further
static int tryMove(uint64_t move, int depth, int alpha, int beta, int ply) {
	sBits[sSide] |= move;
	sSide ^= 1;
	sPieces++;
	int score = -negamax(depth - 1, -beta, -alpha, ply + 1);
	sPieces--;
	sSide ^= 1;
	sBits[sSide] &= ~move;
	return score;
}

// the move that reached this position did not win; ply counts moves made from the root
static int negamax(int depth, int alpha, int beta, int ply) {
	uint64_t mine = sBits[sSide], theirs = sBits[sSide ^ 1];
	uint64_t playable = ((sBits[0] | sBits[1]) + KBottom) & KAllSquares;
	if (threats(mine) & playable)
		return KWin - ply;
	uint64_t lost = threats(theirs), moves = lost & playable;
	if (moves & (moves - 1))
		return ply + 1 - KWin;		// two of their wins open at once
	if (!moves)
		moves = playable;
	moves &= ~(lost >> 1);		// playing beneath their win hands it over
	if (!moves)
		return sPieces == KSquares ? 0 : ply + 1 - KWin;
	if (depth <= 0 || ++sNodes > KNodeLimit)
		return evaluate(mine, theirs);
	for (int c : KOrder) {
		if (!(moves & column(c)))
			continue;
		int score = tryMove(moves & column(c), depth, alpha, beta, ply);
		if (score > alpha) {
			alpha = score;
			if (alpha >= beta)
				break;
		}
	}
	return alpha;
}

// ---- JNI ----
#define ENGINE(type, name) extern "C" JNIEXPORT type JNICALL Java_uk_co_zalnovik_fial_FIALGridView_eng_1##name

static jintArray intArray(JNIEnv *env, const jint *values, int n) {
	jintArray array = env->NewIntArray(n);
	if (array)
		env->SetIntArrayRegion(array, 0, n, values);
	return array;
}

static jintArray moveArray(JNIEnv *env, const Move &m) {
	jint values[3] = { m.col, m.row, m.piece };
	return intArray(env, values, 3);
}

// only element 0, the column, of a move handed in is used
static int moveColumn(JNIEnv *env, jintArray move) {
	jint col = -1;
	if (move && env->GetArrayLength(move) > 0)
		env->GetIntArrayRegion(move, 0, 1, &col);
	return col;
}

ENGINE(jint, getGameStage)(JNIEnv *, jobject) {
	return gameState() != EGameContinues ? 2 : (gCurrentMove == 0 ? 0 : 1);
}

ENGINE(jboolean, initNewGame)(JNIEnv *, jobject, jint seed) {
	gRandom = (uint32_t) seed;
	gTotalMoves = gLegalCount = 0;
	showMove(0);
	return JNI_TRUE;
}

ENGINE(jint, getCurrentMoveInHistory)(JNIEnv *, jobject) {
	return gCurrentMove;
}

ENGINE(jint, getTotalMovesInHistory)(JNIEnv *, jobject) {
	return gTotalMoves;
}

ENGINE(jintArray, getMoveFromHistory)(JNIEnv *env, jobject, jint moveIndex) {
	return moveArray(env, moveIndex >= 0 && moveIndex < gTotalMoves ? gHistory[moveIndex] : KNoMove);
}

ENGINE(jint, getCurrentPlayer)(JNIEnv *, jobject) {
	return gCurrentMove & 1;
}

// each open column in order, then resign; none once the game is over
ENGINE(jint, generateLegalMoves)(JNIEnv *, jobject) {
	gLegalCount = 0;
	if (gameState() == EGameContinues) {
		int piece = gCurrentMove & 1;
		for (int c = 0; c < KCols; c++)
			if (gBoard[c] == EPieceNone)
				gLegal[gLegalCount++] = { c, landingRow(c), piece };
		gLegal[gLegalCount++] = { KResign, 0, piece };
	}
	return gLegalCount;
}

ENGINE(jboolean, isMoveLegal)(JNIEnv *env, jobject, jintArray moveData) {
	return isLegal(moveColumn(env, moveData)) ? JNI_TRUE : JNI_FALSE;
}

ENGINE(jboolean, playUserMove)(JNIEnv *env, jobject, jintArray moveData) {
	return playMove(moveColumn(env, moveData)) ? JNI_TRUE : JNI_FALSE;
}

ENGINE(void, playAIMove)(JNIEnv *, jobject) {
	playMove(gAIMove.col);
}

ENGINE(void, jumpToGivenMove)(JNIEnv *, jobject, jint moveIndex) {
	showMove(moveIndex < 0 ? 0 : (moveIndex > gTotalMoves ? gTotalMoves : moveIndex));
}

ENGINE(void, rewindSingleMove)(JNIEnv *, jobject) {
	if (gCurrentMove > 0)
		showMove(gCurrentMove - 1);
}

ENGINE(jint, getPieceOnBoard)(JNIEnv *, jobject, jint index) {
	return index >= 0 && index < KSquares ? gBoard[index] : EPieceOffBoard;
}

// the style is accepted but does not change the search
ENGINE(jboolean, generateAIMove_1Start)(JNIEnv *, jobject, jint strength, jint) {
	sBits[0] = sBits[1] = 0;
	for (int sq = 0; sq < KSquares; sq++)
		if (gBoard[sq] != EPieceNone)
			sBits[gBoard[sq]] |= 1ULL << (sq % KCols * 7 + KRows - 1 - sq / KCols);
	sSide = gCurrentMove & 1;
	sPieces = __builtin_popcountll(sBits[0] | sBits[1]);
	sDone = gameState() != EGameContinues;		// nothing to choose: the last move found stays
	sMaxDepth = strength / 3 < 2 ? 2 : strength / 3;
	sDepth = 0;
	sNodes = 0;
	sBestCol = KOrder[0];
	sRandom = nextRandom();
	return JNI_TRUE;
}

// one iteration of iterative deepening; equally scored root moves are picked between at random
ENGINE(jboolean, generateAIMove_1Continue)(JNIEnv *, jobject) {
	if (sDone)
		return JNI_TRUE;
	sDepth++;
	int best = -KInfinity, ties[KCols], tieCount = 0;
	uint64_t playable = ((sBits[0] | sBits[1]) + KBottom) & KAllSquares, wins = threats(sBits[sSide]);
	for (int i = -1; i < KCols; i++) {
		int c = i < 0 ? sBestCol : KOrder[i];
		uint64_t move = playable & column(c);
		if (!move || (i >= 0 && c == sBestCol))
			continue;
		// the window just below the best so far keeps the scores of equal moves exact
		int score = (wins & move) ? KWin : tryMove(move, sDepth, best - 1, KInfinity, 0);
		if (score > best)
			tieCount = 0;
		if (score >= best) {
			best = score;
			ties[tieCount++] = c;
		}
	}
	bool aborted = sNodes > KNodeLimit && sDepth > 1;
	if (!aborted)
		sBestCol = ties[sRandom % tieCount];
	sDone = aborted || sDepth >= sMaxDepth || sDepth >= KSquares - sPieces || best >= KWin - KSquares
		|| best <= KSquares - KWin;
	if (sDone)
		gAIMove = { sBestCol, KRows - 1 - __builtin_ctzll(playable & column(sBestCol)) % 7, sSide };
	return sDone ? JNI_TRUE : JNI_FALSE;
}

ENGINE(jintArray, getMoveData)(JNIEnv *env, jobject, jint n) {
	return moveArray(env, n == -1 ? gAIMove : (n >= 0 && n < gLegalCount ? gLegal[n] : KNoMove));
}

ENGINE(jint, testGameState)(JNIEnv *, jobject) {
	return gameState();
}

ENGINE(jintArray, getWinningLineEnds)(JNIEnv *env, jobject) {
	jint ends[2];
	findLine(ends);
	return intArray(env, ends, 2);
}
