// Stand-in for FullCanvas of Nokia's UI API (com.nokia.mid.ui), which no registry serves.
// Written from what PuzzleCanvas uses of it: a Canvas that takes the whole screen, so the
// soft keys reach keyPressed as key codes instead of driving commands.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, defines no KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas {

    // 构造函数：切换到全屏模式。
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
