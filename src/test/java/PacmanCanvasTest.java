/*
 * Tests movement, eating, fright, catches and the next level by calling step() directly on a
 * canvas whose thread newGame() has stopped, so a frame runs only when a test asks for one. Before
 * each test the ghosts are moved to the top row, at cells 2, 5, 8 and 11, far from the player's
 * start.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// The rules of the game, frame by frame, on a game started through the MIDlet.
public class PacmanCanvasTest
{

    private static final int S = PacmanCanvas.STEPS;

    private PacmanCanvas canvas;

    @Before
    public void startGame() throws Exception
    {
        canvas = PacmanMIDletTest.newGame(PacmanMIDletTest.launch());
        // the ghosts roam the top row, out of the player's reach for a while
        for ( int i = 0; i < 4; i++ ) {
            canvas.gx[i] = (2 + 3 * i) * S;
            canvas.gy[i] = S;
        }
    }

    /**
     * Sets the wished way through the canvas's own key mapping, then runs the frames; S frames
     * move one cell.
     */
    private void press(int gameAction, int frames)
    {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        for ( int i = 0; i < frames; i++ ) {
            canvas.step();
        }
    }

    private void assertPlayerAt(int x, int y)
    {
        assertEquals(x * S, canvas.px);
        assertEquals(y * S, canvas.py);
    }

    @Test
    public void keysSteerThePlayerWhichEatsDotsAndStopsAtWalls()
    {
        // Down from the start is walled, so the player stays put.
        press(Canvas.DOWN, S);
        assertPlayerAt(PacmanCanvas.PLAYER_X, PacmanCanvas.PLAYER_Y);
        // right along the bottom corridor; up is walled until the second cell
        press(Canvas.RIGHT, S / 2);
        // Trace: RIGHT leaves px at 30; over six frames with up wished, px reaches 32, where up is
        // walled, and then 36, eating the dots at cells 8 and 9 for 20.
        press(Canvas.UP, S * 3 / 2);
        assertPlayerAt(9, 11);
        assertEquals(20, canvas.getScore());
        // Going up through rows 10, 9 and 8 eats three more dots, 50 in all, and the wall above
        // row 8 stops the player.
        press(Canvas.UP, S * 5);
        assertPlayerAt(9, 8);
        assertEquals(50, canvas.getScore());
        assertEquals(' ', canvas.maze[10][9]);
    }

    @Test
    public void aPowerPillFrightensTheGhostsAndAFrightenedGhostIsEaten()
    {
        canvas.px = 2 * S;
        // One cell left from cell 2 reaches the pill at cell 1 for 50; the dot at cell 2 stays, as
        // eating happens only on arrival.
        press(Canvas.LEFT, S);
        assertEquals(50, canvas.getScore());
        assertTrue(canvas.frightened[0] && canvas.frightened[3]);
        canvas.gx[0] = canvas.px;
        canvas.gy[0] = canvas.py;
        // The ghost moves one step off the player, still within a cell, so it is eaten: 50 + 200.
        canvas.step();
        assertEquals(250, canvas.getScore());
        assertEquals(3, canvas.lives);
        assertEquals(PacmanCanvas.GHOST_X[0] * S, canvas.gx[0]);
        assertEquals(PacmanCanvas.GHOST_Y[0] * S, canvas.gy[0]);
        assertFalse(canvas.frightened[0]);
    }

    @Test
    public void aGhostThatIsNotFrightenedCostsALifeAndSendsEveryoneBack()
    {
        // Three cells to the right eat three dots, 30 points, before the unfrightened ghost is put
        // on the player.
        press(Canvas.RIGHT, S * 3);
        canvas.gx[2] = canvas.px;
        canvas.gy[2] = canvas.py;
        press(Canvas.RIGHT, 1);
        assertEquals(2, canvas.lives);
        while ( canvas.caughtFrames > 0 ) {
            canvas.step();
        }
        assertPlayerAt(PacmanCanvas.PLAYER_X, PacmanCanvas.PLAYER_Y);
        assertEquals(PacmanCanvas.GHOST_X[2] * S, canvas.gx[2]);
        assertEquals(2, canvas.lives);
        assertEquals(30, canvas.getScore());
    }

    @Test
    public void eatingTheLastDotFillsTheMazeAgainAndKeepsScoreAndLives()
    {
        for ( int y = 0; y < canvas.maze.length; y++ ) {
            for ( int x = 0; x < canvas.maze[y].length; x++ ) {
                // Clears every dot and pill except the one just right of the start.
                if ( canvas.maze[y][x] != '#' && (x != 8 || y != 11) ) {
                    canvas.maze[y][x] = ' ';
                }
            }
        }
        canvas.lives = 2;
        // Four frames reach that dot: 10 points, then a new level with the lives unchanged.
        press(Canvas.RIGHT, S);
        assertEquals(10, canvas.getScore());
        assertEquals(2, canvas.lives);
        assertEquals('.', canvas.maze[11][8]);
        assertEquals('o', canvas.maze[1][1]);
        assertPlayerAt(PacmanCanvas.PLAYER_X, PacmanCanvas.PLAYER_Y);
    }
}
