/*
 * Runs a fixed 176×208 canvas as a byte-coded screen state machine driven by one background
 * thread. The states are title 0, menu and info screens 1–8, game 9, pause 10, overwrite prompt 11
 * and interlude 12. Key and pointer callbacks only record the latest key code or touch point. Each
 * paint then feeds that input through handleKey and handleTouch, draws the current screen, and
 * lets clearInput discard it so a press acts once; the game screen keeps held direction keys.
 * Handlers request a screen change with setNextState, and the thread's changeState applies it at
 * the top of the next loop pass, releasing and loading images and reading or writing record stores
 * according to the old and new state pair. Volume, progress with scores and challenge flags, and a
 * serialized board are each kept as record 1 of the stores "config", "score" and "stage".
 */
import com.mroad.ImageTools;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// 游戏主画布：状态切换、输入处理和各界面绘制。
final class PuzzleCanvas extends FullCanvas implements Runnable {

    // 字体和文字行高
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Spacing between text lines on the help, credits and interlude screens, and the clip height
     * of drawScrollLabel; the extra 2 px keeps lines from touching.
     */
    public static final int lineHeight = smallFont.getHeight() + 2;

    /**
     * Receives back() and quit(): back() is called from the main menu's exit item and the second
     * splash page, and quit() after the run loop ends.
     */
    protected MainMid midlet;
    /**
     * Reopened and closed by each record helper, so between calls this holds only the last,
     * already closed, store.
     */
    protected RecordStore recordStore;
    /**
     * Created once in the constructor and reused for every game; its resources come and go through
     * loadSet and release, not by replacing the object.
     */
    protected GameBoard board;
    /**
     * While true, paint draws only the progress screen and returns, so the screen being left or
     * entered is not drawn while loadState works.
     */
    protected boolean loading;
    /**
     * Starts at -1 so the first changeState pass takes the -1 branch that loads the title
     * resources; static so other classes can read the current screen.
     */
    protected static byte state;
    /**
     * The state that was current before the last change. Settings, help and interlude read it to
     * decide whether they were entered from pause, from the main menu or from the game.
     */
    protected static byte prevState;
    /**
     * Written only by setNextState; if several requests arrive before the next loop pass, the last
     * one wins.
     */
    protected static byte nextState;
    /**
     * Zeroed on every state change and increased once per full paint, so it counts frames since
     * the current screen was entered. It drives animation phases, intro skipping and interlude
     * scrolling.
     */
    public int frameCounter;
    /**
     * Holds the int key code cast to a byte, with -100 meaning no key. The negative soft key codes
     * used here fit unchanged.
     */
    protected byte keyCode;
    /**
     * Last touch point, or -100 when none. -100 lies outside every hit rectangle and fails every
     * 0–176 / 0–208 screen test, so it never triggers anything.
     */
    protected int pointerX;
    protected int pointerY;
    /**
     * Reset to 0 on every key press and increased on each paint, so it counts frames since the
     * last press; passed through to board.drawBoard.
     */
    protected int tick;
    /**
     * Clearing this ends run's loop, after which run calls midlet.quit; the splash page key
     * handler does this.
     */
    protected boolean running = false;
    /**
     * Cleared by hideNotify and set again by showNotify; while false the loop neither applies
     * state changes nor repaints.
     */
    protected boolean visible = false;
    /**
     * Stage index 0–14 that the continue option resumes at and the stage menu shows; saveScores
     * caps it at 14.
     */
    protected int unlockedStage;
    /**
     * Score carried into a continued game; saveScores zeroes it unless the last result type was 2.
     */
    protected int savedScore;
    /**
     * Best score per stage, 15 entries indexed by currentStage; persisted in the score record
     * after unlockedStage and savedScore.
     */
    public static int stageScores[] = new int[15];
    /**
     * Score of the most recent game in modes 2 and above.
     */
    protected int endlessScore;
    public static int bestEndless;
    /**
     * Highest selectable index of the current screen. handleKey rewrites it at the start of each
     * call, and buttonRects, hitTestIndex and the draw methods read it later in the same paint.
     * States 0, 9, 11 and 12 leave the previous value in place.
     */
    protected int maxIndex;
    /**
     * Kept across state changes, so the main menu reopens on the last chosen item.
     */
    protected int menuCursor;
    protected int modeCursor;
    /**
     * Like difficultyCursor and challengeCursor below, reset to 0 on every state change.
     */
    protected int stageCursor;
    protected int difficultyCursor;
    protected int challengeCursor;
    /**
     * Selected settings row; with maxIndex 0 in settings, only row 0 (volume) exists.
     */
    protected int optionSub;
    /**
     * Help and credit pages are 0-based; both reset to 0 on every state change.
     */
    protected int helpPage;
    protected int creditPage;
    /**
     * Kept across state changes, so returning from settings or help to pause leaves the same item
     * selected.
     */
    protected int pauseCursor;
    /**
     * 0–3, cycled by left and right in settings, saved as one byte in "config" and passed to
     * SoundPlayer.playMusic.
     */
    protected int volume;
    /**
     * 0 for a new stage run, 1 for a continued one, 2–4 for difficulty cursor 0–2. saveScores and
     * the pause quit path treat values below 2 as stage progress and higher values as the endless
     * score pair.
     */
    public static int gameMode;
    /**
     * Index into stageScores and the interlude text resource; changeState increments it on the way
     * from game to interlude, and advanceStage goes to the main menu once it exceeds 14.
     */
    public static int currentStage;
    public static int currentScore;
    /**
     * Four title images on the title screen; on the interlude reached from anywhere but the game,
     * replaced by a one-element array with a recoloured first title image.
     */
    protected Image titleImages[];
    /**
     * Index 4 holds the loaded prompt image and indexes 0–3 are copies made with
     * ImageTools.withAlpha at 255, 195, 135 and 75.
     */
    protected Image keyImages[];
    protected Image loadingImages[];
    protected Image menuImages[];
    /**
     * Glyph strips used by drawGlyph; index 2 is the digit strip used by drawScoreBox. Loaded once
     * when the main menu is first entered from the title and never released here.
     */
    public static Image wordImages[];
    /**
     * Ten menu images shared by the static drawing helpers. 1 is the large panel, 2/3 and 7/8 are
     * bar caps and fill, 4/5/6 build the score frame, and 9 sits bottom-left on the challenge
     * screen.
     */
    protected static Image iconImages[];
    /**
     * Per challenge group, [0] is the icon drawn for every challenge and [1] the overlay for
     * completed ones.
     */
    protected static Image tileImages[][];
    /**
     * [0] is the level frame, [1] the small mark and [2] the large mark used by drawLevelIcon.
     */
    protected static Image levelImages[];
    public static Image hitImages[];
    protected Image background;
    /**
     * Lines of the interlude text for the current stage, filled by loadInterludeText and cleared
     * by releaseState(12).
     */
    protected String interludeLines[];
    protected Image doorImages[];
    /**
     * Pixels each door panel has slid outward, from 0 up to the cap of 126.
     */
    protected int doorOffset;
    /**
     * Twenty flags saved and loaded as ints after the endless scores in the score record.
     */
    public static int challengeFlags[] = new int[20];

    /**
     * On the pause screen, switches drawing to SplashScreen.drawDetail and key handling to the
     * detail controls; cleared on quitting to the main menu or with the left soft key.
     */
    protected boolean showingDetail = false;
    /**
     * While true, keys, touches and painting all go to the splash handling only; set by the last
     * main menu item.
     */
    protected boolean splashActive = false;
    /**
     * 0 shows the first splash page and 1 the end page; the right soft key on page 0 moves to page
     * 1.
     */
    protected int splashStage = 0;
    /**
     * Held only until SplashScreen.finished becomes true, then dropped by run.
     */
    protected SplashScreen splash = null;
    /**
     * loadDone/loadTotal is the fraction of the 77-px progress bar drawLoading fills. Both start
     * at 1 so the bar is valid before loadState sets them, and loadTotal must stay nonzero because
     * drawLoading divides by it.
     */
    protected int loadDone = 1;
    protected int loadTotal = 1;
    /**
     * Horizontal offset in pixels of the scrolling challenge description; it can go negative so
     * the text re-enters from the right.
     */
    protected int textScroll = 0;

    // 挑战说明（20项）
    protected static final String challengeNames[] = { "完成容易难度挑战",
            "完成普通难度挑战", "完成困难难度挑战", "完成三种难度的挑战", "挑战模式下游戏失败", "连续消除3次", "连续消除5次",
            "连续消除10次", "完成探险模式前两关", "完成探险模式前五关", "探险模式通关",
            "探险模式下游戏失败", "使用道具重新排列方块", "使用强制消除道具", "使用提示消除道具",
            "不使用任何道具通过关卡", "不使用任何道具通过冒险模式", "不使用任何道具通过困难挑战模式",
            "获得320分", "获得1000分" };

    // 挑战称号（20项）
    protected static final String challengeTitles[] = { "很容易", "还可以",
            "不容易啊", "战神的胜利", "战神的失败", "我消", "我消，我消", "我消，我消，我再消", "探险新人",
            "探险老手", "探险达人", "从头再来", "乾坤大挪移", "我说了算", "神眼", "无需协助", "独行侠", "战神的挑战",
            "320！", "1000！" };

    // 帮助文字行
    protected String helpLines[] = { "          基本规则", "玩家可以将两个相同",
            "图案的方块连接起来", "，连接线不多于三根", "直线，就可以成功将", "方块消除。        ",
            "2、4、6、8键可以控", "制光标的移动。光标", "移动到方块上，按5 ", "键可以选定方块。  ",
            "          消除方式", "使用光标选中方块，", "该方块为“被选中”，", "以发光方式显示；再",
            "次使用光标选中其他", "方块，若该方块与被", "选中的方块图案相同", "，且把第一个方块到",
            "第二个方块连起来，", "中间的直线不超过三", "根，则消掉这一对方", "块。              ",
            "          胜利条件", "将棋盘上面的方块全", "部消除掉。        ", "          记分规则",
            "每消除一次得到10分", "，在短时间内连续消", "除则计算连击，分数", "递增。            ",
            "          道具说明", "游戏共有三种道具，", "每种道具的起始数量", "为三个，分别对应* ",
            "、0、#三个按键。  ", "*键：游戏随机调换 ", "所有方块的位置。  ", "0键：强制消除任意 ",
            "两个图案相同的方块", "#键：提示可以消除 ", "的方块的位置", "          左右软键",
            "左软键：          ", "    暂停菜单，确定", "右软键：          ", "    跳过，返回    " };

    // 制作信息文字行
    protected String creditLines[] = { "游戏开发商        ", "示例数码娱乐      ",
            "工作室            ", "                  ", "客服电话          ",
            "000-00000000      ", "                  ", "客服邮箱          ",
            "svc@studio.example", "                  ", "示例数码娱乐工作室",
            "为《连连          ", "看-玛雅预言电影版 ", "》的软件著作权人  " };

    // 构造函数。初始化并启动主循环线程。
    public PuzzleCanvas(MainMid midlet) {
        this.midlet = midlet;
        // -1 differs from the requested 0, so the first changeState pass runs the -1 branch and
        // loads the title screen.
        state = -1;
        setNextState((byte) 0);
        // The board must exist before the thread starts, because the loop and paint both reach it
        // through handleKey and the draw methods.
        this.board = new GameBoard();
        // All state changes, resource loading and record access run on this thread; painting and
        // input callbacks run on the UI thread.
        Thread thread = new Thread(this);
        thread.start();
    }

