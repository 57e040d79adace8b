/*
 * Runs a Pac-Man game as a MIDlet: it shows a splash screen with Start and Exit commands, starts a
 * new PacmanCanvas on Start, and switches to a game-over screen and back to the splash when the
 * canvas reports the end. It keeps a single high score in memory, loads it from the record store
 * on each startApp, and writes it back whenever checkHighScore accepts a new value. playAudio
 * loads sounds on a background thread that replaces the shared player and changes the canvas tick
 * rate. Static helpers give the screens image loading and random numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PacmanMIDlet
   extends MIDlet
   implements Runnable, CommandListener
{
   /**
    * Store holding the high score as record 1, a single 4-byte int.
    */
   private static final String RS_NAME = "HIGHSCORE";

   PacmanCanvas pacmanCanvas;

   private boolean initDone = false;

   private static final Random random = new Random();

   /**
    * False until a score has been read or accepted, so getHighScore shows 0 and the first
    * checkHighScore always succeeds.
    */
   private boolean hasHighScore = false;
   private int highScore;

   private Command okCmd = new Command( "Start", Command.OK, 1 );
   private Command exitCmd = new Command( "Exit", Command.EXIT, 2 );   
 
  /**
   * Shared between playAudio's loader thread and resetAudio; it is replaced each time a sound is
   * loaded.
   */
  public Player player = null;
  public String aName;
  public String aType = "mpeg"; //"mpeg" for mp3; "midi" for midi
  public int aLoop = 0; // 0 for one loop; -1 for forever loop
   
   /**
    * Handles three cases: on the first start nothing is displayed yet, so the splash is built; on
    * resume during a game the canvas paused by pauseApp is restarted; any other screen is shown
    * again as it was. The high score is read again on every call.
    */
   public void startApp()
   {
      
   	readHighScore();
      Displayable current = Display.getDisplay(this).getCurrent();
      
      if ( current == null ) {
      	PacmanScreen screen = new PacmanScreen( this );
      	screen.addCommand(exitCmd);
                screen.addCommand(okCmd);
      	Display.getDisplay(this).setCurrent( screen );
        screen.setCommandListener( this );
      } else if( current == pacmanCanvas ) {
         pacmanCanvas.start();
         Display.getDisplay(this).setCurrent( current );
      } else {
         Display.getDisplay(this).setCurrent( current );
      }
   }

   public void pauseApp()
   {
      // The canvas is only stopped when it is the screen on display, which is the same case in
      // which startApp restarts it.
      if ( Display.getDisplay(this).getCurrent() == pacmanCanvas ) {
         pacmanCanvas.stop();
      }
   }

   public void destroyApp( boolean unconditional )
   {
      // A null canvas means no game was ever started, so there is no score to save; otherwise the
      // current score goes through checkHighScore and is stored only if it beats the record.
      if ( pacmanCanvas != null ) {
         pacmanCanvas.stop();
         checkHighScore(getScore());
      }
   }

   private void quit()
   {
      destroyApp( false );
      notifyDestroyed();
   }

   public void run() { 
   
   }
   private synchronized void init()
   {
   }
   
     
    /**
     * Each step has its own try so that close still runs when stop throws, for example when no
     * player has been created yet.
     */
    public void resetAudio() {
        try {
            player.stop();
        } catch (Exception e){}
        try {
            player.close();
        } catch (Exception e){}
    }

    /**
     * Plays "/" + filename + ".mp3". A loopCount of 0 becomes a single play and makes the caller
     * block for up to 5 seconds; -1 loops forever and leaves the canvas tick unchanged.
     */
    public synchronized void playAudio(String filename, int loopCount) {
        aName = "/"+filename+".mp3";
        aLoop = loopCount;
        long waitTime = 0;

        // if the loop count is zero, assume one time and wait for a bit.
        if (aLoop == 0) {
            aLoop = 1;
            waitTime = 5000;
        }


        // Loading runs on its own thread, and every failure there is swallowed, so a missing
        // resource gives silence instead of an exception. The thread keeps this call's sound and
        // loop count, and swaps the shared player under this object's lock.
        final String name = aName;
        final int loop = aLoop;
        new Thread() {
            public void run() {
              synchronized (PacmanMIDlet.this) {
                try {
                    player.stop();
                    player.close();
                } catch (Exception e){}
                try {
                    InputStream is = getClass().getResourceAsStream(name);  // open input file reading the audio file
                    player = Manager.createPlayer(is, "audio/"+aType);
                    player.prefetch();
                    player.setLoopCount(loop);
                    VolumeControl ctrl = (VolumeControl) player.getControl("VolumeControl");
                    ctrl.setMute(false);
                    ctrl.setLevel(100);
                    player.start();
                    // Finite sounds slow the canvas tick: 60 for paths containing "sDie", 25 for
                    // every other sound.
                    if (loop != -1) {
                        if (name.indexOf("sDie") >= 0) {
                            pacmanCanvas.setTick(60);
                        } else {
                            pacmanCanvas.setTick(25);
                        }
                    }
                }   catch (Exception e) {}
              }
            }
        }.start();

        if (waitTime > 1) {
            // wait releases this object's lock, which lets the loader thread enter its
            // synchronized block while the caller is blocked.
            try { wait( waitTime ); } catch( Exception ex ) { }
        }

    }

   void pacmanScreenPainted()
   {
      
   }
   
   void pacmanScreenDone()
   {
          
   }
   
   void pacmanMenuContinue()
   {
      
   }

   void pacmanMenuNewGame()
   {
   
      // Each Start builds a fresh canvas, so a new game never carries over the state of the
      // previous one.
      pacmanCanvas = new PacmanCanvas( this );
      Display.getDisplay(this).setCurrent( pacmanCanvas );
      pacmanCanvas.init();
      pacmanCanvas.start();
   }

   void pacmanMenuQuit()
   {
      quit();
   }

   void pacmanCanvasMenu()
   {

   }

   void pacmanCanvasGameOver( int score )
   {
      
      // The canvas is stopped before the game-over screen replaces it.
      pacmanCanvas.stop();
      Display.getDisplay(this).setCurrent( new PacmanGameOver( this, score ) );
   }

   void pacmanGameOverDone()
   {
     
     // Rebuilds the splash with both commands, as startApp does on the first launch.
     PacmanScreen screen = new PacmanScreen( this );
      screen.addCommand(exitCmd);
      screen.addCommand(okCmd);
      Display.getDisplay(this).setCurrent( screen );
     screen.setCommandListener( this );
   }

   /**
    * Returns null when the resource can't be loaded, so callers must check before drawing.
    */
   static Image createImage(String path)
   {
      Image image = null;

      try {
          image = Image.createImage(path);
      } catch (IOException e) {}
      return image;
   }

   static int random( int max )
   {
      // Clearing the sign bit keeps the result in 0..max-1; for example nextInt() = -7 becomes
      // 2147483641, and 2147483641 % 10 gives 1. A max of 0 throws ArithmeticException.
      return (random.nextInt() & 0x7FFFFFFF) % max;
   }

   void flashBacklight( int duration )
   {
      Display.getDisplay(this).flashBacklight( duration );
   }

   void vibrate( int duration )
   {
      Display.getDisplay(this).vibrate( duration );
   }

   int getScore()
   {
      // Requires a game to have been started, because pacmanCanvas is null until then.
      return pacmanCanvas.getScore();
   }

   int getHighScore()
   {
      return hasHighScore ? highScore : 0;
   }

   boolean checkHighScore( int highScore )
   {
      // Only a strictly higher score replaces a stored one: with 500 saved, 500 returns false and
      // 501 is written. The first score ever checked is accepted even if it is 0.
      if ( !hasHighScore || highScore > this.highScore ) {
         hasHighScore = true;
         this.highScore = highScore;
         writeHighScore();
         return true;
      }
      return false;
   }

   private void readHighScore(){
      hasHighScore = false;

      RecordStore rs = null;
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      try {
         // Without the create flag a missing store throws a RecordStoreException, which leaves
         // hasHighScore false.
         rs = RecordStore.openRecordStore(RS_NAME, false /*createIfNecessary*/);
         byte[] bytes = rs.getRecord(1);
         bais = new ByteArrayInputStream(bytes);
         dis = new DataInputStream(bais);
         highScore = dis.readInt();
         hasHighScore = true;
      } catch (IOException ex) {
         // malformed record => no high score
      } catch (RecordStoreException ex) {
         // no record => no high score
      } finally {
         if (dis != null) {
            try {
               dis.close();
            } catch (IOException e) {
               //ignore
            }
         }
         if (bais != null) {
            try {
               bais.close();
            } catch (IOException e) {
               //ignore
            }
         }
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (RecordStoreException e) {
               //ignore
            }
         }
      }
   }

   private void writeHighScore(){

      RecordStore rs = null;
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;
      try {
         rs = RecordStore.openRecordStore(RS_NAME, true /*createIfNecessary*/);
         baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         // writeInt gives exactly the 4 big-endian bytes that readHighScore's readInt expects.
         dos.writeInt(highScore);
         byte[] bytes = baos.toByteArray();

         // NOTE: if other records in the same MIDlet suite
         // need to be stored in RMS, the actual record id must
         // be retrieved and used instead of hardcoded value 1
         if (rs.getNumRecords() == 0) {
            // first time record adding
            rs.addRecord(bytes, 0, bytes.length);
         } else {
            // overwrite first record
            rs.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (IOException ex) {
         // ByteArrayOutputStream won't throw IOException
      } catch (RecordStoreException ex) {
         // ignore
      } finally {
         if (dos != null) {
            try {
               dos.close();
            } catch (IOException e) {
               //ignore
            }
         }
         if (baos != null) {
            try {
               baos.close();
            } catch (IOException e) {
               //ignore
            }
         }
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (RecordStoreException e) {
               //ignore
            }
         }
      }
   }
   
   public void commandAction(Command c, Displayable s){
  // Commands are matched by their label text, so renaming okCmd or exitCmd also means changing
  // these strings.
  if(c.getLabel().equals("Start"))
      {
      pacmanMenuNewGame();
  }

  if(c.getLabel().equals("Exit"))
      {
      // Ends the app directly, without passing through destroyApp, so the current score is not
      // checked here.
      notifyDestroyed();      
    }
  }
}
