import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu's exit entry ends the game (in a JVM of its own, as the MIDlet does not come back).
public class ExitTest {

    @Test
    public void exitEntryEndsTheGame() throws Exception {
        PuzzleCanvas canvas = Phone.fresh();
        // Two presses up from entry 0 wrap past entry 6 to entry 5, the exit.
        Phone.presses(Phone.UP, 2);
        assertEquals(5, canvas.menuCursor);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertFalse(canvas.running);
    }
}