    // 主线程：等待启动画面结束，读取配置后进入主循环。
    public final void run() {
        try {
            // The splash screen is constructed here, and the loop below waits until it reports
            // finished before anything else runs.
            if (splash == null) {
                splash = new SplashScreen(midlet, this);
            }

            // Polls every 20 ms; settings and scores are not loaded until the splash sequence
            // ends.
            while (!SplashScreen.finished) {
                sleep(20);
            }
            splash = null;
            // Settings are read before scores; both helpers fall back to defaults when their
            // record store is empty.
            loadSettings("config");
            loadScores("score");
            // volume is the 0..3 value shown on the settings screen and passed to
            // SoundPlayer.playMusic. This line overwrites whatever loadSettings read.
            volume = SplashScreen.musicOn ? 3 : 0;
            SoundPlayer.playMusic(volume);
            // paint draws nothing for the game until running and visible are both true, so this is
            // the point where the title screen becomes visible.
            running = true;
            visible = true;

            // Each pass applies any pending state change, then refresh blocks until paint has run,
            // so one pass is one frame. Only the title (60 ms) and interlude (20 ms) sleep; other
            // screens loop as fast as painting allows.
            while (running) {
                if (visible) {
                    // Must come before refresh so the first frame of a new screen is drawn with
                    // counters already zeroed and its resources loaded.
                    changeState();
                    refresh();
                    switch (state) {
                    case 0:
                        sleep(60);
                        break;

                    case 12:
                        sleep(20);
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception thrown in the loop ends it; control still falls through to
            // midlet.quit.
            exception.printStackTrace();
        }
        // Reached both when running is cleared and after an exception.
        midlet.quit();
    }

    // 键按下：启动画面激活时处理软键，否则记录按键。
    public final void keyPressed(int code) {
        // While the splash is active, input is not recorded for the normal screens at all.
        if (splashActive) {
            if (splashStage == 0) {
                switch (code) {
                case -6: // Left soft
                    splashActive = false;
                    break;

                case -7: // Right soft
                    // The end image is loaded before splashStage becomes 1 so the next paint can
                    // draw the end page.
                    SplashScreen.lastImage = loadImage("/logo/last.png");
                    splashStage = 1;
                    break;
                }
            } else {
                // On the end page either soft key clears running, which ends the main loop and
                // quits; the left key also calls midlet.back first.
                switch (code) {
                case -6: // Left soft
                    midlet.back();
                    running = false;
                    break;

                case -7: // Right soft
                    running = false;
                    break;
                }
            }
        } else {
            // Recorded for the next paint; tick restarts so the board sees frames since this
            // press.
            keyCode = (byte) code;
            tick = 0;
        }
    }

    // 键释放：仅在游戏状态下清空本次 keyCode。
    public final void keyReleased(int code) {
        // Only the game keeps direction keys across frames, so only there must releasing the same
        // key clear it; elsewhere clearInput drops the key after one frame anyway.
        if (state == 9 && code == keyCode) {
            keyCode = -100;
        }
    }

    // 触摸按下：启动画面时把左右下角映射为软键，否则记录坐标。
    protected final void pointerPressed(int x, int y) {
        // Taps in the bottom 23 px act as soft keys: x below 54 as left, above 122 as right,
        // anything between is ignored.
        if (splashActive) {
            if (y > 185) {
                if (x < 54) {
                    keyPressed(-6);
                } else if (x > 122) {
                    keyPressed(-7);
                }
            }
        } else {
            // Stored for handleTouch on the next paint; clearInput resets it to -100 after that
            // frame.
            pointerX = x;
            pointerY = y;
        }
    }

    // 触摸松开：清除坐标。
    protected final void pointerReleased(int x, int y) {
        // Clearing on release keeps an old touch from being handled again if clearInput has not
        // yet run.
        pointerX = -100;
        pointerY = -100;
    }

    // 绘制分发：根据当前 state 将任务路由到 draw 函数（屏幕渲染的统一入口）。
    public final void paint(Graphics graphics) {
        // The splash returns before frameCounter and tick advance, so both stay frozen while it
        // shows.
        if (splashActive) {
            if (splashStage == 0) {
                SplashScreen.drawSplash(graphics);
            } else {
                SplashScreen.drawSplashEnd(graphics);
            }
            return;
        }
        // Before run finishes startup, or while hidden, nothing is drawn but the counters below
        // still advance.
        if (running && visible) {
            // Returns before the counters advance, so loading frames do not count toward the next
            // screen's animation.
            if (loading) {
                drawLoading(graphics);
                return;
            }
            graphics.setFont(smallFont);
            // Input is handled here, before drawing, so a cursor move or confirm shows in the same
            // frame. handleTouch may call handleKey again with a made-up key code.
            handleKey(keyCode);
            handleTouch();
            switch (state) {
            case 0:
                drawTitle(graphics);
                break;

            case 1:
                drawMainMenu(graphics);
                break;

            case 2:
                drawModeMenu(graphics);
                break;

            case 3:
                drawStageMenu(graphics);
                break;

            case 4:
                drawDifficultySelect(graphics);
                break;

            case 5:
                drawChallengeSelect(graphics);
                break;

            case 6:
                drawSettings(graphics);
                break;

            case 7:
                drawHelp(graphics);
                break;

            case 8:
                drawCredits(graphics);
                break;

            case 9:
                drawGame(graphics);
                break;

            case 10:
                drawPause(graphics);
                break;

            case 11:
                drawOverwriteConfirm(graphics);
                break;

            case 12:
                drawInterlude(graphics);
                break;
            }

            // Clearing after drawing lets the draw methods and board.drawBoard see this frame's
            // key and pointer values.
            clearInput();
            drawStateOverlay(graphics);
        }
        // Counts every full paint, including ones that draw nothing because running or visible is
        // false.
        frameCounter++;
        tick++;
    }

    // 隐藏通知：游戏中切换到暂停状态。
    public final void hideNotify() {
        // When the canvas is hidden during play, pause is requested unless board.boardMode is 5.
        // The change is applied only after showNotify, since the loop stops calling changeState
        // while visible is false.
        if (visible) {
            if (state == 9 && board.boardMode != 5) {
                setNextState((byte) 10);
            }
            visible = false;
        }
    }

    // 显示通知：恢复可见标志。
    public final void showNotify() {
        // Setting this lets the run loop resume state changes and repaints.
        if (!visible) {
            visible = true;
        }
    }

    // 处理键盘输入。根据状态切换菜单和游戏操作。
    protected final void handleKey(byte key) {
        // maxIndex comes from the screen's item count. Help and credits use ceil(lines / 7) - 1
        // pages: 46 help lines give 6 + 1 - 1 = 6, so seven pages; 14 credit lines give 2 - 1 + 0
        // = 1, so two pages.
        switch (state) {
        case 1:
            maxIndex = 6;
            break;

        case 2:
            maxIndex = 1;
            break;

        case 3:
            maxIndex = 1;
            break;

        case 4:
            maxIndex = 2;
            break;

        case 5:
            maxIndex = 19;
            break;

        case 6:
            maxIndex = 0;
            break;

        case 7:
            maxIndex = (helpLines.length / 7 - 1) + (helpLines.length % 7 > 0 ? 1 : 0);
            break;

        case 8:
            maxIndex = (creditLines.length / 7 - 1) + (creditLines.length % 7 > 0 ? 1 : 0);
            break;

        case 10:
            maxIndex = 3;
            break;
        }

        // -100 means no key this frame; every branch below ignores it because no case matches it.
        switch (state) {
        case 0:
            // Any real key leaves the title; since clearInput resets keyCode each frame, one press
            // requests the change once.
            if (key != -100) {
                setNextState((byte) 1);
            }
            break;

        case 1:
            switch (key) {
            // '5' and -5 both act as fire. The left soft key also confirms on menu screens.
            case KEY_NUM5: // Fire
            case -6: // Left soft
            case -5: // Fire
                // Items 0–4 open the mode, challenge, settings, help and credits screens; 5 calls
                // midlet.back and 6 restarts the splash sequence.
                switch (menuCursor) {
                case 0:
                    setNextState((byte) 2);
                    break;

                case 1:
                    setNextState((byte) 5);
                    break;

                case 2:
                    setNextState((byte) 6);
                    break;

                case 3:
                    setNextState((byte) 7);
                    break;

                case 4:
                    setNextState((byte) 8);
                    break;

                case 5:
                    midlet.back();
                    break;

                case 6: // Splash
                    splashActive = true;
                    splashStage = 0;
                    break;
                }
                break;

            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                // Down and right both advance and wrap: with maxIndex 6, moving past item 6
                // returns to item 0.
                menuCursor++;
                if (menuCursor > maxIndex) {
                    menuCursor = 0;
                }
                break;

            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = maxIndex;
                }
                break;
            }
            break;

        case 2:
            switch (key) {
            case KEY_NUM5: // Fire
            case -6: // Left soft
            case -5: // Fire
                // Mode 0 leads to the stage menu and mode 1 to difficulty selection; the right
                // soft key returns to the main menu.
                switch (modeCursor) {
                case 0:
                    setNextState((byte) 3);
                    break;

                case 1:
                    setNextState((byte) 4);
                    break;
                }
                break;

            case -7: // Right soft
                setNextState((byte) 1);
                break;

            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                modeCursor++;
                if (modeCursor > maxIndex) {
                    modeCursor = 0;
                }
                break;

            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                modeCursor--;
                if (modeCursor < 0) {
                    modeCursor = maxIndex;
                }
                break;
            }
            break;

        case 3:
            switch (key) {
            case KEY_NUM5: // Fire
            case -6: // Left soft
            case -5: // Fire
                // Item 0 starts a fresh stage run from stage 0 and item 1 resumes the saved one;
                // both read the "stage" record store through hasRecord.
                switch (stageCursor) {
                // 开始游戏
                case 0:
                    gameMode = 0;
                    currentStage = 0;
                    currentScore = 0;
                    // An existing saved board asks for confirmation on state 11 before being
                    // overwritten; otherwise the run starts straight at the interlude.
                    if (hasRecord("stage")) {
                        setNextState((byte) 11);
                    } else {
                        setNextState((byte) 12);
                    }
                    break;

                // 继续游戏
                case 1:
                    // A saved board resumes at unlockedStage with savedScore, going straight to
                    // the game; changeState then reads the board from the "stage" record.
                    if (hasRecord("stage")) {
                        gameMode = 1;
                        currentStage = unlockedStage;
                        currentScore = savedScore;
                        setNextState((byte) 9);
                        break;
                    }

                    // With no saved board, continue acts like a new game but without the overwrite
                    // prompt.
                    gameMode = 0;
                    currentStage = 0;
                    currentScore = 0;
                    setNextState((byte) 12);
                    break;
                }
                break;

            case -7: // Right soft
                setNextState((byte) 2);
                break;

            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                stageCursor++;
                if (stageCursor > maxIndex) {
                    stageCursor = 0;
                }
                break;

            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                stageCursor--;
                if (stageCursor < 0) {
                    stageCursor = maxIndex;
                }
                break;
            }
            break;

        case 4:
            switch (key) {
            case KEY_NUM5: // Fire
            case -6: // Left soft
            case -5: // Fire
                // Difficulty cursor 0, 1 or 2 becomes gameMode 2, 3 or 4.
                gameMode = 2 + difficultyCursor;
                currentStage = 0;
                currentScore = 0;
                setNextState((byte) 9);
                break;

            case -7: // Right soft
                setNextState((byte) 2);
                break;

            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                difficultyCursor++;
                if (difficultyCursor > maxIndex) {
                    difficultyCursor = 0;
                }
                break;

            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                difficultyCursor--;
                if (difficultyCursor < 0) {
                    difficultyCursor = maxIndex;
                }
                break;
            }
            break;

        case 5:
            // The challenge list only browses; no key confirms anything, and the right soft key
            // returns to the main menu.
            switch (key) {
            case -7: // Right soft
                setNextState((byte) 1);
                break;

            case -4:
            case KEY_NUM6:
                challengeCursor++;
                if (challengeCursor > maxIndex) {
                    challengeCursor = 0;
                }
                resetScroll();
                break;

            case -3:
            case KEY_NUM4:
                challengeCursor--;
                if (challengeCursor < 0) {
                    challengeCursor = maxIndex;
                }
                resetScroll();
                break;

            // Down moves one row of four and wraps by the item count: 18 + 4 = 22 exceeds 19, so
            // 22 - 20 = 2, keeping the same column because 20 is a multiple of 4.
            case -2:
            case KEY_NUM8:
                challengeCursor += 4;
                if (challengeCursor > maxIndex) {
                    challengeCursor -= maxIndex + 1;
                }
                resetScroll();
                break;

            case -1:
            case KEY_NUM2:
                challengeCursor -= 4;
                if (challengeCursor < 0) {
                    challengeCursor += maxIndex + 1;
                }
                resetScroll();
                break;
            }
            break;

        case 6:
            // Entered from pause, the board's intro animation runs first; until frameCounter
            // reaches board.introFrames any key only jumps to its end instead of acting.
            if (prevState == 10 && frameCounter < board.introFrames) {
                if (key != -100) {
                    frameCounter = board.introFrames;
                }
            } else {
                switch (key) {
                case -7: // Right soft
                    // Leaving saves the volume to "config", applies it to the music and returns to
                    // whichever screen opened settings.
                    saveSettings("config");
                    SoundPlayer.playMusic(volume);
                    setNextState(prevState);
                    break;

                // Only row 0 (the volume) exists, since maxIndex is 0. Left and right cycle
                // volume through 0..3.
                case -4:
                case KEY_NUM6:
                    switch (optionSub) {
                    case 0:
                        volume++;
                        if (volume > 3) {
                            volume = 0;
                        }
                        break;
                    }
                    break;

                case -3:
                case KEY_NUM4:
                    switch (optionSub) {
                    case 0:
                        volume--;
                        if (volume < 0) {
                            volume = 3;
                        }
                        break;
                    }
                    break;

                case -2:
                case KEY_NUM8:
                    optionSub++;
                    if (optionSub > maxIndex) {
                        optionSub = 0;
                    }
                    break;

                case -1:
                case KEY_NUM2:
                    optionSub--;
                    if (optionSub < 0) {
                        optionSub = maxIndex;
                    }
                    break;
                }
            }
            break;

        case 7:
            // Same intro skip as settings when help is opened from pause.
            if (prevState == 10 && frameCounter < board.introFrames) {
                if (key != -100) {
                    frameCounter = board.introFrames;
                }
            } else {
                switch (key) {
                // Returns to the main menu or pause, whichever opened help.
                case -7: // Right soft
                    setNextState(prevState);
                    break;

                case -4:
                case -2:
                case KEY_NUM6:
                case KEY_NUM8:
                    helpPage++;
                    if (helpPage > maxIndex) {
                        helpPage = 0;
                    }
                    break;

                case -3:
                case -1:
                case KEY_NUM2:
                case KEY_NUM4:
                    helpPage--;
                    if (helpPage < 0) {
                        helpPage = maxIndex;
                    }
                    break;
                }
            }
            break;

        case 8:
            switch (key) {
            case -7: // Right soft
                setNextState(prevState);
                break;

            case -4:
            case -2:
            case KEY_NUM6:
            case KEY_NUM8:
                creditPage++;
                if (creditPage > maxIndex) {
                    creditPage = 0;
                }
                break;

            case -3:
            case -1:
            case KEY_NUM2:
            case KEY_NUM4:
                creditPage--;
                if (creditPage < 0) {
                    creditPage = maxIndex;
                }
                break;
            }
            break;

        case 10:
            // The pause panel also plays board's intro animation first, skippable with any key.
            if (frameCounter < board.introFrames) {
                if (key != -100) {
                    frameCounter = board.introFrames;
                }
            } else {
                // In the detail view, the right soft key quits to the main menu and the left
                // returns to the pause menu.
                if (showingDetail) {
                    switch (key) {
                    case -7: // Right soft
                        setNextState((byte) 1);
                        break;

                    case -6: // Left soft
                        showingDetail = false;
                        break;
                    }
                } else {
                    switch (key) {
                    // Outside the detail view, the right soft key resumes play directly; item 0
                    // does the same.
                    case -7: // Right soft
                        setNextState((byte) 9);
                        break;

                    case KEY_NUM5: // Fire
                    case -6: // Left soft
                    case -5: // Fire
                        switch (pauseCursor) {
                        case 0:
                            setNextState((byte) 9);
                            break;

                        case 1:
                            setNextState((byte) 6);
                            break;

                        case 2:
                            setNextState((byte) 7);
                            break;

                        case 3:
                            showingDetail = true;
                            break;
                        }
                        break;

                    case -4:
                    case -2:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        pauseCursor++;
                        if (pauseCursor > maxIndex) {
                            pauseCursor = 0;
                        }
                        break;

                    case -3:
                    case -1:
                    case KEY_NUM2:
                    case KEY_NUM4:
                        pauseCursor--;
                        if (pauseCursor < 0) {
                            pauseCursor = maxIndex;
                        }
                        break;
                    }
                }
            }
            break;

        case 11:
            switch (key) {
            // Left soft cancels back to the stage menu; right soft accepts the overwrite and goes
            // on to the interlude, matching the two button images drawStateOverlay places there.
            case -6: // Left soft
                setNextState((byte) 3);
                break;

            case -7: // Right soft
                setNextState((byte) 12);
                break;
            }
            break;

        case 12:
            // Only the right soft key skips the interlude; otherwise advanceStage is called by the
            // scrolling text once it ends.
            switch (key) {
            case -7: // Right soft
                advanceStage();
                break;
            }
            break;
        }
    }

    // 处理触摸输入：选中或确认选项，底部左右角映射为软键。
    protected final void handleTouch() {
        // Uses maxIndex as set by handleKey earlier in this same paint, so the hit rectangles
        // match the current screen.
        int touchIndex = hitTestIndex(state);

        switch (state) {
        case 0:
            // Any touch inside the screen acts as a confirm, which leaves the title like a key
            // press.
            if (pointerX > 0 && pointerX < 176 && pointerY > 0 && pointerY < 208) {
                handleKey((byte) -5);
            }
            break;

        case 1:
            if (touchIndex >= 0) {
                // The first tap on an item selects it and a second tap on the same item confirms
                // it with a synthetic fire key.
                if (menuCursor == touchIndex) {
                    handleKey((byte) -5);
                } else {
                    menuCursor = touchIndex;
                }
            }
            break;

        case 2:
            if (touchIndex >= 0) {
                if (modeCursor == touchIndex) {
                    handleKey((byte) -5);
                } else {
                    modeCursor = touchIndex;
                }
            }
            break;

        case 3:
            if (touchIndex >= 0) {
                if (stageCursor == touchIndex) {
                    handleKey((byte) -5);
                } else {
                    stageCursor = touchIndex;
                }
            }
            break;

        case 4:
            if (touchIndex >= 0) {
                if (difficultyCursor == touchIndex) {
                    handleKey((byte) -5);
                } else {
                    difficultyCursor = touchIndex;
                }
            }
            break;

        case 5:
            // Taps only move the cursor here, since the challenge screen has nothing to confirm.
            if (touchIndex >= 0 && challengeCursor != touchIndex) {
                challengeCursor = touchIndex;
                resetScroll();
            }
            break;

        case 6:
            if (prevState == 10 && frameCounter < board.introFrames) {
                if (pointerX > 0 && pointerX < 176 && pointerY > 0 && pointerY < 208) {
                    frameCounter = board.introFrames;
                }
            } else if (touchIndex >= 0) {
                // Settings rectangles come in groups of four per row: index 2 gives row 2 / 4 = 0
                // and volume 2 % 4 = 2.
                optionSub = touchIndex / 4;
                switch (optionSub) {
                case 0:
                    volume = touchIndex % 4;
                    break;
                }
            }
            break;

        case 7:
            if (prevState == 10 && frameCounter < board.introFrames) {
                if (pointerX > 0 && pointerX < 176 && pointerY > 0 && pointerY < 208) {
                    frameCounter = board.introFrames;
                }
            } else if (pointerX > 0 && pointerX < 176 && pointerY > 0 && pointerY < 208) {
                // Any tap turns to the next page, using the same wraparound as the right and down
                // keys.
                handleKey((byte) -4);
            }
            break;

        case 8:
            if (pointerX > 0 && pointerX < 176 && pointerY > 0 && pointerY < 208) {
                handleKey((byte) -4);
            }
            break;

        case 10:
            if (frameCounter < board.introFrames) {
                if (pointerX > 0 && pointerX < 176 && pointerY > 0 && pointerY < 208) {
                    frameCounter = board.introFrames;
                }
            } else if (touchIndex >= 0) {
                if (pauseCursor == touchIndex) {
                    handleKey((byte) -5);
                } else {
                    pauseCursor = touchIndex;
                }
            }
            break;
        }

        switch (state) {
        case 1: // MAIN_MENU
        case 2:
        case 3:
        case 4:
        case 5: // CHALL_MENU
        case 6: // SETTINGS
        case 7: // HELP
        case 8: // CREDITS
        case 10:
        case 11:
        case 12: // INTERLUDE
            // Runs after the switch above with the same pointer values, so a tap in a corner zone
            // can also have selected an item or turned a page in the same frame.
            if (pointerY > 185) {
                if (pointerX < 54) {
                    handleKey((byte) -6);
                } else if (pointerX > 122) {
                    handleKey((byte) -7);
                }
            }
            break;

        default:
            break;
        }
    }

    // 返回触摸点命中的选项下标，未命中返回 -1。
    protected final int hitTestIndex(byte state) {
        switch (state) {
        case 1: // MAIN_MENU
        case 2:
        case 3:
        case 4:
        case 5: // CHALL_MENU
        case 6: // SETTINGS
        case 10:
            int rects[][] = buttonRects(state);
            if (rects == null) {
                return -1;
            }

            // Settings has four volume cells per row, so with maxIndex 0 it tests four rectangles.
            int count = maxIndex + 1;
            if (state == 6) {
                count *= 4;
            }
            for (int i = 0; i < count; i++) {
                // Strict comparisons mean a tap exactly on a rectangle's edge misses; the first
                // matching rectangle wins.
                if (pointerX > rects[i][0] && pointerX < rects[i][0] + rects[i][2] && pointerY > rects[i][1]
                        && pointerY < rects[i][1] + rects[i][3]) {
                    return i;
                }
            }
            break;
        }

        return -1;
    }

    // 计算各状态下可点击选项的区域（x, y, 宽, 高）。
    protected final int[][] buttonRects(byte state) {
        int rects[][] = null;
        switch (state) {
        case 1: // MAIN_MENU
            // Each rectangle is x, y, width and height; the states not listed return null, which
            // hitTestIndex treats as no hit.
            rects = new int[maxIndex + 1][4];
            for (int i = 0; i <= maxIndex; i++) {
                rects[i][0] = 46;
                // Rows are centred vertically: with maxIndex 6, 7 × 21 + 6 × 7 = 189, (208 - 189)
                // / 2 = 9, so row i's top is 9 + 28i. drawMainMenu centres rows at 19 + 28i,
                // inside each 21-px rectangle.
                rects[i][1] = (208 - (maxIndex + 1) * 21 - maxIndex * 7) / 2 + i * 28;
                rects[i][2] = 84;
                rects[i][3] = 21;
            }
            break;

        case 2:
            rects = new int[maxIndex + 1][4];
            for (int i = 0; i <= maxIndex; i++) {
                // The rectangle is sized from iconImages[1] and centred on y = 72 + i*73. It must
                // match drawModeMenu, which places rows at 67 + i*73.
                rects[i][0] = 40 - (iconImages[1].getWidth() - 96) / 2;
                rects[i][1] = 72 + i * 73 - iconImages[1].getHeight() / 2;
                rects[i][2] = iconImages[1].getWidth();
                rects[i][3] = iconImages[1].getHeight();
            }
            break;

        case 3:
            rects = new int[maxIndex + 1][4];
            for (int i = 0; i <= maxIndex; i++) {
                rects[i][0] = 46;
                // Top is 10 px above the row centre 30 + 30i used by drawStageMenu.
                rects[i][1] = 30 + i * 30 - 10;
                rects[i][2] = 84;
                rects[i][3] = 21;
            }
            break;

        case 4:
            rects = new int[maxIndex + 1][4];
            for (int i = 0; i <= maxIndex; i++) {
                // Covers both glyphs of a difficulty row, from 56 to 119, with the top 10 px above
                // the row centre 90 + 30i.
                rects[i][0] = 56;
                rects[i][1] = 90 + i * 30 - 10;
                rects[i][2] = 63;
                rects[i][3] = 21;
            }
            break;

        case 5: // CHALL_MENU
            rects = new int[maxIndex + 1][4];
            for (int i = 0; i <= maxIndex; i++) {
                // Four columns 39 px apart and rows 21 px apart; index 5 gives x 18 + 39 = 57 and
                // y 49 + 21 - 10 = 60, matching the icon centred at x + 10 in drawChallengeSelect.
                rects[i][0] = 18 + i % 4 * 39;
                rects[i][1] = 49 + i / 4 * 21 - 10;
                rects[i][2] = 21;
                rects[i][3] = 21;
            }
            break;

        case 6: // SETTINGS
            rects = new int[(maxIndex + 1) * 4][4];
            for (int i = 0; i <= maxIndex; i++) {
                for (int j = 0; j < 4; j++) {
                    // The x values for j = 0..3 are 46, 67, 88 and 109, matching the bar positions
                    // 35 + (volume+1)*21 in drawSettings. Row 0 has its top at 32 + 3*21 = 95.
                    rects[i * 4 + j][0] = 4 + ((j + 1) + 1) * 21;
                    rects[i * 4 + j][1] = 32 + (2 + i * 2 + 1) * 21;
                    rects[i * 4 + j][2] = 21;
                    rects[i * 4 + j][3] = 21;
                }
            }
            break;

        case 10:
            rects = new int[maxIndex + 1][4];
            for (int i = 0; i <= maxIndex; i++) {
                rects[i][0] = 46;
                // Rows are 42 px apart starting at y = 32. These rectangles must line up with what
                // board.drawPauseMenu draws.
                rects[i][1] = 32 + (0 + i * 2) * 21;
                rects[i][2] = 84;
                rects[i][3] = 21;
            }
            break;
        }
        return rects;
    }

    // 清空当前状态的输入（per-state flush），防重复触发。
    protected final void clearInput() {
        // Every screen but the game forgets the key after one frame, so holding a key does not
        // repeat menu moves.
        switch (state) {
        case 0: // TITLE
        case 1: // MAIN_MENU
        case 2:
        case 3:
        case 4:
        case 5: // CHALL_MENU
        case 6: // SETTINGS
        case 7: // HELP
        case 8: // CREDITS
        case 10:
        case 11:
        case 12: // INTERLUDE
            keyCode = -100;
            break;

        case 9: // GAME
            // In the game a held direction key stays in keyCode, so drawBoard keeps receiving it
            // each frame until keyReleased clears it.
            switch (keyCode) {
            // 方向键保持按下状态
            case KEY_NUM4:
            case KEY_NUM2:
            case KEY_NUM6:
            case KEY_NUM8:
            case -4:
            case -3:
            case -2:
            case -1:
                break;

            // The early return skips the shared pointer reset below only because it already did
            // the same reset.
            default:
                keyCode = -100;
                pointerX = -100;
                pointerY = -100;
                return;
            }
        }
        // Pointer input is cleared after every frame on every screen.
        pointerX = -100;
        pointerY = -100;
    }

    // 绘制软键按钮。
    protected final void drawStateOverlay(Graphics graphics) {
        // Draws soft-key button images over the finished screen in the bottom corners, where the
        // touch soft-key zones are.
        switch (state) {
        case 0: // TITLE
            break;

        case 1: // MAIN_MENU
            break;

        case 2:
        case 3:
        case 4:
        case 5: // CHALL_MENU
        case 6: // SETTINGS
        case 7: // HELP
        case 8: // CREDITS
            // Sub-screens show one bottom-right button image, the one for the right soft key that
            // goes back.
            graphics.drawImage(menuImages[2], 176,
                    208, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 9: // GAME
            break;

        case 10:
            // The detail view draws its own screen, so no button image goes over it.
            if (showingDetail) {
                break;
            }
            graphics.drawImage(menuImages[2], 176,
                    208, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 11:
            // The overwrite prompt shows both soft keys, as both have actions there.
            graphics.drawImage(menuImages[0], 0,
                    208, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(menuImages[1], 176,
                    208, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 12: // INTERLUDE
            graphics.drawImage(menuImages[3], 176,
                    208, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        }
    }

    // 标题画面：背景、闪烁图层、标题和渐变的按键提示。
    protected final void drawTitle(Graphics g) {
        // Halving frameCounter makes each animation step last two paints.
        int frame = frameCounter / 2;

        g.drawImage(titleImages[0], 0, 0, 0);
        // frame % 3 shows layers 1, 2 and then none, a three-step flicker over the background.
        if (frame % 3 < 2) {
            g.drawImage(titleImages[frame % 3 + 1], 29, 0, 0);
        }
        g.drawImage(titleImages[3], 88, 53, Graphics.HCENTER | Graphics.VCENTER);
        // |4 - frame % 9| walks 4, 3, 2, 1, 0, 1, 2, 3, 4, so the prompt cycles through the
        // original and its four alpha copies and back every 18 paints.
        g.drawImage(keyImages[Math.abs(4 - frame % 9)], 88, 208,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    // 主菜单：背景和各菜单项，当前项带高亮条。
    protected final void drawMainMenu(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        // Each row passes drawOptionRow four glyph indexes into wordImages[0]; only the row under
        // menuCursor gets the highlight bar.
        for (int i = 0; i <= maxIndex; i++) {
            // Row centre is 10 px below the top used by buttonRects, so drawing and tap areas line
            // up.
            int y = (208 - (maxIndex + 1) * 21 - maxIndex * 7) / 2 + 10 + i * 28;
            switch (i) {
            case 0:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 0, 1, 6, 7 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 0, 1, 6, 7 }, 56, y, 21, false);
                break;

            case 1:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 2, 3, 4, 5 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 2, 3, 4, 5 }, 56, y, 21, false);
                break;

            case 2:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 6, 7, 8, 9 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 6, 7, 8, 9 }, 56, y, 21, false);
                break;

            case 3:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 10, 11, 12, 13 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 10, 11, 12, 13 }, 56, y, 21, false);
                break;

            case 4:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 14, 15, 16, 17 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 14, 15, 16, 17 }, 56, y, 21, false);
                break;

            case 5:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 48, 49, 50, 51 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 48, 49, 50, 51 }, 56, y, 21, false);
                break;

