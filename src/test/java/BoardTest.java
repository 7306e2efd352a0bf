/*
 * Drives GameBoard through a running PuzzleCanvas with the Phone helpers for key presses, taps and
 * waiting on states, then checks path search, scoring, props and dealing on small boards built
 * from strings. Each test starts from Phone.fresh(), and the tests share PuzzleCanvas's static
 * fields, so they set the ones they rely on, such as currentScore.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The board: played through the running MIDlet, then its rules on boards made by hand.
public class BoardTest {

    PuzzleCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.fresh();
    }

    @Test
    public void pairPickedByKeysAndTouchVanishesAndScores() throws Exception {
        GameBoard board = Phone.startChallenge(0);
        int pair[] = board.findPair();
        int w = board.cols + 2;
        // The cursor starts on row 1, column 1, so pair[0] / w - 1 presses down and pair[0] % w -
        // 1 presses right reach pair[0].
        Phone.presses(Phone.DOWN, pair[0] / w - 1);
        Phone.presses(Phone.RIGHT, pair[0] % w - 1);
        assertEquals(pair[0], board.cursor);
        Phone.press(Phone.FIRE);
        assertEquals(pair[0], board.picked);
        Phone.tapCell(board, pair[1]);
        assertEquals(0, board.cells[pair[0]]);
        assertEquals(0, board.cells[pair[1]]);
        // A first removal scores 10, with a chain of one.
        assertEquals(10, PuzzleCanvas.currentScore);
    }

    @Test
    public void challengeClearedEndsAtMenuKeepingItsScore() throws Exception {
        // Challenge 1 is gameMode 3, so a clear sets achievement flag 1 and the run ends at state
        // 1 rather than at the interlude.
        GameBoard board = Phone.startChallenge(1);
        Phone.clearBoard(board);
        assertEquals(5, board.boardMode);
        Phone.waitState(1);
        assertEquals(0, board.resultType);
        assertEquals(10, canvas.endlessScore);
        assertEquals(10, PuzzleCanvas.bestEndless);
        assertEquals(1, PuzzleCanvas.challengeFlags[1]);
    }

    @Test
    public void clockRunningOutFailsTheStageToTheMenu() throws Exception {
        GameBoard board = Phone.startAdventure();
        // With one millisecond left, the next frame's gap runs the clock out, giving resultType 1
        // and adventure flag 11, and no stage unlocks.
        board.timeLeft = 1;
        Phone.waitState(1);
        assertEquals(1, board.resultType);
        assertEquals(0, canvas.unlockedStage);
        assertEquals(1, PuzzleCanvas.challengeFlags[11]);
    }

    @Test
    public void adventureRunGoesThroughTheDoorToTheNextStageUntilTheLast() throws Exception {
        GameBoard board = Phone.startAdventure();
        // Key code 42 is Canvas.KEY_STAR, which uses the reshuffle prop and leaves 2.
        Phone.press(42);
        assertEquals(2, board.props[0]);
        Phone.clearBoard(board);
        Phone.waitState(12);
        assertEquals(9, PuzzleCanvas.prevState);
        assertEquals(10, PuzzleCanvas.stageScores[0]);
        assertEquals(1, canvas.unlockedStage);
        Phone.press(Phone.RIGHT_SOFT);
        // The next stage deals with startGame(false), so props carry over; stage 1 still has 6
        // rows because 1 / 5 is 0.
        Phone.waitState(9);
        assertEquals(1, PuzzleCanvas.currentStage);
        assertEquals(0, PuzzleCanvas.currentScore);
        assertEquals(2, board.props[0]);
        assertEquals(6, board.rows);

        // Clearing index 14, the last stage, sets flag 10 and ends at state 1 with 14 stages
        // unlocked.
        PuzzleCanvas.currentStage = 14;
        Phone.clearBoard(board);
        Phone.waitState(12);
        assertEquals(15, PuzzleCanvas.currentStage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(1);
        assertEquals(1, PuzzleCanvas.challengeFlags[10]);
        assertEquals(14, canvas.unlockedStage);
    }

    @Test
    public void linkSearchTakesUpToTwoTurnsThroughEmptyCellsAndAroundTheEdge() {
        GameBoard board = Phone.board("A.A");
        // Two points mean a straight link, three mean one turn, and four mean two turns.
        assertEquals(2, board.findPath(Phone.cell(board, 1, 1), Phone.cell(board, 1, 3)).length);

        board = Phone.board("A..", ".XA");
        assertEquals(3, board.findPath(Phone.cell(board, 1, 1), Phone.cell(board, 2, 3)).length);

        board = Phone.board("A.X", "X.X", "X.A");
        int path[] = board.findPath(Phone.cell(board, 1, 1), Phone.cell(board, 3, 3));
        assertArrayEquals(new int[] { Phone.cell(board, 1, 1), Phone.cell(board, 1, 2), Phone.cell(board, 3, 2),
                Phone.cell(board, 3, 3) }, path);

        // Round the outside: up into the empty ring, across, and down.
        board = Phone.board("AXA", "XXX");
        path = board.findPath(Phone.cell(board, 1, 1), Phone.cell(board, 1, 3));
        assertArrayEquals(new int[] { Phone.cell(board, 1, 1), Phone.cell(board, 0, 1), Phone.cell(board, 0, 3),
                Phone.cell(board, 1, 3) }, path);

        // Walled in, and a pair that needs three turns.
        board = Phone.board("XXX.A", "XAX..", "XXX..");
        assertNull(board.findPath(Phone.cell(board, 2, 2), Phone.cell(board, 1, 5)));
        // Every route of two turns or fewer is blocked by X tiles here, so no path is found.
        board = Phone.board("XXXXX", "XA.XX", "XXX.X", "XXA.X", "XXXXX");
        assertNull(board.findPath(Phone.cell(board, 2, 2), Phone.cell(board, 4, 3)));

        // Different pictures, and a tile with itself.
        board = Phone.board("A.B");
        assertNull(board.findPath(Phone.cell(board, 1, 1), Phone.cell(board, 1, 3)));
        assertNull(board.findPath(Phone.cell(board, 1, 1), Phone.cell(board, 1, 1)));
    }

    @Test
    public void pickingScoresTenAndMoreForQuickChains() {
        GameBoard board = Phone.board("AABBCC", "DE....");
        PuzzleCanvas.currentScore = 0;
        // Two quick removals chain, scoring 10 and then 20, 30 in all.
        board.pick(Phone.cell(board, 1, 1));
        board.pick(Phone.cell(board, 1, 2));
        assertEquals(10, PuzzleCanvas.currentScore);
        board.pick(Phone.cell(board, 1, 3));
        board.pick(Phone.cell(board, 1, 4));
        assertEquals(30, PuzzleCanvas.currentScore);
        // A second pick of another picture becomes the new pick.
        board.pick(Phone.cell(board, 2, 1));
        board.pick(Phone.cell(board, 2, 2));
        assertEquals(Phone.cell(board, 2, 2), board.picked);
        assertEquals(30, PuzzleCanvas.currentScore);
        // Once the chain window has passed, a removal scores 10 again.
        board.chainLeft = 0;
        board.pick(Phone.cell(board, 1, 5));
        board.pick(Phone.cell(board, 1, 6));
        assertEquals(40, PuzzleCanvas.currentScore);
        // A new chain resets combo to 1.
        assertEquals(1, board.combo);
    }

    @Test
    public void eachPropDoesItsJobUntilUsedUp() {
        GameBoard board = Phone.board("AB.C", "CXBA", "X...");
        board.props = new int[] { 3, 3, 3 };
        byte before[] = (byte[]) board.cells.clone();
        // Four uses with three in stock: the fourth is refused, leaving 0.
        for (int i = 0; i < 4; i++) {
            board.useProp(0);
        }
        assertEquals(0, board.props[0]);
        // The counts cancel to zero only if the shuffle kept the same pictures, and the assertion
        // above checks that empty cells stayed in place.
        int counts[] = new int[32];
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i] == 0, board.cells[i] == 0);
            counts[before[i]]++;
            counts[board.cells[i]]--;
        }
        assertArrayEquals(new int[32], counts);

        // The hint shows a pair that links; the removal takes the picked tile and its twin, linked
        // or not.
        board = Phone.board("AB.C", "CXBA", "X...");
        board.props = new int[] { 3, 1, 3 };
        board.useProp(2);
        assertNotNull(board.findPath(board.hintA, board.hintB));
        // (2,2) holds X, whose twin is at (3,1); both are removed although no path joins them.
        board.picked = Phone.cell(board, 2, 2);
        board.useProp(1);
        assertEquals(0, board.cells[Phone.cell(board, 2, 2)]);
        assertEquals(0, board.cells[Phone.cell(board, 3, 1)]);
        // With no removals left, this use changes nothing and picture A stays.
        board.picked = Phone.cell(board, 1, 1);
        board.useProp(1);
        assertEquals(1, board.cells[Phone.cell(board, 1, 1)]);
        assertArrayEquals(new int[] { 3, 0, 2 }, board.props);

        // No pair links: the hint is not spent.
        board = Phone.board("AB", "BA");
        board.props = new int[] { 3, 3, 3 };
        board.useProp(2);
        assertEquals(3, board.props[2]);
        assertEquals(-1, board.hintA);
    }

    @Test
    public void dealsEvenPairsWithMorePicturesAndLessTimeLater() {
        int lastKinds = 0;
        int lastTime = Integer.MAX_VALUE;
        // Mode 0 walks the 15 adventure stages; modes 2 and 4 each walk gameMode 2, 3 and 4, and
        // the monotonic checks reset between modes.
        for (int mode = 0; mode < 5; mode += 2) {
            for (int stage = 0; stage < (mode == 0 ? 15 : 3); stage++) {
                PuzzleCanvas.gameMode = mode == 0 ? 0 : 2 + stage;
                PuzzleCanvas.currentStage = stage;
                GameBoard board = new GameBoard();
                board.startGame(true);
                int counts[] = new int[16];
                for (int i = 0; i < board.cells.length; i++) {
                    counts[board.cells[i]]++;
                }
                // After a deal only the ring is empty: (rows + 2) * (cols + 2) - rows * cols
                // cells.
                assertEquals(board.cells.length - board.rows * board.cols, counts[0]);
                int kinds = 0;
                for (int k = 1; k < 16; k++) {
                    assertEquals(0, counts[k] % 2);
                    kinds += counts[k] > 0 ? 1 : 0;
                }
                assertTrue(board.rows <= 8 && board.cols <= 10);
                // The number of pictures must not fall, and the time must not rise, from one stage
                // or level to the next.
                assertTrue(kinds >= lastKinds && board.totalTime <= lastTime);
                assertArrayEquals(new int[] { 3, 3, 3 }, board.props);
                lastKinds = kinds;
                lastTime = board.totalTime;
            }
            lastKinds = 0;
            lastTime = Integer.MAX_VALUE;
        }
    }
}
