/*
 * Plays the menus through the shared MIDlet to check cursor wrapping, the state each main-menu
 * entry opens, volume by keys and taps, help and credit pages, and the new-game path through its
 * overwrite question and the story. Then it calls PuzzleCanvas directly to round-trip the score
 * and settings records and to read the UTF-8 story texts. Each test starts at the main menu with
 * empty record stores.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

// The screens around the board, played through the running MIDlet, and the rules they rest on.
public class ScreensTest {

    PuzzleCanvas canvas;

    @Before
    public void setUp() throws Exception {
        canvas = Phone.fresh();
    }

    @Test
    public void startAsksForMusicThenTitleKeyOpensMenu() throws Exception {
        // Phone.start answered "music off" on the opening screen and pressed a key on the title.
        assertTrue(SplashScreen.finished);
        assertFalse(SplashScreen.musicOn);
        assertEquals(1, PuzzleCanvas.state);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() throws Exception {
        // Seven entries: up from 0 wraps to 6, down from 6 back to 0.
        Phone.press(Phone.UP);
        assertEquals(6, canvas.menuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.menuCursor);
        // 54 and 50 are the MIDP codes of keys 6 and 2: key 6 and right each step down (0 to 2),
        // key 2 steps up (2 to 1).
        Phone.press(54);
        Phone.press(Phone.RIGHT);
        assertEquals(2, canvas.menuCursor);
        Phone.press(50);
        assertEquals(1, canvas.menuCursor);

        // Pairs of main-menu entry and the state it opens; right soft returns to the menu (state
        // 1).
        int opens[][] = { { 1, 5 }, { 2, 6 }, { 3, 7 }, { 4, 8 }, { 0, 2 } };
        for (int i = 0; i < opens.length; i++) {
            Phone.menu(opens[i][0], opens[i][1]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(1);
        }

        // A first tap on the help row moves the cursor to it; a second opens help.
        Phone.tap(88, 19 + 3 * 28);
        // Rows are 28 pixels apart from y 19, so y 103 is row 3.
        assertEquals(3, canvas.menuCursor);
        assertEquals(1, PuzzleCanvas.state);
        Phone.tap(88, 19 + 3 * 28);
        Phone.waitState(7);
    }

    @Test
    public void achievementGridCursorMovesAndWraps() throws Exception {
        Phone.menu(1, 5);
        Phone.press(Phone.LEFT);
        // Twenty entries in rows of four: left from 0 wraps to 19, down from 19 wraps to 3, and up
        // goes back to 19.
        assertEquals(19, canvas.challengeCursor);
        Phone.press(Phone.DOWN);
        assertEquals(3, canvas.challengeCursor);
        Phone.press(Phone.UP);
        assertEquals(19, canvas.challengeCursor);
        Phone.press(Phone.RIGHT);
        assertEquals(0, canvas.challengeCursor);
        // (67, 70) is inside row 1, column 1 of cells 39 by 21 from (18, 49): entry 5.
        Phone.tap(18 + 39 + 10, 49 + 21);
        assertEquals(5, canvas.challengeCursor);
    }

    @Test
    public void settingsVolumeByKeysAndTouchIsSavedAndApplied() throws Exception {
        Phone.menu(2, 6);
        // Levels 0 to 3 wrap: right takes 0 to 1, and left twice goes 1 to 0 to 3.
        Phone.press(Phone.RIGHT);
        assertEquals(1, canvas.volume);
        Phone.presses(Phone.LEFT, 2);
        assertEquals(3, canvas.volume);
        // The third box of the volume row, level 2.
        Phone.tap(98, 105);
        assertEquals(2, canvas.volume);
        // Leaving settings applies the level to SoundPlayer and saves it to the config record,
        // which loadSettings reads back.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(1);
        assertEquals(2, SoundPlayer.level);

        canvas.volume = 0;
        canvas.loadSettings("config");
        assertEquals(2, canvas.volume);
    }

    @Test
    public void helpHasSevenPagesAndCreditsTwoTurnedByKeysAndTaps() throws Exception {
        Phone.menu(3, 7);
        // Pages 0 to 6 wrap both ways: down turns forward like right, up turns back, and a tap
        // turns forward.
        Phone.presses(Phone.RIGHT, 6);
        assertEquals(6, canvas.helpPage);
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.helpPage);
        Phone.press(Phone.UP);
        assertEquals(6, canvas.helpPage);
        Phone.tap(88, 100);
        assertEquals(0, canvas.helpPage);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(1);

        Phone.menu(4, 8);
        // Two credit pages: a tap goes 0 to 1, and right wraps 1 to 0.
        Phone.tap(88, 100);
        assertEquals(1, canvas.creditPage);
        Phone.press(Phone.RIGHT);
        assertEquals(0, canvas.creditPage);
    }

    @Test
    public void newGameAsksBeforeOverwritingThenStoryLeadsToStageOne() throws Exception {
        Phone.menu(0, 2);
        // Down and fire open the challenge menu (state 4); right soft returns to the mode menu,
        // where up and fire open the stage menu (state 3).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(3);

        // With a stage record present, new game first asks (state 11): left soft declines to the
        // stage menu, right soft accepts and starts the story at stage 0 (state 12).
        canvas.writeRecord("stage", new byte[] { 1 }, 1);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(12);
        assertEquals(0, PuzzleCanvas.currentStage);
        assertEquals(2, canvas.interludeLines.length);
        // The story scrolls out by itself and stage 1's board starts.
        Phone.waitState(9);
        // Stage 1 is played in gameMode 0 on a six-row board.
        assertEquals(0, PuzzleCanvas.gameMode);
        assertEquals(6, canvas.board.rows);
    }

    @Test
    public void scoresAndSettingsRecordsRoundTrip() throws Exception {
        canvas.unlockedStage = 3;
        canvas.savedScore = 120;
        PuzzleCanvas.stageScores[2] = 50;
        PuzzleCanvas.bestEndless = 90;
        PuzzleCanvas.challengeFlags[7] = 1;
        PuzzleCanvas.gameMode = 3;
        PuzzleCanvas.currentScore = 40;
        canvas.saveScores("score");
        // The scores are saved as one record of 156 bytes.
        assertEquals(156, canvas.readRecord("score", 1).length);

        // Zeroes every field, so each value asserted below must come from the record; endlessScore
        // must return as 40, the currentScore saved while gameMode was 3.
        canvas.unlockedStage = canvas.savedScore = PuzzleCanvas.stageScores[2] = PuzzleCanvas.bestEndless = 0;
        canvas.endlessScore = PuzzleCanvas.challengeFlags[7] = 0;
        canvas.loadScores("score");
        assertEquals(3, canvas.unlockedStage);
        assertEquals(120, canvas.savedScore);
        assertEquals(50, PuzzleCanvas.stageScores[2]);
        assertEquals(40, canvas.endlessScore);
        assertEquals(90, PuzzleCanvas.bestEndless);
        assertEquals(1, PuzzleCanvas.challengeFlags[7]);

        // Volume must read as 2 although Phone.fresh emptied the stores; then a saved 1 must
        // replace the 3 set in memory.
        canvas.loadSettings("config");
        assertEquals(2, canvas.volume);
        canvas.volume = 1;
        canvas.saveSettings("config");
        canvas.volume = 3;
        canvas.loadSettings("config");
        assertEquals(1, canvas.volume);
    }

    @Test
    public void interludeTextsAreCountedUtf8Lines() throws Exception {
        for (int stage = 0; stage <= 15; stage++) {
            canvas.interludeLines = null;
            // Each of the 16 stage texts must give at least one line and no empty line.
            canvas.loadInterludeText(stage);
            assertTrue(canvas.interludeLines.length > 0);
            for (int i = 0; i < canvas.interludeLines.length; i++) {
                assertTrue(canvas.interludeLines[i].length() > 0);
            }
        }

        ByteArrayInputStream stream = new ByteArrayInputStream("x\r\n\u00e9\u4e00\n".getBytes("UTF-8"));
        // readLine ends a line at \n and drops the \r before it, decodes UTF-8, and gives an empty
        // string once the stream is used up.
        assertEquals("x", canvas.readLine(stream));
        assertEquals("\u00e9\u4e00", canvas.readLine(stream));
        assertEquals("", canvas.readLine(stream));
        // A stray continuation byte is skipped.
        byte data[] = { 'A', (byte) 0x80, (byte) 0xC3, (byte) 0xA9 };
        // The assert expects 0xC3 0xA9 to decode to é.
        assertEquals("A\u00e9", canvas.decodeUtf8(data, 0, 4));
    }
}
