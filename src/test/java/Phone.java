import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the game once per JVM, headless in MicroEmulator, and drives its canvas
// as a player does (keys, touches), waiting on the game loop's frames.
final class Phone {

    /**
     * Key codes as the emulated phone sends them for the arrows, centre and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MainMid midlet;
    static PuzzleCanvas canvas;

    interface Check {
        boolean done() throws Exception;
    }

    // Starts the MIDlet, answers the music question (off: the test machine has no sound device)
    // and leaves the title for the main menu.
    static synchronized PuzzleCanvas start() throws Exception {
        // Only the first call starts the game; later tests reuse its canvas and its state.
        if (canvas == null) {
            // The system class loader makes the game's classes the ones the tests see, so their
            // static fields are shared.
            Headless.main(new String[] { "--usesystemclassloader", "MainMid" });
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMid);
            midlet = (MainMid) MIDletBridge.getCurrentMIDlet();
            waitFor(() -> midlet.canvas != null && midlet.canvas.splash != null);
            canvas = midlet.canvas;
            // Keys go to the screen on show, so wait until the splash is it.
            waitFor(() -> display().getCurrent() == canvas.splash);
            display().keyPressed(RIGHT_SOFT);
            waitState(0);
            press(FIRE);
            waitState(1);
        }
        return canvas;
    }

    // Back at the main menu with empty record stores and the in-memory records reloaded from them.
    static PuzzleCanvas fresh() throws Exception {
        start();
        if (PuzzleCanvas.state != 1) {
            // The change is asked for, then waited on until the loop has made it.
            PuzzleCanvas.setNextState((byte) 1);
            waitState(1);
        }
        // listRecordStores gives null when there are no stores.
        String names[] = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        canvas.loadScores("score");
        // The canvas outlives each test, so cursors and volume go back to their first values.
        canvas.volume = 0;
        canvas.menuCursor = 0;
        canvas.modeCursor = 0;
        canvas.pauseCursor = 0;
        return canvas;
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + PuzzleCanvas.state);
            }
            Thread.sleep(5);
        }
    }

    // Waits until the game has settled in the state: changed to it, loaded, and drawn.
    static void waitState(int state) throws Exception {
        // state alone can be set before loading ends; two frames more make sure it has been drawn.
        waitFor(() -> PuzzleCanvas.state == state && PuzzleCanvas.nextState == state && !canvas.loading);
        frames(2);
    }

    // Waits for n more frames of the game loop.
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int tick = canvas.tick;
            waitFor(() -> canvas.tick != tick);
        }
    }

    // Keys and touches go through the emulator's event queue, as the phone's own do.
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // A key pressed for three frames, then released.
    static void press(int code) throws Exception {
        display().keyPressed(code);
        frames(3);
        display().keyReleased(code);
        frames(1);
    }

    static void presses(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    // A tap: pressed for three frames, then released.
    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(3);
        display().pointerReleased(x, y);
        frames(1);
    }

    // Chooses main-menu entry i by keys and waits for the state it opens.
    static void menu(int entry, int state) throws Exception {
        // Seven entries, always moving down with wrap: from cursor 5 to entry 1 is (1 - 5 + 7) % 7
        // = 3 presses.
        presses(DOWN, (entry - canvas.menuCursor + 7) % 7);
        press(FIRE);
        waitState(state);
    }

    // Main menu -> mode menu -> challenge menu -> level -> a dealt board.
    static GameBoard startChallenge(int level) throws Exception {
        menu(0, 2);
        press(DOWN);
        press(FIRE);
        waitState(4);
        presses(DOWN, level);
        press(FIRE);
        waitState(9);
        return canvas.board;
    }

    // Main menu -> mode menu -> stage menu -> new game -> story (skipped) -> stage 1's board.
    static GameBoard startAdventure() throws Exception {
        menu(0, 2);
        press(FIRE);
        waitState(3);
        // fresh() left no stage record, so new game goes straight to the story, not the overwrite
        // question.
        press(FIRE);
        waitState(12);
        press(RIGHT_SOFT);
        waitState(9);
        return canvas.board;
    }

    // A hand-made board: one string a row, '.' empty, 'A'.. a picture; the empty ring is added.
    static GameBoard board(String... rows) {
        GameBoard board = new GameBoard();
        board.rows = rows.length;
        board.cols = rows[0].length();
        // One empty cell round the edge: 2 rows of 4 take 4 * 6 = 24 cells, and row 1, column 1 is
        // cell 7.
        board.cells = new byte[(board.rows + 2) * (board.cols + 2)];
        for (int r = 0; r < board.rows; r++) {
            for (int c = 0; c < board.cols; c++) {
                char ch = rows[r].charAt(c);
                board.cells[cell(board, r + 1, c + 1)] = (byte) (ch == '.' ? 0 : ch - 'A' + 1);
            }
        }
        // -1 means nothing picked and no hint.
        board.picked = board.hintA = board.hintB = -1;
        return board;
    }

    static int cell(GameBoard board, int row, int col) {
        return row * (board.cols + 2) + col;
    }

    // Taps the tile at a cell of the board in play.
    static void tapCell(GameBoard board, int cell) throws Exception {
        tap(board.cellX(cell) + 8, board.cellY(cell) + 9);
    }

    // Empties the board in play but for one pair of picture 1 at row 1, columns 1 and 2, and
    // taps the pair away: the board is cleared.
    static void clearBoard(GameBoard board) throws Exception {
        for (int i = 0; i < board.cells.length; i++) {
            board.cells[i] = 0;
        }
        board.cells[cell(board, 1, 1)] = board.cells[cell(board, 1, 2)] = 1;
        tapCell(board, cell(board, 1, 1));
        tapCell(board, cell(board, 1, 2));
    }
}
