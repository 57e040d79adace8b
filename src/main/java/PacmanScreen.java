/*
 * Draws the splash canvas: a black background, the centred splash image, the stored high score and
 * two credit lines, and it calls back the MIDlet after each paint. The constructor loads the image
 * once and starts a thread on run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PacmanScreen extends Canvas implements Runnable
{

    private final PacmanMIDlet midlet;  
    private Image src;
    private volatile boolean done = false;

    PacmanScreen(PacmanMIDlet midlet)
    {
        this.midlet = midlet;
        // load the splash screen image
        src = PacmanMIDlet.createImage("/splash.png");
        
        new Thread( this ).start();
    }
    
    // Not used at the moment
    public void run()
    {
    }
    
    public void paint(Graphics g)
    {
        // Positions come from the current canvas size, so the layout adapts to any screen.
        int w = this.getWidth();
        int h = this.getHeight();
        
        g.setColor(0x00000000);
        g.fillRect(0, 0, w, h);
        
        // cannot guarantee that src is not null!!!
        if ( src != null ) {
           // The high score and credit text are drawn only when the image loaded.
           g.drawImage(src, w/2, h/2, Graphics.HCENTER | Graphics.VCENTER );
  
           g.setColor(0xffffff);
           g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
           // The text's bottom edge sits 49 pixels below the centre; on a 208-pixel-high canvas
           // that is y = 153.
           g.drawString("High Score: "+Long.toString(midlet.getHighScore()),w/2, (h/2)+49, Graphics.HCENTER | Graphics.BOTTOM);
           g.drawString("Created by Jan Novak  7 Apr 07", w/2, h-22, Graphics.HCENTER | Graphics.BOTTOM);
           g.drawString("Tweaked by Tom Berg for the V710", w/2, h-10, Graphics.HCENTER | Graphics.BOTTOM);


           
           // Called on each paint that finds the image.
           midlet.pacmanScreenPainted();
        }
    }
    
    public synchronized void keyPressed(int keycode)
    {
    }
}
