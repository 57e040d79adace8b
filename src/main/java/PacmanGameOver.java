/*
 * Shows the end of a game: the constructor passes the final score to the MIDlet's high score check
 * and keeps whether it was a new high. paint() draws the score, and that note when it applies,
 * centred on the screen, and a key press hands control back to the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class PacmanGameOver extends Canvas
{

    private final PacmanMIDlet midlet;
    private final int score;
    private final boolean newHighScore;

    PacmanGameOver(PacmanMIDlet midlet, int score)
    {
        this.midlet = midlet;
        this.score = score;
        // the only place where the score of a finished game is recorded
        newHighScore = midlet.checkHighScore( score );
    }

    public void paint(Graphics g)
    {
        int w = this.getWidth();
        int h = this.getHeight();

        g.setColor(0x00000000);
        g.fillRect(0, 0, w, h);

        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.drawString("Game Over", w/2, h/2 - 20, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString("Score: "+score, w/2, h/2, Graphics.HCENTER | Graphics.BOTTOM);
        if ( newHighScore ) {
            g.drawString("New High Score!", w/2, h/2 + 20, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Any key ends the screen, whatever its game action.
     */
    public void keyPressed(int keycode)
    {
        midlet.pacmanGameOverDone();
    }
}
