/*
 * Creates the single PuzzleCanvas when the MIDlet starts, and stops its loop through the running
 * flag when the MIDlet is destroyed or asked to leave; quit ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

// 游戏入口 MIDlet：创建主画布，负责退出。
public final class MainMid extends MIDlet {

    protected PuzzleCanvas canvas;

    // 启动：只在第一次启动时创建唯一的主画布（它的线程随即打开启动画面）。
    protected void startApp() {
        // startApp runs again after a pause, and the null check keeps the existing canvas.
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
        }
    }

    // 暂停：画布自己通过 hideNotify 处理暂停。
    protected void pauseApp() {
    }

    // 销毁：停止主循环。
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
        }
    }

    // 结束游戏：停止主循环，run() 随后调用 quit()。
    public void back() {
        canvas.running = false;
    }

    // 主循环结束后退出 MIDlet。
    public void quit() {
        notifyDestroyed();
    }
}
