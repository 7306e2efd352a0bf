/*
 * Drives the shared MIDlet through Phone to check that pausing holds the board and clock, that
 * leaving a game saves it for the continue entry, and that hiding the canvas during play pauses
 * it. Then it calls GameBoard and PuzzleCanvas directly to check state serialisation, the clock
 * while inactive, and which challengeFlags index each game event sets. Every test starts from
 * Phone.fresh: the main menu is showing and the record stores are empty. Some tests set statics
 * such as gameMode and currentStage directly before calling the board.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// Pause, continue and achievements: played through the running MIDlet, then their rules.
public class PauseTest {

    /**
     * The one canvas of the running MIDlet, brought back to the main menu by Phone.fresh before
     * each test.
     */
    PuzzleCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.fresh();
    }

    @Test
    public void pauseHoldsTheBoardAndResumeGoesOnAsItWas() throws Exception {
        GameBoard board = Phone.startChallenge(0);
        // 48 is the MIDP code of the 0 key; the asserts after resuming expect this press to have
        // left a score of 10.
        Phone.press(48);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(10);
        int timeLeft = board.timeLeft;
        // Copied so the later compare sees the cells as they were at pause, not the live array.
        byte cells[] = (byte[]) board.cells.clone();
        // If the clock ran while paused, timeLeft would be about 300 lower after resuming.
        Thread.sleep(300);

        // Settings and help open over the board and come back to the pause menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // State 6 is settings; prevState 10 records that it was opened from the pause menu, where
        // right soft returns.
        Phone.waitState(6);
        assertEquals(10, PuzzleCanvas.prevState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10);
        // The pause menu's third row is at 32 + 2 * 42 + 10 = 126; the first tap moves the cursor
        // there and the second opens help (state 7).
        Phone.tap(88, 32 + 2 * 42 + 10);
        Phone.tap(88, 32 + 2 * 42 + 10);
        Phone.waitState(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10);

        // The taps left the cursor on row 2; two presses up reach row 0, which resumes to the
        // board (state 9).
        Phone.presses(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        // 100 ms allows for frames drawn around the pause, while the sleep and the menu visits
        // must not count.
        assertTrue(Math.abs(timeLeft - board.timeLeft) < 100);
        assertArrayEquals(cells, board.cells);
        assertEquals(10, PuzzleCanvas.currentScore);
        assertEquals(0, board.boardMode);
        assertTrue(board.scoring && board.tilesShown);
    }

    @Test
    public void leaveSavesAndContinueBringsBackTheBoard() throws Exception {
        GameBoard board = Phone.startAdventure();
        Phone.press(48);
        byte cells[] = (byte[]) board.cells.clone();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(10);
        // Up from row 0 wraps to the last pause entry; it first shows a confirmation
        // (showingDetail) that right soft accepts.
        Phone.presses(Phone.UP, 1);
        Phone.press(Phone.FIRE);
        assertTrue(canvas.showingDetail);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(1);
        // Leaving stores the run's score of 10 and stage 0 as the saved game.
        assertEquals(10, canvas.savedScore);
        assertEquals(0, canvas.unlockedStage);

        // Deals a new board over the live one, so the cells checked below can only come back from
        // the saved state.
        board.startGame(true);
        // Mode menu, then fire opens the stage menu (state 3); down and fire there bring the saved
        // board back in state 9.
        Phone.menu(0, 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        assertEquals(1, PuzzleCanvas.gameMode);
        assertEquals(0, PuzzleCanvas.currentStage);
        assertEquals(10, PuzzleCanvas.currentScore);
        assertArrayEquals(cells, board.cells);
        assertEquals(2, board.props[1]);
    }

    @Test
    public void hiddenDuringPlayShowsThePauseMenu() throws Exception {
        Phone.startChallenge(2);
        // Hiding and showing the canvas while the board is in play must land on the pause menu
        // (state 10).
        canvas.hideNotify();
        canvas.showNotify();
        Phone.waitState(10);
    }

    @Test
    public void achievementEarnedInPlayIsLitAndSaved() throws Exception {
        GameBoard board = Phone.startChallenge(0);
        // Key 42 is the MIDP star key; it must set flag 12 at once.
        Phone.press(42);
        assertEquals(1, PuzzleCanvas.challengeFlags[12]);
        // One unit left ends the round on a following frame and returns to the main menu; by then
        // flag 12 is in the score record, as clearing it in memory and reloading shows.
        board.timeLeft = 1;
        Phone.waitState(1);
        PuzzleCanvas.challengeFlags[12] = 0;
        canvas.loadScores("score");
        assertEquals(1, PuzzleCanvas.challengeFlags[12]);

        Phone.menu(1, 5);
        // Drawn off screen; cells are 39 by 21 from (18, 49), four to a row, so flag 12 is row 3,
        // column 0, and (28, 112) lies inside it and must match the first pixel of
        // tileImages[3][1].
        Image screen = Image.createImage(176, 208);
        canvas.drawChallengeSelect(screen.getGraphics());
        int lit[] = new int[1];
        int shown[] = new int[1];
        PuzzleCanvas.tileImages[3][1].getRGB(lit, 0, 1, 0, 0, 1, 1);
        screen.getRGB(shown, 0, 1, 18 + 10, 49 + 3 * 21, 1, 1);
        assertEquals(lit[0], shown[0]);
    }

    @Test
    public void stateRoundTripKeepsAPartPlayedBoard() throws Exception {
        // Two rows of four; a cell index is row * (cols + 2) + col on the bordered grid, so (1, 1)
        // is 7.
        GameBoard board = Phone.board("AABC", "CBDD");
        board.props = new int[] { 1, 2, 0 };
        board.timeLeft = 4321;
        board.totalTime = 9000;
        board.chainLeft = 1000;
        // The two A tiles at (1, 1) and (1, 2) make one match: the copy must show combo 1 and
        // chainLeft reset from 1000 to 3000.
        board.pick(Phone.cell(board, 1, 1));
        board.pick(Phone.cell(board, 1, 2));
        board.cursor = Phone.cell(board, 2, 3);
        board.runProps = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.writeState(new DataOutputStream(bytes));

        GameBoard copy = new GameBoard();
        copy.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(board.cells, copy.cells);
        assertArrayEquals(board.props, copy.props);
        assertEquals(4, copy.cols);
        assertEquals(board.cursor, copy.cursor);
        assertEquals(4321, copy.timeLeft);
        assertEquals(9000, copy.totalTime);
        assertEquals(1, copy.combo);
        assertEquals(3000, copy.chainLeft);
        assertTrue(copy.runProps);
        // runProps and boardProps are stored apart; only the first was set.
        assertFalse(copy.boardProps);
    }

    @Test
    public void clockHoldsWhilePausedAndLeavingEndsTheChain() throws Exception {
        // Mode 2 with all eight tile sets loaded before a board is dealt.
        PuzzleCanvas.gameMode = 2;
        GameBoard board = new GameBoard();
        for (int i = 0; i < 8; i++) {
            board.loadSet(i);
        }
        board.startGame(true);
        Image screen = Image.createImage(176, 208);
        // The clock moves when drawBoard runs: two draws 200 ms apart must take at least 200 off
        // timeLeft.
        board.drawBoard(screen.getGraphics(), (byte) -100, 1, -100, -100);
        Thread.sleep(200);
        board.drawBoard(screen.getGraphics(), (byte) -100, 1, -100, -100);
        assertTrue(board.timeLeft <= board.totalTime - 200);
        board.chainLeft = 2000;

        int timeLeft = board.timeLeft;
        // After advance, setActive(false) and begin, a 300 ms gap must cost both the clock and the
        // 2000 ms chain under 100.
        board.advance();
        board.setActive(false);
        board.begin();
        Thread.sleep(300);
        board.drawBoard(screen.getGraphics(), (byte) -100, 1, -100, -100);
        assertTrue(timeLeft - board.timeLeft < 100);
        assertTrue(board.chainLeft > 1900);

        // Finishing the round drops the running chain to 0.
        board.finishRound();
        assertEquals(0, board.chainLeft);
    }

    @Test
    public void achievementsFollowTheirConditions() {
        GameBoard board = Phone.board("AA");
        for (int mode = 2; mode <= 4; mode++) {
            PuzzleCanvas.gameMode = mode;
            board.boardProps = mode == 3;
            // In modes 2, 3 and 4, end(0) sets flag mode - 2; flag 3 comes only in mode 4; flags
            // 17 and 15 are set by the end of the loop.
            board.end(0);
            assertEquals(1, PuzzleCanvas.challengeFlags[mode - 2]);
            assertEquals(mode == 4 ? 1 : 0, PuzzleCanvas.challengeFlags[3]);
        }
        assertEquals(1, PuzzleCanvas.challengeFlags[17]);
        assertEquals(1, PuzzleCanvas.challengeFlags[15]);
        // end(1) in mode 4 sets flag 4 but not flag 11, which end(1) sets in mode 1 below.
        board.end(1);
        assertEquals(1, PuzzleCanvas.challengeFlags[4]);
        assertEquals(0, PuzzleCanvas.challengeFlags[11]);

        PuzzleCanvas.gameMode = 1;
        // In mode 1 with runProps set, ending stages 1, 4 and 14 sets flags 8, 9 and 10; flag 16
        // waits for an end with runProps false.
        int stages[] = { 1, 4, 14 };
        for (int i = 0; i < 3; i++) {
            PuzzleCanvas.currentStage = stages[i];
            board.runProps = true;
            board.end(0);
            assertEquals(1, PuzzleCanvas.challengeFlags[8 + i]);
        }
        assertEquals(0, PuzzleCanvas.challengeFlags[16]);
        board.runProps = false;
        board.end(0);
        assertEquals(1, PuzzleCanvas.challengeFlags[16]);
        board.end(1);
        assertEquals(1, PuzzleCanvas.challengeFlags[11]);

        // Ten pairs in one row, picked in order: after each pair, flags 5, 6 and 7 must follow
        // combos of 3, 5 and 10, and flag 19 a score of 1000, counted from 300.
        board = Phone.board("AABBCCDDEEFFGGHHIIJJ");
        PuzzleCanvas.currentScore = 300;
        board.chainLeft = 1;
        for (int i = 1; i <= 20; i += 2) {
            board.pick(Phone.cell(board, 1, i));
            board.pick(Phone.cell(board, 1, i + 1));
            assertEquals(board.combo >= 3 ? 1 : 0, PuzzleCanvas.challengeFlags[5]);
            assertEquals(board.combo >= 5 ? 1 : 0, PuzzleCanvas.challengeFlags[6]);
            assertEquals(board.combo >= 10 ? 1 : 0, PuzzleCanvas.challengeFlags[7]);
            assertEquals(PuzzleCanvas.currentScore >= 1000 ? 1 : 0, PuzzleCanvas.challengeFlags[19]);
        }
        // Flag 18 is set once all ten pairs are gone.
        assertEquals(1, PuzzleCanvas.challengeFlags[18]);

        board = Phone.board("AB", "BA");
        // One of each of the three props; using each sets flags 12, 13 and 14.
        board.props = new int[] { 1, 1, 1 };
        for (int kind = 0; kind < 3; kind++) {
            board.useProp(kind);
        }
        assertEquals(1, PuzzleCanvas.challengeFlags[12]);
        assertEquals(1, PuzzleCanvas.challengeFlags[13]);
        assertEquals(1, PuzzleCanvas.challengeFlags[14]);
    }
}
