/*
 * Runs one board of a tile-matching game. startGame deals paired pictures into a grid ringed by
 * empty cells, and drawBoard, called each frame, charges the elapsed time, routes keys and touches
 * into pick, and paints the screen. pick links two equal tiles through findPath, findCorner and
 * clearLine; remove then scores them, updates the combo and the achievement flags in PuzzleCanvas,
 * and calls end once no tile remains. Overlays freeze the board: setActive(false) stops the clock,
 * so the next drawBoard frame restarts timing. writeState and readState save and restore the board
 * in one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏棋盘：发牌、连线消除、计分连击、道具、计时、暂停叠加层、存档和成就。
final class GameBoard {

    // Tile cell size in pixels; the board (at most 10x8 tiles) sits between the top HUD and the
    // props strip.
    protected static final int TILE_W = 16;
    protected static final int TILE_H = 18;
    // Milliseconds: the chain window, how long a removal's path shows, how long a result shows.
    protected static final int CHAIN_MS = 3000;
    protected static final int PATH_MS = 400;
    protected static final int RESULT_MS = 1500;
    // Glyphs of the pause menu's rows: resume, settings, help, leave.
    protected static final int PAUSE_WORDS[][] = { { 40, 41, 42, 43 }, { 6, 7, 8, 9 }, { 10, 11, 12, 13 },
            { 30, 31, 32, 33 } };
    // Row and column steps for up, down, left and right.
    protected static final int STEP_ROW[] = { -1, 1, 0, 0 };
    /**
     * Index d pairs STEP_ROW[d] with STEP_COL[d]; moveCursor and the two-turn walk in findPath
     * both rely on the order 0 up, 1 down, 2 left, 3 right.
     */
    protected static final int STEP_COL[] = { 0, 0, -1, 1 };

    // Phases: 0 play, 1 frozen under an overlay (pause, settings or help), 5 a result on show.
    public int boardMode;
    // 0 cleared, 1 the clock ran out; PuzzleCanvas sets 2 when the player leaves from pause.
    public int resultType;
    // Frames the pause panel and the two backdrops take to come in.
    public int introFrames = 10;

    // The tiles with an empty ring around them, so paths can go round the edge: (rows+2) x
    // (cols+2) cells, 0 empty, 1..15 a picture.
    protected int rows;
    protected int cols;
    /**
     * A cell's index is row * (cols + 2) + col, with rows and columns counted from 0 on the ring;
     * with cols 8, row 1, column 1 is index 11.
     */
    protected byte cells[];
    /**
     * cursor, picked, hintA and hintB are cell indexes; -1 means none for the last three, and
     * drawMark skips negatives.
     */
    protected int cursor;
    protected int picked;
    protected int hintA;
    protected int hintB;
    // The corner cells of the last removal's path, shown for pathLeft ms.
    protected int path[];
    protected int pathLeft;
    /**
     * Counts of the three props, indexed like useProp's kind: reshuffle, forced removal, hint.
     */
    protected int props[] = new int[3];
    // The clock, the chain window and the result's time on show, in ms of play.
    protected int timeLeft;
    protected int totalTime;
    protected int chainLeft;
    /**
     * Removals in the current chain; remove raises it only while chainLeft is still above zero.
     */
    protected int combo;
    protected int resultLeft;
    /**
     * Clock reading of the previous frame, which drawBoard uses to measure the gap.
     */
    protected long lastTime;
    /**
     * Time at which a held direction key may step the cursor again.
     */
    protected long repeatAt;
    // false while an overlay stands: the clock and the chain window hold, and no cursor shows.
    protected boolean active;
    // Whether the score, clock and props show; the settings page hides them behind its panel.
    protected boolean scoring = true;
    // Whether the tiles show behind an overlay; help hides them, so the board cannot be studied
    // while the clock holds.
    protected boolean tilesShown = true;
    // Props used on this board, and in this adventure run.
    protected boolean boardProps;
    protected boolean runProps;
    protected Random random = new Random();

    protected Image background;
    protected Image panel;
    protected Image banner;
    /**
     * Picture k in cells is drawn with tiles[k - 1].
     */
    protected Image tiles[] = new Image[15];
    protected Image propImages[] = new Image[3];

    // 分步加载游戏画面图片（0-7 共八步）。
    public void loadSet(int step) {
        switch (step) {
        case 0:
            background = PuzzleCanvas.loadImage("/game/bg.png");
            break;

        case 1:
            panel = PuzzleCanvas.loadImage("/game/panel.png");
            banner = PuzzleCanvas.loadImage("/game/banner.png");
            break;

        case 2:
            for (int i = 0; i < propImages.length; i++) {
                propImages[i] = PuzzleCanvas.loadImage("/game/prop/" + i + ".png");
            }
            break;

        default:
            // Steps 3..7 load three pictures each.
            for (int i = (step - 3) * 3; i < (step - 2) * 3; i++) {
                tiles[i] = PuzzleCanvas.loadImage("/game/tile/" + i + ".png");
            }
            break;
        }
    }

    // 释放游戏画面图片。
    public void release() {
        background = null;
        panel = null;
        banner = null;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = null;
        }
        for (int i = 0; i < propImages.length; i++) {
            propImages[i] = null;
        }
    }

    // 开局：按关卡或挑战难度发牌；newRun 为真时开始新的一轮（道具恢复为各三个）。
    public void startGame(boolean newRun) {
        int kinds;
        int seconds;
        // Below gameMode 2 the deal follows currentStage; from 2 up it follows the level gameMode
        // - 2.
        if (PuzzleCanvas.gameMode < 2) {
            // Later stages get more rows, wider boards, more pictures and less time.
            int stage = PuzzleCanvas.currentStage;
            // Stage 0 gives 6 rows, 8 columns, 6 pictures and 200 s; stage 3 gives 10 columns
            // because 3 % 5 is 3; stage 14 gives 8 rows, 10 columns, 15 pictures (6 + 126 / 14)
            // and 130 s.
            rows = 6 + stage / 5;
            cols = stage % 5 < 3 ? 8 : 10;
            kinds = 6 + stage * 9 / 14;
            seconds = 200 - stage * 5;
        } else {
            int level = PuzzleCanvas.gameMode - 2;
            // Level 0 gives 6x10 with 9 pictures and 180 s; level 2 gives 8x10 with 15 pictures
            // and 120 s, which uses all 15 tile images.
            rows = 6 + level;
            cols = 10;
            kinds = 9 + level * 3;
            seconds = 180 - level * 30;
        }
        // Pairs of pictures in turn, so every picture has an even count, then shuffled.
        cells = new byte[(rows + 2) * (cols + 2)];
        int n = 0;
        for (int r = 1; r <= rows; r++) {
            for (int c = 1; c <= cols; c++) {
                // n / 2 gives each two consecutive cells the same picture, cycling through
                // 1..kinds; cols is 8 or 10, so the tile count is even and every picture ends with
                // an even count. With 48 tiles and 6 kinds, each picture gets 8.
                cells[r * (cols + 2) + c] = (byte) (n++ / 2 % kinds + 1);
            }
        }
        shuffleTiles();

        // A new run restores three of each prop and clears runProps; a following stage keeps
        // whatever props are left.
        if (newRun) {
            props[0] = props[1] = props[2] = 3;
            runProps = false;
        }
        boardProps = false;
        timeLeft = totalTime = seconds * 1000;
        combo = 0;
        chainLeft = 0;
        // cols + 3 is row 1, column 1, the top-left tile.
        cursor = cols + 3;
        ready();
    }

    // 新局或读档后的初始状态：无选中、无提示，首帧开始计时。
    protected void ready() {
        // Setting active to false makes the first drawBoard frame charge no time.
        picked = hintA = hintB = -1;
        path = null;
        pathLeft = 0;
        boardMode = 0;
        active = false;
        scoring = true;
        tilesShown = true;
    }

    // 每帧：计时、处理按键和触摸、绘制整个游戏画面。
    public void drawBoard(Graphics g, byte key, int tick, int pointerX, int pointerY) {
        long now = System.currentTimeMillis();
        // Time is charged only between frames of play; the first frame after an overlay or a
        // deal starts measuring from now.
        int gap = active ? (int) (now - lastTime) : 0;
        lastTime = now;
        active = true;
        // begin() leaves boardMode 1 while an overlay is up; the first frame back in play restores
        // the full view.
        if (boardMode == 1) {
            boardMode = 0;
            scoring = true;
            tilesShown = true;
        }
        // pathLeft keeps falling below zero during play; drawScreen only tests whether it is above
        // zero.
        pathLeft -= gap;

        if (boardMode == 5) {
            resultLeft -= gap;
            if (resultLeft <= 0) {
                // A cleared adventure stage goes on through the interlude; every other end goes
                // to the main menu.
                PuzzleCanvas.setNextState((byte) (resultType == 0 && PuzzleCanvas.gameMode < 2 ? 12 : 1));
            }
        } else {
            // The chain window runs down with the clock; a removal made after chainLeft reaches 0
            // starts a new chain.
            timeLeft -= gap;
            chainLeft -= gap;
            // The clock is clamped to 0 so the bar and the seconds shown are never negative;
            // end(1) then shows the timeout.
            if (timeLeft <= 0) {
                timeLeft = 0;
                end(1);
            } else {
                // Keys are handled before the touch, so a tap in the same frame acts on the state
                // the keys left.
                handleKey(key, tick, now);
                handleTouch(pointerX, pointerY);
            }
        }

        drawScreen(g);
        // The result text is drawn over the board after drawScreen, in a black box at the screen
        // centre, until resultLeft runs out.
        if (boardMode == 5) {
            g.setColor(0x000000);
            g.fillRect(28, 86, 120, 36);
            g.setColor(0xFFFFFF);
            g.drawString(resultType == 0 ? "过关！" : "时间到！", 88, 104 - PuzzleCanvas.lineHeight / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 游戏按键：方向键移动光标（按住连续移动），5 选择，左软键暂停，*、0、# 使用道具。
    protected void handleKey(byte key, int tick, long now) {
        // Each direction answers to a negative key code and to a number key (2 up, 8 down, 4 left,
        // 6 right), and passes moveCursor the matching STEP_ROW index.
        switch (key) {
        case -1:
        case Canvas.KEY_NUM2:
            moveCursor(0, tick, now);
            break;

        case -2:
        case Canvas.KEY_NUM8:
            moveCursor(1, tick, now);
            break;

        case -3:
        case Canvas.KEY_NUM4:
            moveCursor(2, tick, now);
            break;

        case -4:
        case Canvas.KEY_NUM6:
            moveCursor(3, tick, now);
            break;

        case Canvas.KEY_NUM5: // Fire
        case -5: // Fire
            pick(cursor);
            break;

        case -6: // Left soft
            PuzzleCanvas.setNextState((byte) 10);
            break;

        case Canvas.KEY_STAR:
            useProp(0);
            break;

        case Canvas.KEY_NUM0:
            useProp(1);
            break;

        case Canvas.KEY_POUND:
            useProp(2);
            break;
        }
    }

    // 移动光标：按下时走一格，按住 400 毫秒后每 100 毫秒再走一格，越界从另一边出来。
    protected void moveCursor(int direction, int tick, long now) {
        // tick 0 marks the frame a key went down, so the cursor steps at once and the first repeat
        // waits 400 ms; later frames step only once repeatAt has passed, and then every 100 ms.
        if (tick == 0) {
            repeatAt = now + 400;
        } else if (now >= repeatAt) {
            repeatAt = now + 100;
        } else {
            return;
        }
        int r = cursor / (cols + 2) + STEP_ROW[direction];
        int c = cursor % (cols + 2) + STEP_COL[direction];
        // Moving off any side wraps to the opposite edge, so the cursor never enters the empty
        // ring; with 6 rows, moving up from row 1 lands on row 6.
        if (r < 1) {
            r = rows;
        } else if (r > rows) {
            r = 1;
        }
        if (c < 1) {
            c = cols;
        } else if (c > cols) {
            c = 1;
        }
        cursor = r * (cols + 2) + c;
    }

    // 触摸：点中的方块成为光标位置并被选择。
    protected void handleTouch(int pointerX, int pointerY) {
        // Tiles start at row and column 1, so taps on the ring or outside the board fail the range
        // checks below and select nothing.
        int c = (pointerX - cellX(0)) / TILE_W;
        int r = (pointerY - cellY(0)) / TILE_H;
        if (pointerX >= cellX(0) && pointerY >= cellY(0) && r >= 1 && r <= rows && c >= 1 && c <= cols) {
            cursor = r * (cols + 2) + c;
            pick(cursor);
        }
    }

    // 选择方块：与已选方块图案相同且能连通则消除，否则成为新的选中方块。
    protected void pick(int cell) {
        // Empty cells, including the ring, cannot be picked, and the current pick stays as it was.
        if (cells[cell] == 0) {
            return;
        }
        if (picked >= 0) {
            // A failed link (a different picture, the same cell, or no path) falls through, and
            // the pick moves to this cell.
            int link[] = findPath(picked, cell);
            if (link != null) {
                remove(picked, cell, link);
                return;
            }
        }
        picked = cell;
    }

    // 消除一对方块：计分（连击越多分越高）、显示连线、检查成就和过关。
    protected void remove(int a, int b, int link[]) {
        // Within the 3000 ms window each removal adds one to the chain and scores 10 times the
        // chain: three quick removals give 10, 20 and 30, 60 in all.
        combo = chainLeft > 0 ? combo + 1 : 1;
        chainLeft = CHAIN_MS;
        PuzzleCanvas.currentScore += 10 * combo;
        // The path is kept only for drawing; the forced removal passes null, and drawPath then
        // shows just the combo.
        cells[a] = 0;
        cells[b] = 0;
        path = link;
        pathLeft = PATH_MS;
        picked = hintA = hintB = -1;

        // Flags 5, 6 and 7 mark chains of 3, 5 and 10; flags 18 and 19 mark scores of 320 and
        // 1000. earn sets a flag to 1 each time, so repeats leave it set.
        if (combo >= 3) {
            earn(5);
        }
        if (combo >= 5) {
            earn(6);
        }
        if (combo >= 10) {
            earn(7);
        }
        if (PuzzleCanvas.currentScore >= 320) {
            earn(18);
        }
        if (PuzzleCanvas.currentScore >= 1000) {
            earn(19);
        }
        // The scan also covers the ring, which startGame and shuffleTiles leave empty.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != 0) {
                return;
            }
        }
        end(0);
    }

    // 寻找两格之间不多于三段直线、只经过空格的连线；返回拐点序列，连不上返回 null。
    protected int[] findPath(int a, int b) {
        // Two distinct cells with equal nonzero pictures are required; a == b stops a tile from
        // linking to itself.
        if (a == b || cells[a] == 0 || cells[a] != cells[b]) {
            return null;
        }
        // Tries run from fewest turns up: a straight line returns two points, one turn three, and
        // two turns four.
        if (clearLine(a, b)) {
            return new int[] { a, b };
        }
        int turn[] = findCorner(a, b);
        if (turn != null) {
            return turn;
        }
        // Two turns: walk out from a over empty cells in each direction, and look for one turn
        // from there to b.
        int w = cols + 2;
        // The walk may enter the empty ring, which lets a path go round the outside; it stops at
        // the first tile or at the edge of the rows + 2 by cols + 2 array.
        for (int d = 0; d < 4; d++) {
            int r = a / w + STEP_ROW[d];
            int c = a % w + STEP_COL[d];
            while (r >= 0 && r < rows + 2 && c >= 0 && c < w && cells[r * w + c] == 0) {
                turn = findCorner(r * w + c, b);
                if (turn != null) {
                    // turn[0] is the cell walked to, so the result reads a, first turn, second
                    // turn, b.
                    return new int[] { a, turn[0], turn[1], b };
                }
                r += STEP_ROW[d];
                c += STEP_COL[d];
            }
        }
        return null;
    }

    // 一次拐弯的连线：拐点在 (a 的行, b 的列) 或 (b 的行, a 的列)。
    protected int[] findCorner(int a, int b) {
        int w = cols + 2;
        // With w 10, a 11 (row 1, column 1) and b 23 (row 2, column 3), the corners are 13 and 21.
        int corners[] = { a / w * w + b % w, b / w * w + a % w };
        for (int i = 0; i < 2; i++) {
            int k = corners[i];
            // The corner itself must be empty, because clearLine checks only the cells strictly
            // between its ends.
            if (cells[k] == 0 && clearLine(a, k) && clearLine(k, b)) {
                return new int[] { a, k, b };
            }
        }
        return null;
    }

    // 同一行或同一列、中间全是空格时为真。
    protected boolean clearLine(int a, int b) {
        int w = cols + 2;
        int step;
        // Along a row the index steps by 1; down a column it steps by w, one row at a time.
        if (a / w == b / w) {
            step = 1;
        } else if (a % w == b % w) {
            step = w;
        } else {
            return false;
        }
        // Neighbouring cells leave the loop empty and count as clear.
        for (int i = Math.min(a, b) + step; i < Math.max(a, b); i += step) {
            if (cells[i] != 0) {
                return false;
            }
        }
        return true;
    }

    // 使用道具：0 重新排列、1 强制消除一对、2 提示一对可消除的方块。
    protected void useProp(int kind) {
        // A prop with none left does nothing and is not counted as used.
        if (props[kind] <= 0) {
            return;
        }
        int pair[] = null;
        switch (kind) {
        case 0:
            // A reshuffle clears the pick and the hint, since their cells may now hold other
            // pictures.
            shuffleTiles();
            picked = hintA = hintB = -1;
            break;

        case 1:
            // The picked tile and its twin, or with nothing picked the first tile and its twin.
            pair = new int[] { picked, -1 };
            // The scan stops once a twin is found; when picked is -1, the first nonzero cell
            // becomes pair[0] and the scan goes on for its twin. The pair is removed whether or
            // not a path links it.
            for (int i = 0; i < cells.length && pair[1] < 0; i++) {
                if (cells[i] != 0 && pair[0] < 0) {
                    pair[0] = i;
                } else if (cells[i] != 0 && i != pair[0] && cells[i] == cells[pair[0]]) {
                    pair[1] = i;
                }
            }
            break;

        case 2:
            pair = findPair();
            // With no linkable pair, the hint returns before its count drops, so the player keeps
            // it.
            if (pair == null) {
                return;
            }
            break;
        }
        // Spending marks both the board and the run as having used props, which end checks for the
        // no-prop flags 15, 16 and 17; flags 12, 13 and 14 record each prop kind.
        props[kind]--;
        boardProps = true;
        runProps = true;
        earn(12 + kind);
        if (kind == 1) {
            remove(pair[0], pair[1], null);
        } else if (kind == 2) {
            hintA = pair[0];
            hintB = pair[1];
        }
    }

    // 找出第一对可以连通的方块，没有则返回 null。
    protected int[] findPair() {
        // Pairs are tried in index order, so the hint is the linkable pair whose first cell comes
        // earliest; empty cells fail findPath's first check at once.
        for (int a = 0; a < cells.length; a++) {
            for (int b = a + 1; b < cells.length; b++) {
                if (findPath(a, b) != null) {
                    return new int[] { a, b };
                }
            }
        }
        return null;
    }

    // 随机调换棋盘上剩余方块的位置。
    protected void shuffleTiles() {
        // Gathers the tiles, shuffles them, and writes them back into the same occupied cells, so
        // empty cells and each picture's count are kept.
        byte deck[] = new byte[cells.length];
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != 0) {
                deck[n++] = cells[i];
            }
        }
        // A Fisher-Yates pass: j is drawn from 0..i, so every order of the deck is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte tile = deck[i];
            deck[i] = deck[j];
            deck[j] = tile;
        }
        n = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != 0) {
                cells[i] = deck[n++];
            }
        }
    }

    // 一局结束：0 过关、1 时间到；显示结果并点亮相应成就。
    protected void end(int result) {
        resultType = result;
        boardMode = 5;
        // drawBoard counts resultLeft down for 1500 ms before leaving the board.
        resultLeft = RESULT_MS;
        int mode = PuzzleCanvas.gameMode;
        if (result != 0) {
            // A timeout sets flag 11 in adventure play and flag 4 in a challenge, and no clear
            // achievements follow.
            earn(mode < 2 ? 11 : 4);
            return;
        }
        if (!boardProps) {
            earn(15);
        }
        if (mode < 2) {
            // currentStage counts from 0, so case 14 is the fifteenth stage; clearing it with no
            // props used in the whole run also sets flag 16.
            switch (PuzzleCanvas.currentStage) {
            case 1:
                earn(8);
                break;

            case 4:
                earn(9);
                break;

            case 14:
                earn(10);
                if (!runProps) {
                    earn(16);
                }
                break;
            }
        } else {
            // Challenge levels 0, 1 and 2 set flags 0, 1 and 2; once all three are set, flag 3
            // follows, and a prop-free clear of level 2 sets flag 17.
            earn(mode - 2);
            if (PuzzleCanvas.challengeFlags[0] > 0 && PuzzleCanvas.challengeFlags[1] > 0
                    && PuzzleCanvas.challengeFlags[2] > 0) {
                earn(3);
            }
            if (mode == 4 && !boardProps) {
                earn(17);
            }
        }
    }

    // 点亮第 i 项成就。
    protected void earn(int i) {
        // challengeFlags needs at least 20 entries, since the highest index used is 19.
        PuzzleCanvas.challengeFlags[i] = 1;
    }

    // 格子左上角的 x 坐标：含外圈的棋盘在屏幕上水平居中。
    protected int cellX(int cell) {
        // With cols 8 the ringed board is 160 px wide and starts at x 8; with 10 columns it is 192
        // px wide and starts at -8, so the ring columns fall partly off the 176 px screen.
        return (176 - (cols + 2) * TILE_W) / 2 + cell % (cols + 2) * TILE_W;
    }

    // 格子左上角的 y 坐标：棋盘在顶部信息栏和底部道具栏之间居中。
    protected int cellY(int cell) {
        // Row 0 is the ring, placed one tile above the centred tiles: with 6 rows the ring sits at
        // y 36 and row 1 at 54; with 8 rows, row 1 starts at 36, just below the HUD.
        return 36 + (144 - rows * TILE_H) / 2 - TILE_H + cell / (cols + 2) * TILE_H;
    }

    // 绘制背景、方块、光标、选中、提示、连线和界面信息。
    protected void drawScreen(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        if (tilesShown) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != 0) {
                    g.drawImage(tiles[cells[i] - 1], cellX(i), cellY(i), 0);
                }
            }
            // Marks show only in play, because active is false under an overlay. Later marks draw
            // over earlier ones, so the cursor's white frame shows over a pick or a hint in the
            // same cell.
            if (active) {
                drawMark(g, hintA, 0x00FF00);
                drawMark(g, hintB, 0x00FF00);
                drawMark(g, picked, 0xFFFF00);
                drawMark(g, cursor, 0xFFFFFF);
            }
            if (pathLeft > 0) {
                drawPath(g);
            }
        }
        if (scoring) {
            PuzzleCanvas.drawScoreBox(g, PuzzleCanvas.currentScore, 4, 4);
            g.setColor(0x000000);
            g.fillRect(4, 28, 100, 4);
            g.setColor(0xFFCC00);
            // The bar is 100 * timeLeft / totalTime pixels wide, worked out in long: 60 s left of
            // 200 gives 30.
            g.fillRect(4, 28, (int) ((long) 100 * timeLeft / totalTime), 4);
            // Adding 999 rounds the seconds up, so 1 ms left shows 1 and 0 ms shows 0.
            PuzzleCanvas.drawNumber(g, PuzzleCanvas.wordImages[2], 0, (timeLeft + 999) / 1000, 108, 30,
                    Graphics.VCENTER | Graphics.LEFT);
            if (PuzzleCanvas.gameMode < 2) {
                PuzzleCanvas.drawLevelIcon(g, PuzzleCanvas.currentStage + 1, 142, 2);
            } else {
                int level = PuzzleCanvas.gameMode - 2;
                PuzzleCanvas.drawOptionRow(g, 0, new int[] { 34 + level * 2, 35 + level * 2 }, 144, 14, 21, false);
            }
            for (int i = 0; i < 3; i++) {
                // The prop icons sit 56 px apart, each with its count 20 px to its right.
                g.drawImage(propImages[i], 20 + i * 56, 199, Graphics.VCENTER | Graphics.LEFT);
                PuzzleCanvas.drawNumber(g, PuzzleCanvas.wordImages[2], 0, props[i], 40 + i * 56, 199,
                        Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    // 在格子周围画一个两像素宽的框。
    protected void drawMark(Graphics g, int cell, int color) {
        if (cell < 0) {
            return;
        }
        int x = cellX(cell);
        int y = cellY(cell);
        g.setColor(color);
        // Two nested rectangles make a two-pixel frame inside the 16x18 cell.
        g.drawRect(x, y, TILE_W - 1, TILE_H - 1);
        g.drawRect(x + 1, y + 1, TILE_W - 3, TILE_H - 3);
    }

    // 绘制上一次消除的连线和连击数。
    protected void drawPath(Graphics g) {
        if (path != null) {
            g.setColor(0xFFFFFF);
            // Each corner gets a centred marker and a line back to the previous corner.
            for (int i = 0; i < path.length; i++) {
                int x = cellX(path[i]) + TILE_W / 2;
                int y = cellY(path[i]) + TILE_H / 2;
                if (i > 0) {
                    g.drawLine(cellX(path[i - 1]) + TILE_W / 2, cellY(path[i - 1]) + TILE_H / 2, x, y);
                }
                g.drawImage(PuzzleCanvas.hitImages[0], x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The combo number shows from the second chained removal on, and only while pathLeft
        // holds.
        if (combo > 1) {
            g.drawImage(PuzzleCanvas.hitImages[1], 88, 104, Graphics.RIGHT | Graphics.VCENTER);
            PuzzleCanvas.drawNumber(g, PuzzleCanvas.wordImages[2], 0, combo, 90, 104,
                    Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // 暂停时的准备：上一次消除的连线和连击显示到此结束。
    public void advance() {
        pathLeft = 0;
    }

    // 设为 false 时计时和连击时间停住，回到游戏的第一帧重新开始计时。
    public void setActive(boolean active) {
        this.active = active;
    }

    // 叠加层开始：棋盘停在叠加层之下，回到游戏时恢复显示。
    public void begin() {
        boardMode = 1;
    }

    // 叠加层下的棋盘恢复完整显示（方块和分数）。
    public void reset() {
        scoring = true;
        tilesShown = true;
    }

    // 叠加层下是否显示分数、时间和道具。
    public void setScoring(boolean scoring) {
        this.scoring = scoring;
    }

    // 叠加层下是否显示方块。
    public void setTilesShown(boolean tilesShown) {
        this.tilesShown = tilesShown;
    }

    // 离开本局：连击结束，选中和提示取消，然后由画布存档。
    public void finishRound() {
        // Resets only the chain and the selection; cells, clock and props stay for writeState.
        advance();
        combo = 0;
        chainLeft = 0;
        picked = hintA = hintB = -1;
    }

    // 暂停菜单：棋盘上滑入面板和四个选项，cursor 处的选项带高亮条。
    public void drawPauseMenu(Graphics g, int frame, int cursor) {
        // Once the panel is in place, the rows sit 42 px apart at y 42, 84, 126 and 168.
        int offset = drawOverlay(g, panel, frame);
        for (int i = 0; i < PAUSE_WORDS.length; i++) {
            PuzzleCanvas.drawOptionRow(g, 0, PAUSE_WORDS[i], 56, 42 + i * 42 - offset, 21, i == cursor);
        }
    }

    // 从暂停进入设置时的背景面板。
    public void drawPanel(Graphics g, int frame) {
        drawOverlay(g, panel, frame);
    }

    // 从暂停进入帮助时的背景横幅。
    public void drawBanner(Graphics g, int frame) {
        drawOverlay(g, banner, frame);
    }

    // 画停住的棋盘，再画从上方滑入的叠加图片；返回图片离最终位置的距离。
    protected int drawOverlay(Graphics g, Image image, int frame) {
        drawScreen(g);
        // With introFrames 10, the image starts 208 px up (one screen height), is 104 px up at
        // frame 5, and rests from frame 10 on.
        int offset = (introFrames - Math.min(frame, introFrames)) * 208 / introFrames;
        g.drawImage(image, 88, 104 - offset, Graphics.HCENTER | Graphics.VCENTER);
        return offset;
    }

    // 存档：格子、光标、道具、时间、连击和本轮成就所需的记录。
    public void writeState(DataOutputStream stream) throws IOException {
        // rows and cols go first because readState sizes the cells array from them before reading
        // it.
        stream.writeByte(rows);
        stream.writeByte(cols);
        // The whole ringed array is written raw, (rows + 2) * (cols + 2) bytes.
        stream.write(cells);
        stream.writeShort(cursor);
        for (int i = 0; i < 3; i++) {
            stream.writeByte(props[i]);
        }
        stream.writeInt(timeLeft);
        stream.writeInt(totalTime);
        stream.writeInt(combo);
        stream.writeInt(chainLeft);
        stream.writeBoolean(boardProps);
        stream.writeBoolean(runProps);
    }

    // 读档：按 writeState 的顺序恢复整盘状态。
    public void readState(DataInputStream stream) throws IOException {
        // Fields must be read in exactly writeState's order and widths; readFully throws
        // EOFException if the stream ends too soon.
        rows = stream.readByte();
        cols = stream.readByte();
        cells = new byte[(rows + 2) * (cols + 2)];
        stream.readFully(cells);
        cursor = stream.readShort();
        for (int i = 0; i < 3; i++) {
            props[i] = stream.readByte();
        }
        timeLeft = stream.readInt();
        totalTime = stream.readInt();
        combo = stream.readInt();
        chainLeft = stream.readInt();
        boardProps = stream.readBoolean();
        runProps = stream.readBoolean();
        // ready clears the pick, hint and path and restarts timing on the next frame, while the
        // restored combo and chainLeft keep a chain alive.
        ready();
    }
}