            case 6:
                if (i == menuCursor) {
                    drawOptionRow(g, 0, new int[] { 18, 19, 6, 7 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 18, 19, 6, 7 }, 56, y, 21, false);
                break;
            }
        }
    }

    // 模式选择菜单：两个大按钮，当前项带高亮条。
    protected final void drawModeMenu(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        for (int i = 0; i <= maxIndex; i++) {
            // Rows are 73 px apart, centred at 67 and 140 for the two large mode panels.
            int y = 67 + i * 73;
            switch (i) {
            case 0:
                if (i == modeCursor) {
                    drawOptionRow(g, 1, new int[] { 0, 1, 2, 3 }, 52, y, 24, true);
                    break;
                }
                drawOptionRow(g, 1, new int[] { 0, 1, 2, 3 }, 52, y, 24, false);
                break;

            case 1:
                if (i == modeCursor) {
                    drawOptionRow(g, 1, new int[] { 4, 5, 2, 3 }, 52, y, 24, true);
                    break;
                }
                drawOptionRow(g, 1, new int[] { 4, 5, 2, 3 }, 52, y, 24, false);
                break;
            }
        }
    }

    // 关卡菜单：两个选项、当前关卡图标、存档分数和该关最高分。
    protected final void drawStageMenu(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        for (int i = 0; i <= maxIndex; i++) {
            int y = 30 + i * 30;
            switch (i) {
            case 0:
                if (i == stageCursor) {
                    drawOptionRow(g, 0, new int[] { 20, 21, 2, 3 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 20, 21, 2, 3 }, 56, y, 21, false);
                break;

            case 1:
                if (i == stageCursor) {
                    drawOptionRow(g, 0, new int[] { 22, 23, 2, 3 }, 56, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 22, 23, 2, 3 }, 56, y, 21, false);
                break;
            }
        }

        // The icon shows unlockedStage + 1, so stages are shown 1-based, centred horizontally at y
        // 81.
        drawLevelIcon(g, unlockedStage + 1,
                (176 - levelImages[0].getWidth()) / 2, 81);

        for (int i = 0; i < 2; i++) {
            int y = 130 + i * 30;
            switch (i) {
            case 0: {
                drawOptionRow(g, 0, new int[] { 24, 25 }, 34, y, 21, false);
                // Centres the score box in a 63-px slot: the box is 8 px per digit plus 13, so 120
                // gives (63 - 37) / 2 = 13 and the box starts at x 79.
                int addWidth = (63 - (digitCount(savedScore, 10) * 8 + 13)) / 2;
                drawScoreBox(g, savedScore, 66 + addWidth, y - 10);
                drawOptionRow(g, 0, new int[] { 26 }, 139, y, 21, false);
                break;
            }

            case 1: {
                drawOptionRow(g, 0, new int[] { 28, 29 }, 34, y, 21, false);
                // Second row shows the best score recorded for the stage a continued game would
                // resume.
                int addWidth = (63 - (digitCount(stageScores[unlockedStage], 10) * 8 + 13)) / 2;
                drawScoreBox(g, stageScores[unlockedStage], 66 + addWidth, y - 10);
                drawOptionRow(g, 0, new int[] { 26 }, 139, y, 21, false);
                break;
            }
            }
        }
    }

    // 挑战难度选择：标题和三个难度选项。
    protected final void drawDifficultySelect(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        // Header panel at y 43 above the three difficulty rows.
        drawOptionRow(g, 1, new int[] { 13, 14, 15, 16 }, 52, 43, 24, false);
        for (int i = 0; i <= maxIndex; i++) {
            int y = 90 + i * 30;
            switch (i) {
            case 0:
                if (i == difficultyCursor) {
                    drawOptionRow(g, 0, new int[] { 34 }, 66, y, 21, true);
                    drawOptionRow(g, 0, new int[] { 35 }, 108, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 34 }, 66, y, 21, false);
                drawOptionRow(g, 0, new int[] { 35 }, 108, y, 21, false);
                break;

            case 1:
                if (i == difficultyCursor) {
                    drawOptionRow(g, 0, new int[] { 36 }, 66, y, 21, true);
                    drawOptionRow(g, 0, new int[] { 37 }, 108, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 36 }, 66, y, 21, false);
                drawOptionRow(g, 0, new int[] { 37 }, 108, y, 21, false);
                break;

            case 2:
                if (i == difficultyCursor) {
                    drawOptionRow(g, 0, new int[] { 38 }, 66, y, 21, true);
                    drawOptionRow(g, 0, new int[] { 39 }, 108, y, 21, true);
                    break;
                }
                drawOptionRow(g, 0, new int[] { 38 }, 66, y, 21, false);
                drawOptionRow(g, 0, new int[] { 39 }, 108, y, 21, false);
                break;
            }
        }
    }

    // 挑战一览：4 列图标（已完成的加亮），下方显示当前挑战的称号和说明。
    protected final void drawChallengeSelect(Graphics g) {
        g.drawImage(background, 0, 0, 0);

        // The bar is drawn first, with length 0, so only its two end caps appear, framing the
        // selected cell under the icons.
        drawBar(g, 0, 18 + challengeCursor % 4 * 39 + 10, 49 + challengeCursor
                / 4 * 21, 0);

        drawOptionRow(g, 1, new int[] { 25, 26, 27, 28 }, 56, 20, 24, false);
        for (int i = 0; i <= maxIndex; i++) {
            int type;
            // Challenges are grouped for their icon images: 0–4 group 0, 5–7 group 1, 8–11 group
            // 2, 12–17 group 3 and 18–19 group 4.
            if (i < 5) {
                type = 0;
            } else if (i < 8) {
                type = 1;
            } else if (i < 12) {
                type = 2;
            } else if (i < 18) {
                type = 3;
            } else {
                type = 4;
            }
            int x = 18 + i % 4 * 39 + 10;
            int y = 49 + i / 4 * 21;
            g.drawImage(tileImages[type][0], x, y,
                    Graphics.HCENTER | Graphics.VCENTER);
            // A challenge counts as completed when its challengeFlags entry is positive, which
            // draws the lit overlay.
            if (challengeFlags[i] > 0) {
                g.drawImage(tileImages[type][1], x, y,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        g.drawImage(iconImages[9], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        // Title and description of the selected challenge go below the grid; the description
        // scrolls when wider than the screen.
        drawColoredText(g, challengeTitles[challengeCursor], 88, 144,
                Graphics.TOP | Graphics.HCENTER, 0x0B0000, 0x5D2E00);
        drawScrollLabel(g, challengeNames[challengeCursor], 0, 164, 176,
                0x0B0000, 0x5D2E00);
    }

    // 设置界面：从暂停进入时先播放面板动画，再绘制音量选项。
    protected final void drawSettings(Graphics g) {
        // Entered from pause, the board's panel animation is the background; from the main menu
        // the menu background is used.
        if (prevState == 10) {
            board.drawPanel(g, frameCounter);
        } else {
            g.drawImage(background, 0, 0, 0);
        }
        // The options appear only after the pause intro has finished, or at once when opened from
        // the main menu.
        if (prevState == 10 && frameCounter >= board.introFrames
                || prevState == 1) {
            drawOptionRow(g, 1, new int[] { 9, 10, 11, 12 }, 56, 32, 24, false);
            for (int i = 0; i <= maxIndex; i++) {
                int y = 42 + (2 + i * 2) * 21;
                switch (i) {
                case 0:
                    drawOptionRow(g, 0, new int[] { 44, 45 }, 35, y, 21, false);
                    if (i == optionSub) {
                        // The selected row's bar shows on 6 of every 10 frames, so the current
                        // volume blinks.
                        if (frameCounter % 10 > 3) {
                            // Volume 0 puts the bar at x 56 and volume 3 at x 119, 21 px per step.
                            drawBar(g, 0, 35 + (volume + 1) * 21, y + 21, 0);
                        }
                        break;
                    }
                    drawBar(g, 0, 35 + (volume + 1) * 21, y + 21, 0);
                    break;
                }

                drawOptionRow(g, 0, new int[] { 14 }, 56, y + 21, 21, false);
                // The three boxes hold the digits 1, 2 and 3 as the volume labels beside label
                // glyph 14 at x 56.
                drawScoreBox(g, 1, 67, y + 21 - 10);
                drawScoreBox(g, 2, 88, y + 21 - 10);
                drawScoreBox(g, 3, 109, y + 21 - 10);
            }
        }
    }

    // 帮助：分页显示帮助文本（每页 7 行）。
    protected final void drawHelp(Graphics g) {
        if (prevState == 10) {
            board.drawBanner(g, frameCounter);
        } else {
            g.drawImage(background, 0, 0, 0);
        }
        if (prevState == 10 && frameCounter >= board.introFrames
                || prevState == 1) {
            drawOptionRow(g, 0, new int[] { 10, 11, 12, 13 }, 56, 20, 21, false);
            // Left margin centres a column nine wide glyphs wide; each help line is laid out to
            // that width.
            int addWidth = (176 - smallFont.stringWidth("一二三四五六七八九")) / 2;
            g.setColor(238, 210, 150);
            for (int i = helpPage * 7; i < Math.min((helpPage + 1) * 7,
                    helpLines.length); i++) {
                g.drawString(helpLines[i], addWidth,
                        40 + (i - helpPage * 7) * lineHeight, 0);
            }
            // Page indicator as current / total, both 1-based, at the bottom centre.
            g.drawString(new StringBuffer().append(helpPage + 1).append("/")
                    .append(maxIndex + 1).toString(), 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // 制作信息：分页显示 creditLines（每页 7 行）。
    protected final void drawCredits(Graphics g) {
        g.drawImage(background, 0, 0, 0);

        drawOptionRow(g, 0, new int[] { 14, 15, 16, 17 }, 56, 20, 21, false);
        int addWidth = (176 - smallFont.stringWidth("一二三四五六七八九")) / 2;
        g.setColor(218, 170, 110);
        // Same seven-line paging as help, over the credit lines.
        for (int i = creditPage * 7; i < Math.min((creditPage + 1) * 7,
                creditLines.length); i++) {
            g.drawString(creditLines[i], addWidth, 40 + (i - creditPage * 7)
                    * lineHeight, 0);
        }
        g.drawString(
                new StringBuffer().append(creditPage + 1).append("/")
                .append(maxIndex + 1).toString(), 88, 208,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    // 主游戏：调用 GameBoard.drawBoard(g, key, tick, pointerX, pointerY)
    protected final void drawGame(Graphics g) {
        // The board gets the raw key code, frames since the last press and the touch point, all
        // before clearInput resets them.
        board.drawBoard(g, keyCode, tick, pointerX, pointerY);
    }

    // 暂停界面：若 showingDetail 则绘制详细内容，否则绘制菜单面板。
    protected final void drawPause(Graphics g) {
        if (showingDetail) {
            // The detail view is drawn by SplashScreen.drawDetail.
            SplashScreen.drawDetail(g);
        } else {
            board.drawPauseMenu(g, frameCounter, pauseCursor);
        }
    }

    // 覆盖存档确认画面。
    protected final void drawOverwriteConfirm(Graphics g) {
        g.drawImage(background, 0, 0, 0);

        // The prompt panel is centred vertically using the large panel's height.
        int y = (208 - iconImages[1].getHeight()) / 2;
        drawOptionRow(g, 1, new int[] { 6, 7, 8, 9, 10 }, 45, y, 24, false);
    }

    // 过场：关卡之间显示开门动画，否则显示滚动剧情文字。
    protected final void drawInterlude(Graphics g) {
        // An interlude that follows a game gets the black background and door animation; one that
        // starts a run uses the title background.
        if (prevState == 9) {
            drawInterludeScreen(g);
        } else {
            drawScrollingText(g);
        }
    }

    // 在标题背景上向上滚动剧情文字，滚完后进入下一阶段。
    protected final void drawScrollingText(Graphics g) {
        g.drawImage(titleImages[0], 0, 0, 0);

        int finalFrame = 107 + interludeLines.length * lineHeight;
        // Exact equality fires once; the frame is still drawn, and the change is applied on the
        // next loop pass when frameCounter resets.
        if (frameCounter == finalFrame) {
            advanceStage();
        }
        // The clip limits the text to a 107-px band; it is reset to the full screen afterwards for
        // the overlay buttons.
        g.setClip(0, 69, 176, 107);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < interludeLines.length; i++) {
            g.drawString(interludeLines[i], 88, 176 - frameCounter + i
                    * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 176, 208);
    }

    // 黑底滚动剧情文字，上面叠加开门动画。
    protected final void drawInterludeScreen(Graphics g) {
        int finalFrame = 107 + interludeLines.length * lineHeight;
        // Restarting the doors on the first frame matters because doorOffset is kept between
        // interludes.
        if (frameCounter == 0) {
            doorOffset = 0;
        } else if (frameCounter == finalFrame) {
            advanceStage();
        }
        // Black fill replaces the title background, which is not loaded when coming from the game.
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        g.setClip(0, 69, 176, 107);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < interludeLines.length; i++) {
            g.drawString(interludeLines[i], 88, 176 - frameCounter + i
                    * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 176, 208);
        // The doors are drawn last so they cover the text until they have slid apart.
        drawDoorTransition(g);
    }

    // 加载页：黑底、加载框和按 loadDone/loadTotal 裁剪的进度条。
    protected final void drawLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);

        // The frame is centred horizontally and sits 6 px above the bottom edge.
        int x = (176 - loadingImages[0].getWidth()) / 2;
        int y = 208 - loadingImages[0].getHeight() - 6;
        g.drawImage(loadingImages[0], x, y, 0);
        // The fill image is clipped to 77 × done / total px: at 3 of 10 steps, 231 / 10 = 23 px.
        g.setClip(x + 7, y + 14, 77 * loadDone / loadTotal, 4);
        g.drawImage(loadingImages[1], x + 7, y + 14, 0);
    }

    // 设置下一状态，由 changeState 在主循环中执行切换。
    public static final void setNextState(byte state) {
        // Only records the request; the switch happens at the next changeState pass, not
        // immediately.
        nextState = state;
    }

    // 状态切换：重置计数器和输入，按新旧状态释放和加载资源。
    protected final void changeState() {
        // Only menuCursor, modeCursor and pauseCursor keep their positions across state
        // changes; the other cursors and pages reset.
        if (nextState != state) {
            // Every screen starts with zeroed animation counters and no pending input.
            frameCounter = 0;
            keyCode = -100;
            pointerX = pointerY = -100;

            stageCursor = 0;
            difficultyCursor = 0;
            challengeCursor = 0;

            creditPage = 0;
            helpPage = 0;
            // The branch is chosen by the state being left and then by the one being entered;
            // pairs not listed only get the resets above.
            switch (state) {
            case -1: // NONE
                loadState((byte) 0); // TITLE
                break;

            case 0: // TITLE
                releaseState((byte) 0); // TITLE
                loadState((byte) 1); // MAIN_MENU
                break;

            case 3:
                switch (nextState) {
                case 9: // GAME
                    releaseState((byte) 1); // MAIN_MENU
                    loadState((byte) 9); // GAME
                    // This branch is the continue path, so the board comes from the saved "stage"
                    // record.
                    loadGame("stage");
                    SoundPlayer.playSound(0);
                    break;

                // This branch is a new game with no saved board, so nothing is released but the
                // menu background.
                case 12: // INTERLUDE
                    releaseState((byte) 1); // MAIN_MENU
                    loadState((byte) 12); // INTERLUDE
                    break;
                }
                break;

            case 4:
                switch (nextState) {
                case 9: // GAME
                    releaseState((byte) 1); // MAIN_MENU
                    loadState((byte) 9); // GAME
                    // Challenge modes always start a new board and are never saved to the "stage"
                    // record.
                    board.startGame(true);
                    SoundPlayer.playSound(0);
                    break;
                }
                break;

            // Going from settings back to pause replays the pause panel intro.
            case 6: // SETTINGS
                switch (nextState) {
                case 10:
                    board.reset();
                    board.setScoring(false);
                    board.begin();
                    break;
                }
                break;

            case 7: // HELP
                switch (nextState) {
                case 10:
                    board.setActive(false);
                    board.begin();
                    break;
                }
                break;

            case 9: // GAME
                // Music stops on every exit from the game, including pausing.
                SoundPlayer.stopMusic();
                switch (nextState) {
                case 1: // MAIN_MENU
                    // Scores are saved before resources are released, while the board still holds
                    // the result that saveScores reads.
                    saveScores("score");
                    releaseState((byte) 9); // GAME
                    loadState((byte) 1); // MAIN_MENU
                    break;

                case 10:
                    board.advance();
                    board.setActive(false);
                    board.begin();
                    break;

                case 12: // INTERLUDE
                    // saveScores runs before the increment, so it credits the stage just played;
                    // the interlude then loads text for the next stage.
                    saveScores("score");
                    currentStage++;

                    releaseState((byte) 9); // GAME
                    loadState((byte) 12); // INTERLUDE
                    break;
                }
                break;

            case 10:
                switch (nextState) {
                case 1: // MAIN_MENU
                    showingDetail = false;

                    // Quitting from pause finishes the round and sets result type 2, so saveScores
                    // keeps the current stage and score as the resume point.
                    board.finishRound();
                    board.resultType = 2;

                    saveScores("score");
                    // Only stage runs save the board for continue; challenge modes do not.
                    if (gameMode < 2) {
                        saveGame("stage");
                    }

                    releaseState((byte) 9); // GAME
                    loadState((byte) 1); // MAIN_MENU
                    break;

                case 6: // SETTINGS
                    board.reset();
                    board.setScoring(false);
                    board.begin();
                    break;

                case 7: // HELP
                    board.setTilesShown(false);
                    board.begin();
                    break;

                case 9: // GAME
                    SoundPlayer.playSound(0);
                    break;
                }
                break;

            case 11:
                switch (nextState) {
                case 12: // INTERLUDE
                    releaseState((byte) 1); // MAIN_MENU
                    loadState((byte) 12); // INTERLUDE
                    break;
                }
                break;

            case 12: // INTERLUDE
                switch (nextState) {
                case 9: // GAME
                    releaseState((byte) 12); // INTERLUDE
                    loadState((byte) 9); // GAME
                    // prevState still holds the state before the interlude here, so a follow-on
                    // stage calls startGame(false) and a fresh run calls startGame(true).
                    if (prevState == 9) {
                        board.startGame(false);
                    } else {
                        board.startGame(true);
                    }
                    // The new stage's board is saved straight away, so continue always finds the
                    // latest stage.
                    saveGame("stage");

                    SoundPlayer.playSound(0);
                    break;

                case 1: // MAIN_MENU
                    releaseState((byte) 12); // INTERLUDE
                    loadState((byte) 1); // MAIN_MENU
                    break;
                }
                break;
            }
            // prevState is updated only after the switch so the branches above, loadState and
            // releaseState still see the state that led into the one being left.
            prevState = state;
            state = nextState;
        }
    }

    // 加载状态资源。每个状态在切换时释放旧资源（releaseState）加载新资源（loadState）。
    protected final void loadState(byte state) {
        switch (state) {
        // TITLE
        case 0:
            // Setting loading first makes each refresh below draw only the progress screen.
            loading = true;

            // The progress images load first because drawLoading needs them for every later
            // refresh.
            loadingImages = new Image[2];
            for (int i = 0; i < loadingImages.length; i++) {
                loadingImages[i] = loadImage("/loading" + i + ".png");
            }

            loadDone = 1;
            loadTotal = 10;
            // refresh repaints synchronously, so each step's progress shows before the next load
            // starts.
            refresh();

            menuImages = new Image[4];
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = loadImage("/menu/button/" + i + ".png");
            }
            loadDone = 2;
            loadTotal = 10;
            refresh();

            titleImages = new Image[4];
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = loadImage("/title/" + i + ".png");
                loadDone = 3 + i;
                loadTotal = 10;
                refresh();
            }

            keyImages = new Image[5];
            // The prompt image is loaded into the last slot, and the four slots before it are
            // built from it.
            keyImages[keyImages.length - 1] = loadImage("/key.png");
            loadDone = 6;
            loadTotal = 10;
            refresh();
            // Copy i uses alpha 255 - 60i, so the title's fading prompt needs no extra files.
            for (int i = 0; i < keyImages.length - 1; i++) {
                keyImages[i] = ImageTools.withAlpha(keyImages[keyImages.length - 1],
                        255 - i * 60);
                loadDone = 7 + i;
                loadTotal = 10;
                refresh();
            }

            loading = false;
            break;

        // MAIN_MENU
        case 1:
            loading = true;
            // Runs before changeState updates state, so this.state is the screen being left; the
            // shared menu images load only when coming from the title.
            if (this.state == 0) {
                wordImages = new Image[3];
                for (int i = 0; i < wordImages.length; i++) {
                    wordImages[i] = loadImage("/menu/word/" + i + ".png");
                }
                loadDone = 1;
                loadTotal = 6;
                refresh();

                // These static images are never released here, so later menu entries reload only
                // the background.
                iconImages = new Image[10];
                for (int i = 0; i < iconImages.length; i++) {
                    iconImages[i] = loadImage("/menu/" + i + ".png");
                }
                loadDone = 2;
                loadTotal = 6;
                refresh();

                // File names join the group and variant digits, so group 2 loads "20" and "21".
                tileImages = new Image[5][2];
                for (int i = 0; i < tileImages.length; i++) {
                    tileImages[i][0] = loadImage("/menu/tile/" + i + 0 + ".png");
                    tileImages[i][1] = loadImage("/menu/tile/" + i + 1 + ".png");
                }
                loadDone = 3;
                loadTotal = 6;
                refresh();

                levelImages = new Image[3];
                for (int i = 0; i < levelImages.length; i++) {
                    levelImages[i] = loadImage("/menu/level/" + i + ".png");
                }
                loadDone = 4;
                loadTotal = 6;
                refresh();

                background = loadImage("/menu/bg/0.png");
                loadDone = 5;
                loadTotal = 6;
                refresh();

                hitImages = new Image[2];
                for (int i = 0; i < hitImages.length; i++) {
                    hitImages[i] = loadImage("/game/hit/" + i + ".png");
                }

                loadDone = 6;
                loadTotal = 6;
                refresh();
            } else {
                loadDone = 1;
                loadTotal = 2;
                refresh();
                background = loadImage("/menu/bg/0.png");
                loadDone = 2;
                loadTotal = 2;
                refresh();
            }
            loading = false;
            break;

        // GAME
        case 9:
            loading = true;

            // The game's eight resource sets load in order, each one-eighth of the bar.
            board.loadSet(0);
            loadDone = 1;
            loadTotal = 8;
            refresh();

            board.loadSet(1);
            loadDone = 2;
            loadTotal = 8;
            refresh();

            board.loadSet(2);
            loadDone = 3;
            loadTotal = 8;
            refresh();

            board.loadSet(3);
            loadDone = 4;
            loadTotal = 8;
            refresh();

            board.loadSet(4);
            loadDone = 5;
            loadTotal = 8;
            refresh();

            board.loadSet(5);
            loadDone = 6;
            loadTotal = 8;
            refresh();

            board.loadSet(6);
            loadDone = 7;
            loadTotal = 8;
            refresh();

            board.loadSet(7);
            loadDone = 8;
            loadTotal = 8;
            refresh();
            loading = false;
            break;

        // INTERLUDE
        case 12:
            loading = true;
            // Text is chosen by currentStage, which has already advanced when the interlude
            // follows a game.
            loadInterludeText(currentStage);
            loadDone = 1;
            loadTotal = 5;
            refresh();
            loadDone = 2;
            loadTotal = 5;
            refresh();

            // Only an interlude that does not follow a game scrolls over the title image, so only
            // then is it loaded and recoloured.
            if (this.state != 9) {
                titleImages = new Image[1];
                titleImages[0] = loadImage("/title/0.png");
                // The recoloured copy replaces the loaded image in the same slot.
                titleImages[0] = ImageTools.recolor(titleImages[0], 3, 0xFFFFFF);
            }
            loadDone = 3;
            loadTotal = 5;
            refresh();

            // Both door halves load for every interlude, although only the after-game version
            // draws them.
            doorImages = new Image[2];
            for (int i = 0; i < doorImages.length; i++) {
                doorImages[i] = loadImage("/game/door" + i + ".png");
            }
            loadDone = 4;
            loadTotal = 5;
            refresh();

            loadDone = 5;
            loadTotal = 5;
            refresh();
            loading = false;
            break;
        }
    }

    // 释放状态资源。
    protected final void releaseState(byte state) {
        switch (state) {
        // TITLE
        case 0:
            // Each slot is cleared before the array itself is dropped.
            for (int i = 0; i < titleImages.length; i++) {
                titleImages[i] = null;
            }
            titleImages = null;
            for (int i = 0; i < keyImages.length; i++) {
                keyImages[i] = null;
            }
            keyImages = null;
            break;

        // MAIN_MENU
        case 1:
            // Only the background is released; the static menu images stay loaded for later
            // screens.
            background = null;
            break;

        // GAME
        case 9:
            board.release();
            break;

        // INTERLUDE
        case 12:
            // Text lines are dropped with the array; the next interlude reloads them for its
            // stage.
            for (int i = 0; i < interludeLines.length; i++) {
                interludeLines[i] = null;
            }
            interludeLines = null;

            // prevState at this point is the state before the interlude, the same condition
            // loadState tested, so the title image is freed only when it was loaded.
            if (prevState != 9) {
                titleImages[0] = null;
                titleImages = null;
            }

            for (int i = 0; i < doorImages.length; i++) {
                doorImages[i] = null;
            }
            doorImages = null;

            break;
        }
    }

    // 过场结束：进入下一关、返回主菜单或开始游戏。
    protected final void advanceStage() {
        // prevState 9 means this interlude followed a game; otherwise it opened a new run and
        // simply starts play.
        if (prevState == 9) {
            if (board.resultType == 0) {
                // currentStage was already incremented on leaving the game, so a value above 14
                // means all 15 stages (0–14) are done.
                if (currentStage > 14) {
                    setNextState((byte) 1);
                    return;
                }

                // Each later stage starts from a score of 0.
                currentScore = 0;
                setNextState((byte) 9);
            } else {
                setNextState((byte) 1);
            }
        } else {
            // An interlude reached from the stage menu or the overwrite prompt always leads into
            // the game.
            setNextState((byte) 9);
        }
    }

    // 加载背景剧情文字（首行为行数）。
    protected final void loadInterludeText(int stage) {
        try {
            // Each stage has its own text resource, "/interlude/<stage>.txt".
            InputStream stream = getClass().getResourceAsStream("/interlude/" + stage + ".txt");
            try {
                String line = readLine(stream);
                // The first line holds the number of lines that follow; that count sizes the
                // array.
                int count = Integer.parseInt(line.trim());
                interludeLines = new String[count];
                // If the file has fewer lines than the count, readLine returns "" for each missing
                // one.
                for (int i = 0; i < count; i++) {
                    interludeLines[i] = readLine(stream);
                }
            } finally {
                stream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 逐行读取数据流（读入直到 \n）。
    protected final String readLine(InputStream stream) {
        int charCount = 0;
        byte chars[] = new byte[2048];
        try {
            int ch;
            // Reads single bytes up to LF (10) or end of stream; the LF itself is not stored.
            for (ch = stream.read(); ch != -1 && ch != 10; ch = stream.read()) {
                chars[charCount++] = (byte) (ch & 0xFF);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // An empty line or end of stream gives "".
        if (charCount == 0) {
            return "";
        }
        // trim also removes a trailing CR, so files with CRLF line ends read the same.
        return decodeUtf8(chars, 0, charCount).trim();
    }

    // UTF-8 解码（跳过非法字节）。
    protected final String decodeUtf8(byte data[], int offset, int size) {
        // Each input byte yields at most one char, so size × 2 is more than enough room.
        char chars[] = new char[size * 2];
        int index = offset;
        int charCount = 0;

        while (index < offset + size) {
            try {
                char ch;
                // Lead bytes are tested from 0xF0 down because the masks overlap: an 0xF0 lead
                // also matches the 0xE0 and 0xC0 tests.
                if ((data[index] & 0x80) == 0) {
                    ch = (char) data[index];
                    index++;
                } else if ((data[index] & 0xF0) == 0xF0) {
                    // A four-byte sequence is folded into one char, keeping only its low 16 bits.
                    ch = (char) (((data[index] & 0x07) << 18) + ((data[index + 1] & 0x3F) << 12)
                            + ((data[index + 2] & 0x3F) << 6) + (data[index + 3] & 0x3F));
                    index += 4;
                } else if ((data[index] & 0xE0) == 0xE0) {
                    // E4 B8 80 gives (4 << 12) + (0x38 << 6) + 0 = 0x4E00.
                    ch = (char) (((data[index] & 0x0F) << 12)
                            + ((data[index + 1] & 0x3F) << 6) + (data[index + 2] & 0x3F));
                    index += 3;
                } else if ((data[index] & 0xC0) == 0xC0) {
                    ch = (char) (((data[index] & 0x1F) << 6) + (data[index + 1] & 0x3F));
                    index += 2;
                } else {
                    // A continuation byte with no lead (0x80–0xBF) is skipped one byte at a time.
                    index++;
                    continue;
                }
                chars[charCount++] = ch;
            } catch (Exception exception) {
            }
        }
        // Only the decoded chars are kept; the unused rest of the buffer is dropped.
        return new String(chars, 0, charCount);
    }

    // 绘制字形位图（glyphs[index]）。
    protected static final void drawGlyph(Graphics g, Image image, int index, int width, int height, int x, int y) {
        // Glyphs lie side by side in one strip, so glyph index k starts at source x k × width.
        drawClippedImage(g, image, index * width, 0, width, height, x, y);
    }

    // 绘制图片的矩形子区域。
    public static final void drawClippedImage(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int x, int y) {
        // The clip limits drawing to the target cell, and the image is shifted so the wanted part
        // falls in it.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0);
        // Resets to the full screen, not to any clip the caller had set.
        g.setClip(0, 0, 176, 208);
    }

    // 带 RGB 颜色的文本绘制（shadowColor 未使用）。
    public static final void drawColoredText(Graphics g, String text, int x, int y, int anchor, int shadowColor,
            int color) {
        // Only color is used, set just before drawing, so text always uses the caller's color.
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // 存档：序列化整盘状态到指定记录。
    protected final void saveGame(String name) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);
            // The board writes its whole state; this method only stores the bytes.
            board.writeState(stream);

            byte data[] = byteStream.toByteArray();
            stream.close();

            // Stored as record 1 of the named store, replacing any earlier save.
            writeRecord(name, data, 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 读档：从指定记录恢复整盘状态；没有记录时新开一局并存档。
    protected final void loadGame(String name) {
        try {
            // hasRecord opens the store with create set, so a missing store exists but is empty
            // after this check.
            if (hasRecord(name)) {
                byte data[] = readRecord(name, 1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(byteStream);
                board.readState(stream);
                stream.close();
            } else {
                // With no save, a new board is started and saved at once, so the next continue
                // finds a record.
                board.startGame(true);
                saveGame("stage");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 保存设置记录。
    protected final void saveSettings(String name) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);

            // One byte, the volume, is the whole config record.
            stream.writeByte(volume);

            byte data[] = byteStream.toByteArray();
            stream.close();

            writeRecord(name, data, 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 加载设置记录。
    protected final void loadSettings(String name) {
        try {
            if (hasRecord(name)) {
                byte data[] = readRecord(name, 1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(byteStream);

                // Read back as the single byte written by saveSettings.
                volume = stream.readByte();
                stream.close();
            } else {
                // Default volume when no config has been saved.
                volume = 2;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 更新进度与最高分并保存。
    protected final void saveScores(String name) {
        // Stage runs update the per-stage best and the resume point; challenge modes only update
        // the endless score pair.
        if (gameMode < 2) {
            // Keeps the higher of the stored best and this run's score for the current stage.
            if (currentScore > stageScores[currentStage]) {
                stageScores[currentStage] = currentScore;
            }
            // Result type 2 (quit from pause) resumes at the same stage with the current score.
            if (board.resultType == 2) {
                unlockedStage = currentStage;
                savedScore = currentScore;
            } else if (board.resultType == 0) {
                // Result type 0 moves the resume point to the next stage, capped at 14, with a
                // fresh score.
                unlockedStage = currentStage + 1;
                if (unlockedStage > 14) {
                    unlockedStage = 14;
                }
                savedScore = 0;
            } else {
                // Any other result resumes the same stage from a score of 0.
                unlockedStage = currentStage;
                savedScore = 0;
            }
        } else {
            // The last endless score is always replaced; the best only rises.
            endlessScore = currentScore;
            if (endlessScore > bestEndless) {
                bestEndless = endlessScore;
            }
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);

            // Layout is 2 + 15 + 2 + 20 = 39 ints (156 bytes) in this order; loadScores reads them
            // in the same order.
            stream.writeInt(unlockedStage);
            stream.writeInt(savedScore);
            // Both loops use the fixed counts 15 and 20, matching the array sizes.
            for (int i = 0; i < 15; i++) {
                stream.writeInt(stageScores[i]);
            }
            stream.writeInt(endlessScore);
            stream.writeInt(bestEndless);
            for (int i = 0; i < 20; i++) {
                stream.writeInt(challengeFlags[i]);
            }

            byte data[] = byteStream.toByteArray();
            stream.close();

            writeRecord(name, data, 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 加载进度与最高分。
    protected final void loadScores(String name) {
        try {
            // An existing store with no record 1 makes readRecord return null, and the values stay
            // as they were.
            if (hasRecord(name)) {
                byte data[];
                // The fields are read in the order saveScores writes them.
                if ((data = readRecord(name, 1)) != null) {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    DataInputStream stream = new DataInputStream(byteStream);

                    unlockedStage = stream.readInt();
                    savedScore = stream.readInt();
                    for (int i = 0; i < 15; i++) {
                        stageScores[i] = stream.readInt();
                    }
                    endlessScore = stream.readInt();
                    bestEndless = stream.readInt();
                    for (int i = 0; i < 20; i++) {
                        challengeFlags[i] = stream.readInt();
                    }
                    stream.close();
                }
            } else {
                // With no saved scores everything starts at zero.
                unlockedStage = 0;
                savedScore = 0;
                for (int i = 0; i < 15; i++) {
                    stageScores[i] = 0;
                }
                endlessScore = 0;
                bestEndless = 0;
                for (int i = 0; i < 20; i++) {
                    challengeFlags[i] = 0;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 写入记录。
    protected final void writeRecord(String name, byte data[], int recordId) {
        try {
            // Opening with create set means a write to a new store simply starts it.
            recordStore = RecordStore.openRecordStore(name, true);
            try {
                // A store with fewer records than the id gets a new one (on an empty store that is
                // record 1); otherwise the record is overwritten in place.
                if (recordStore.getNumRecords() < recordId) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(recordId, data, 0, data.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 读取记录。
    protected final byte[] readRecord(String name, int recordId) {
        byte data[] = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            // Returns null when the store does not yet hold the requested record.
            if (recordStore.getNumRecords() >= recordId) {
                data = recordStore.getRecord(recordId);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return data;
    }

    // 检查记录是否存在。
    protected final boolean hasRecord(String name) {
        boolean hasRecord = false;
        try {
            // Counts as present only when the store holds at least one record.
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() > 0) {
                hasRecord = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return hasRecord;
    }

    // 刷新画面。
    public final void refresh() {
        // serviceRepaints blocks until the queued paint has run; this paces the main loop and lets
        // loadState show progress between loads.
        repaint();
        serviceRepaints();
    }

    // 睡眠指定毫秒（static 工具）。
    public static final void sleep(int milliseconds) {
        try {
            // An interrupt ends the sleep early and is ignored.
            Thread.sleep(milliseconds);
        } catch (Exception exception) {
        }
    }

    // 加载图片，失败时返回 null（static 工具）。
    public static final Image loadImage(String fileName) {
        try {
            // On failure the stack trace is printed and null is returned.
            return Image.createImage(fileName);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    // 绘制带文字的菜单行。
    public static final void drawOptionRow(Graphics g, int imageIndex, int frames[], int x, int y, int width,
            boolean useBar) {
        // Index 0 draws small per-glyph buttons; any other index draws one large panel with bigger
        // glyphs.
        switch (imageIndex) {
        case 0:
            if (useBar) {
                // The bar runs from the first button centre to the last: four glyphs 21 px apart
                // give a length of 63.
                drawBar(g, imageIndex, x, y, width * (frames.length - 1));
            }
            for (int i = 0; i < frames.length; i++) {
                // Each small button is centred at x + i × width, with a 13 × 14 glyph placed 6 px
                // left and 7 px up so it sits in the middle.
                g.drawImage(iconImages[imageIndex], x + i * width, y, Graphics.VCENTER | Graphics.HCENTER);
                drawGlyph(g, wordImages[imageIndex], frames[i], 13, 14, x + i * width - 6, y - 7);
            }
            break;

        default:
            // Centres the panel around the glyph run: four glyphs of 24 px take 96 px, and the
            // panel is shifted left by half its extra width.
            int xAddWidth = (iconImages[imageIndex].getWidth() - frames.length * width) / 2;
            int yAddHeight = iconImages[imageIndex].getHeight() / 2;
            if (useBar) {
                drawBar(g, imageIndex, x - xAddWidth, y,
                        iconImages[imageIndex].getWidth() - 32);
            }
            // The panel's left edge is x - 12 - xAddWidth, which with x 52 is the 40 - xAddWidth
            // used by buttonRects for the mode menu.
            g.drawImage(iconImages[imageIndex], x - 12 - xAddWidth, y - yAddHeight, 0);
            for (int i = 0; i < frames.length; i++) {
                // Large glyphs are 24 × 23 and placed 12 px left and 11 px up from each slot
                // centre.
                drawGlyph(g, wordImages[imageIndex], frames[i], 24, 23, x + i * width - 12, y - 11);
            }
            break;
        }
    }

    // 绘制数字框及其中的数字。
    public static final void drawScoreBox(Graphics g, int number, int x, int y) {
        // The frame is sized from the number's digit count, so both match.
        drawScoreFrame(g, number, x, y);
        drawNumber(g, wordImages[2], 0, number, x + 6, y + 10, Graphics.VCENTER | Graphics.LEFT);
    }

    // 绘制选中高亮条（两端端帽加中间平铺）。
    protected static final void drawBar(Graphics g, int level, int x, int y, int length) {
        // level picks the image set: caps at 2 + 5 × level and fill at 3 + 5 × level, so level 1
        // uses images 7 and 8.
        g.drawImage(iconImages[2 + level * 5], x, y, Graphics.VCENTER | Graphics.RIGHT);

        // The right cap is the left cap mirrored, placed at x + length.
        g.drawRegion(iconImages[2 + level * 5], 0, 0,
                iconImages[2 + level * 5].getWidth(),
                iconImages[2 + level * 5].getHeight(), Sprite.TRANS_MIRROR,
                x + length, y, Graphics.VCENTER | Graphics.LEFT);
        // The fill image is drawn once per pixel column across the length; a length of 0 leaves
        // only the two caps.
        for (int i = 0; i < length; i++) {
            g.drawImage(iconImages[3 + level * 5], x + i, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // 按数字位数绘制数字框背景。
    protected static final void drawScoreFrame(Graphics g, int score, int x, int y) {
        // Negative values get the frame size of their absolute value.
        score = Math.abs(score);
        int count = digitCount(score, 10);
        // Left cap at x, one 8-px middle piece per digit, and the right cap after them: 120 puts
        // pieces at x + 8, x + 16, x + 24 and the cap at x + 32.
        g.drawImage(iconImages[4], x, y, 0);
        for (int i = 0; i < count; i++) {
            g.drawImage(iconImages[5], x + 8 + i * 8, y, 0);
        }
        g.drawImage(iconImages[6], x
                + 8 + count * 8, y, 0);
    }

    // 用数字位图绘制整数（按锚点对齐）。
    public static final void drawNumber(Graphics g, Image image, int skin, int number, int x, int y, int anchor) {
        // Negative numbers are drawn as their absolute value.
        number = Math.abs(number);
        int count = digitCount(number, 10);
        int width;
        int height;
        // Skin 0 uses 8 × 13 digits with a 1-px gap; any other skin uses 9 × 16 digits with no
        // gap.
        switch (skin) {
        case 0:
            width = 8;
            height = 13;
            break;

        default:
            width = 9;
            height = 16;
            break;
        }
        // Without a horizontal anchor bit nothing is drawn.
        if ((anchor & Graphics.VCENTER) != 0) {
            // The y offset turns the anchor's centre or bottom into the top edge used for drawing.
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // Digits are taken least significant first, so i counts from the right.
        for (byte i = 0; i < count; i++) {
            if ((anchor & Graphics.LEFT) != 0) {
                if (skin == 0) {
                    // LEFT anchoring places the i-th digit from the right at x + (count - 1 - i) ×
                    // 9: 305 draws 5 at x + 18, 0 at x + 9 and 3 at x.
                    drawClippedImage(g, image, number % 10 * width, 0, width, height,
                            x + (count - 1 - i) * (width + 1), y);
                } else {
                    drawClippedImage(g, image, number % 10 * width, 0, width, height,
                            x + (count - 1 - i) * width, y);
                }
            } else if ((anchor & Graphics.HCENTER) != 0) {
                if (skin == 0) {
                    drawClippedImage(g, image, number % 10 * width, 0, width, height,
                            x - count * (width + 1) / 2 + (count - 1 - i)
                            * (width + 1), y);
                } else {
                    drawClippedImage(g, image, number % 10 * width, 0, width, height,
                            x - count * width / 2 + (count - 1 - i) * width, y);
                }
            } else if ((anchor & Graphics.RIGHT) != 0) {
                if (skin == 0) {
                    // RIGHT anchoring puts the lowest digit just left of x and each higher one 9
                    // px further left.
                    drawClippedImage(g, image, number % 10 * width, 0, width, height,
                            x - width - i * (width + 1), y);
                } else {
                    drawClippedImage(g, image, number % 10 * width, 0, width, height,
                            x - width - i * width, y);
                }
            }
            // Dropping the digit just drawn moves to the next.
            number /= 10;
        }
    }

    // 绘制关卡图标：用小标记和大标记（每个代表 5 关）表示关卡号。
    public static final void drawLevelIcon(Graphics g, int level, int x, int y) {
        // Marks are counted in fives: a large mark per five and a small mark per remaining level;
        // negative input uses its absolute value.
        level = Math.abs(level);
        g.drawImage(levelImages[0], x, y, 0);
        // 15 and above show three large marks in quarters of the frame height.
        if (level >= 15) {
            int xAddWidth = levelImages[0].getWidth() / 2;
            int yAddHeight = levelImages[0].getHeight() / 4;
            g.drawImage(levelImages[2], x + xAddWidth, y + yAddHeight,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(levelImages[2], x + xAddWidth, y + yAddHeight * 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(levelImages[2], x + xAddWidth, y + yAddHeight * 3,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else if (level > 10) {
            // Levels 11–14 put level % 5 small marks in the top quarter and two large marks below.
            int smallMarks = level % 5;
            int xAddWidth = levelImages[0].getWidth() / (smallMarks + 1);
            int yAddHeight = levelImages[0].getHeight() / 4;
            for (int i = 0; i < smallMarks; i++) {
                g.drawImage(levelImages[1], x + (1 + i) * xAddWidth, y + yAddHeight,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            g.drawImage(levelImages[2], x + levelImages[0].getWidth() / 2, y + yAddHeight * 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(levelImages[2], x + levelImages[0].getWidth() / 2, y + yAddHeight * 3,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else if (level == 10) {
            int xAddWidth = levelImages[0].getWidth() / 2;
            int yAddHeight = levelImages[0].getHeight() / 3;
            g.drawImage(levelImages[2], x + xAddWidth, y + yAddHeight,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(levelImages[2], x + xAddWidth, y + yAddHeight * 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else if (level > 5) {
            int smallMarks = level % 5;
            int xAddWidth = levelImages[0].getWidth() / (smallMarks + 1);
            int yAddHeight = levelImages[0].getHeight() / 3;
            for (int i = 0; i < smallMarks; i++) {
                g.drawImage(levelImages[1], x + (1 + i) * xAddWidth, y + yAddHeight,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            g.drawImage(levelImages[2], x + levelImages[0].getWidth() / 2, y + yAddHeight * 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else if (level == 5) {
            int xAddWidth = levelImages[0].getWidth() / 2;
            int yAddHeight = levelImages[0].getHeight() / 2;
            g.drawImage(levelImages[2], x + xAddWidth, y + yAddHeight,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Levels 1–4 spread that many small marks evenly across the middle; level 7 instead
            // takes the branch above, with 2 small marks at w/3 and 2w/3 on y + h/3 and one large
            // mark at y + 2h/3.
            int xAddWidth = levelImages[0].getWidth() / (level + 1);
            int yAddHeight = levelImages[0].getHeight() / 2;
            for (int i = 0; i < level; i++) {
                g.drawImage(levelImages[1], x + (1 + i) * xAddWidth, y + yAddHeight,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    // 计算数位（数字位数）。
    public static final int digitCount(int value, int radix) {
        // The sign is ignored, so -45 counts as two digits.
        value = Math.abs(value);

        // Zero still needs one digit to draw.
        if (value == 0) {
            return 1;
        }

        int count;
        // Counts how many times the value can be divided by radix before reaching 0: 305 gives 3.
        for (count = 0; value > 0; value /= radix) {
            count++;
        }
        return count;
    }

    // 绘制文本标签，超出宽度时横向循环滚动。
    protected final void drawScrollLabel(Graphics g, String text, int x, int y, int width, int shadowColor,
            int color) {
        // The clip keeps the label to one text line inside the given width.
        g.setClip(x, y, width, lineHeight);
        drawColoredText(g, text, x - textScroll, y, 0, shadowColor, color);
        // Text that fits is left still.
        if (smallFont.stringWidth(text) > width) {
            // Scrolls 1 px per call, so the speed follows the frame rate.
            textScroll++;
            if (textScroll > smallFont.stringWidth(text)) {
                // After the text has scrolled fully out to the left, the offset jumps to -width so
                // it comes back in from the right edge: for a 250-px line in 176 px, offsets run
                // 0..250 and then restart at -176.
                textScroll = -width;
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    // 绘制开门过渡（双开门动画）。
    protected final void drawDoorTransition(Graphics g) {
        // Each panel is drawn only while the offset is below 126, so after fully opening the doors
        // vanish.
        if (doorOffset < 126) {
            g.drawImage(doorImages[0], -doorOffset, 0, 0);
            g.drawImage(doorImages[1], 176 + doorOffset, 0, Graphics.TOP | Graphics.RIGHT);
        }
        // 12 px per frame: offsets 0 to 120 are drawn over 11 frames, then 132 is capped at 126.
        doorOffset += 12;
        if (doorOffset > 126) {
            doorOffset = 126;
        }
    }

    // 重置文本滚动偏移（切换 challenge cursor 时调用）。
    protected final void resetScroll() {
        // Called whenever the selected challenge changes so its description starts at the left
        // edge.
        textScroll = 0;
    }
}
