/*
 * Shows a full-screen page asking whether to turn music on, and hands the display to PuzzleCanvas
 * once the left or right soft key, or a tap in a bottom corner, answers. Its static painters draw
 * black pages of centred lines with soft-key labels, which serve for the two more-games pages and
 * the leave confirmation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 启动画面：询问是否开启音乐；另绘制“更多游戏”两页和暂停菜单的离开确认页。
final class SplashScreen extends Canvas {

    // Set once the player has answered; PuzzleCanvas.run() waits for it.
    public static boolean finished = false;
    public static boolean musicOn = false;
    // The closing picture of the second "more games" page, loaded by PuzzleCanvas.
    public static Image lastImage;

    protected MainMid midlet;
    protected PuzzleCanvas canvas;

    // 构造函数：全屏显示音乐询问页。
    public SplashScreen(MainMid midlet, PuzzleCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        setFullScreenMode(true);
        // Making itself current puts this page on screen before the main canvas appears.
        Display.getDisplay(midlet).setCurrent(this);
    }

    // 绘制音乐询问页。
    protected void paint(Graphics g) {
        drawPage(g, new String[] { "是否开启音乐？" }, "开启", "关闭");
    }

    // 左软键开启音乐，右软键关闭音乐。
    protected void keyPressed(int code) {
        switch (code) {
        case -6: // Left soft
            answer(true);
            break;

        case -7: // Right soft
            answer(false);
            break;
        }
    }

    // 触摸：底部左右角当作软键。
    protected void pointerPressed(int x, int y) {
        // Only the bottom 23 pixels count, and a tap between x 54 and 122 does nothing.
        if (y > 185) {
            if (x < 54) {
                keyPressed(-6);
            } else if (x > 122) {
                keyPressed(-7);
            }
        }
    }

    // 记录回答，把屏幕交给主画布。
    protected void answer(boolean on) {
        // Only the first answer counts; finished is set last, after the display switches, so a
        // thread waiting on it resumes only once the canvas is current.
        if (finished) {
            return;
        }
        musicOn = on;
        Display.getDisplay(midlet).setCurrent(canvas);
        finished = true;
    }

    // 更多游戏第一页。
    public static void drawSplash(Graphics g) {
        drawPage(g, new String[] { "更多精彩游戏", "敬请期待" }, "返回", "继续");
    }

    // 更多游戏第二页：结束图片，按软键退出。
    public static void drawSplashEnd(Graphics g) {
        drawPage(g, new String[] { "感谢游玩" }, "退出", "退出");
        if (lastImage != null) {
            g.drawImage(lastImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // 暂停菜单的离开确认页。
    public static void drawDetail(Graphics g) {
        drawPage(g, new String[] { "确定离开游戏吗？", "分数将被保存，", "探险模式的关卡", "也会保存，可以从", "“继续游戏”接着玩。" }, "留下",
                "离开");
    }

    // 黑底居中文字，底部两角写明左右软键的作用。
    protected static void drawPage(Graphics g, String lines[], String left, String right) {
        // The clip is reset to the full 176x208 screen so that a clip left by an earlier draw
        // cannot cut the page.
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.setFont(PuzzleCanvas.smallFont);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 88, 30 + i * PuzzleCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // The labels sit in the bottom corners, where pointerPressed treats taps as soft keys.
        g.drawString(left, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
