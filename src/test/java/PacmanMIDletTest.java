/*
 * Drives the MIDlet in a headless emulator with an in-memory record store, checking the splash,
 * starting games, pause and resume, and high score storage. One MIDlet is shared: launch() starts
 * the emulator only when no MIDlet is current, and the tests run in name order. So test1 and test2
 * see a store with no high score, and later tests build on earlier scores. Helpers poll the
 * display until the expected screen is current and read the stored score straight from the record
 * store.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The jobs of the MIDlet, in the emulator; the first two run before any game starts.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacmanMIDletTest
{

    static PacmanMIDlet launch()
    {
        if ( MIDletBridge.getCurrentMIDlet() == null ) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PacmanMIDlet"});
        }
        return (PacmanMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable waitFor(PacmanMIDlet midlet, Class type) throws InterruptedException
    {
        // Polls every 20 ms for up to 100 tries, about two seconds, then fails if the expected
        // screen is still not current.
        for ( int i = 0; i < 100 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++ ) {
            Thread.sleep(20);
        }
        assertTrue(type.isInstance(Display.getDisplay(midlet).getCurrent()));
        return Display.getDisplay(midlet).getCurrent();
    }

    // Chooses Start; the game's own thread is stopped, so that a test drives it frame by frame.
    static PacmanCanvas newGame(PacmanMIDlet midlet) throws InterruptedException
    {
        // The command goes to whatever screen is current; pacmanCanvas is read straight after it
        // and then awaited on the display.
        midlet.commandAction(new Command("Start", Command.OK, 1), Display.getDisplay(midlet).getCurrent());
        PacmanCanvas canvas = midlet.pacmanCanvas;
        for ( int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != canvas; i++ ) {
            Thread.sleep(20);
        }
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        canvas.stop();
        return canvas;
    }

    static int storedHighScore() throws Exception
    {
        // false means no store is created, so with none stored the call throws
        // RecordStoreNotFoundException, which test2 expects.
        RecordStore rs = RecordStore.openRecordStore("HIGHSCORE", false);
        try {
            // Record 1 holds the score as a single int.
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void test1LaunchShowsSplashWithHighScoreZeroOnNewStore() throws Exception
    {
        PacmanMIDlet midlet = launch();
        waitFor(midlet, PacmanScreen.class);
        assertEquals(0, midlet.getHighScore());
    }

    @Test(expected = RecordStoreNotFoundException.class)
    public void test2DestroyBeforeAnyGameRecordsNothing() throws Exception
    {
        launch().destroyApp(false);
        storedHighScore();
    }

    @Test
    public void test3StartBeginsANewGameOnAFreshCanvasEachTime() throws Exception
    {
        PacmanMIDlet midlet = launch();
        PacmanCanvas first = newGame(midlet);
        PacmanCanvas second = newGame(midlet);
        assertNotSame(first, second);
        assertEquals(0, second.getScore());
        assertEquals(3, second.lives);
    }

    @Test
    public void test4HigherScoreIsStoredAndReadBackByStartApp() throws Exception
    {
        PacmanMIDlet midlet = launch();
        int high = midlet.getHighScore() + 500;
        // Only a strictly higher score counts: the same score and a lower one return false and
        // leave the stored value as it is.
        assertTrue(midlet.checkHighScore(high));
        assertFalse(midlet.checkHighScore(high));
        assertFalse(midlet.checkHighScore(high - 10));
        assertEquals(high, storedHighScore());
        midlet.startApp();
        midlet.pauseApp();
        assertEquals(high, midlet.getHighScore());
    }

    @Test
    public void test5PauseStopsTheLoopAndStartAppGoesOnWithTheSameGame() throws Exception
    {
        PacmanMIDlet midlet = launch();
        PacmanCanvas canvas = newGame(midlet);
        canvas.score = 40;
        // With a game under way, startApp() keeps that canvas and runs its thread again.
        midlet.startApp();
        assertSame(canvas, midlet.pacmanCanvas);
        assertTrue(canvas.thread.isAlive());
        midlet.pauseApp();
        assertNull(canvas.thread);
        assertEquals(40, canvas.getScore());
    }

    @Test
    public void test6DestroyDuringAGameRecordsItsHigherScore() throws Exception
    {
        PacmanMIDlet midlet = launch();
        PacmanCanvas canvas = newGame(midlet);
        canvas.score = midlet.getHighScore() + 1000;
        midlet.destroyApp(false);
        assertEquals(canvas.score, storedHighScore());
    }

    // Loses the last life, as the game does, and waits for the game over screen.
    static PacmanGameOver loseLastLife(PacmanMIDlet midlet, int score) throws Exception
    {
        PacmanCanvas canvas = newGame(midlet);
        canvas.score = score;
        canvas.lives = 1;
        canvas.gx[0] = canvas.px;
        canvas.gy[0] = canvas.py;
        // The ghost meets the player in the first frame, and CAUGHT_FRAMES more frames reach the
        // game over, well within 100.
        for ( int i = 0; i < 100 && (canvas.lives > 0 || canvas.caughtFrames > 0); i++ ) {
            canvas.step();
        }
        return (PacmanGameOver) waitFor(midlet, PacmanGameOver.class);
    }

    @Test
    public void test7GameOverRecordsAHighScoreAndAKeyBringsTheSplash() throws Exception
    {
        PacmanMIDlet midlet = launch();
        int high = midlet.getHighScore() + 300;
        PacmanGameOver gameOver = loseLastLife(midlet, high);
        assertEquals(high, midlet.getHighScore());
        midlet.startApp();
        assertEquals(high, midlet.getHighScore());
        // Any key on the game over screen leads back to the splash.
        gameOver.keyPressed(gameOver.getKeyCode(Canvas.FIRE));
        waitFor(midlet, PacmanScreen.class);

        // A lower score in a second game leaves the stored high score unchanged.
        loseLastLife(midlet, high - 100);
        assertEquals(high, storedHighScore());
    }
}
