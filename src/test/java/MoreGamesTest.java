import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu's "more games" entry: two pages, the second ends the game (in a JVM of its own).
public class MoreGamesTest {

    @Test
    public void moreGamesShowsTwoPagesThenEndsTheGame() throws Exception {
        PuzzleCanvas canvas = Phone.fresh();
        // One press up from entry 0 wraps to entry 6, more games.
        Phone.press(Phone.UP);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> canvas.splashActive);
        // Left soft on the first page goes back to the menu.
        Phone.display().keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !canvas.splashActive);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> canvas.splashActive);

        // Right soft turns to the second page; on that page it ends the game.
        Phone.display().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> canvas.splashStage == 1);
        assertNotNull(SplashScreen.lastImage);
        Phone.display().keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertFalse(canvas.running);
    }
}
