/*
 * Runs a maze chase game on a MIDP canvas: the thread from start() calls step() once per tick and
 * repaints, and paint() draws whatever state step() left. step() moves the player the way its keys
 * chose, eats dots and pills, counts fright frames down, moves the four ghosts at random and
 * settles contacts. It calls back into the MIDlet for sound, vibration and game over. Positions
 * are kept in steps, STEPS to a cell, and turning and eating happen only when a position lands
 * exactly on a cell. init() fills the maze; until then paint() draws only the black background.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class PacmanCanvas extends Canvas implements Runnable
{

    // the maze: '#' wall, '.' dot, 'o' power pill, ' ' empty
    private static final String[] MAZE = {
        "###############",
        "#o...........o#",
        "#.###.#.#.###.#",
        "#.....#.#.....#",
        "#.##.......##.#",
        "#....##.##....#",
        "##.#..   ..#.##",
        "#..#.## ##.#..#",
        "#.##.......##.#",
        "#......#......#",
        "#.###.###.###.#",
        "#o..... .....o#",
        "###############"
    };

    // positions are counted in steps; a cell is STEPS steps wide
    static final int STEPS = 4;
    /**
     * Start cells in cell units, each a space in MAZE; goHome() multiplies them by STEPS, so the
     * player starts at step (28, 44).
     */
    static final int PLAYER_X = 7, PLAYER_Y = 11;
    /**
     * Home cells of the four ghosts, paired by index with GHOST_Y; an eaten ghost is also put back
     * here.
     */
    static final int[] GHOST_X = { 6, 7, 8, 7 };
    static final int[] GHOST_Y = { 6, 6, 6, 7 };
    private static final int[] GHOST_COLOR = { 0xff0000, 0xffb8ff, 0x00ffff, 0xffb852 };

    // the ways: right, up, left, down; the way back is (way + 2) % 4
    private static final int[] DX = { 1, 0, -1, 0 };
    private static final int[] DY = { 0, -1, 0, 1 };

    /**
     * Frames counted by step(): a power pill keeps the ghosts frightened for FRIGHT_FRAMES, and a
     * catch freezes play for CAUGHT_FRAMES before the restart or game over.
     */
    private static final int FRIGHT_FRAMES = 200;
    private static final int CAUGHT_FRAMES = 40;

    private final PacmanMIDlet midlet;
    /**
     * The thread whose loop in run() may go on; setting or clearing it ends any other loop, and
     * volatile lets that loop see the change.
     */
    volatile Thread thread = null;
    /**
     * Milliseconds slept between frames.
     */
    private volatile int tick = 25;
    /**
     * Set when a new maze or a restart is to be shown; run() clears it and shows it before the
     * next step().
     */
    private boolean starting;

    char[][] maze;
    int score, lives;
    /**
     * px and py are in steps; way is the current move (-1 standing), wantedWay the way of the last
     * key, kept until it can be taken, and facing the last way moved, for drawing.
     */
    int px, py, way, wantedWay, facing;
    /**
     * Ghost positions in steps and their ways; gway starts at 0 and goHome() leaves it as it was.
     */
    int[] gx = new int[4], gy = new int[4], gway = new int[4];
    boolean[] frightened = new boolean[4];
    /**
     * frightFrames counts the fright down; while caughtFrames is above 0, step() does nothing but
     * count it down.
     */
    int frightFrames, caughtFrames;
    // the open ways a ghost chooses among, filled anew at each of its turns
    private final int[] ways = new int[4];

    PacmanCanvas(PacmanMIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Begins a new game: score and lives reset, a full maze with everyone at home, and the start
     * shown on the next loop turn.
     */
    void init()
    {
        score = 0;
        lives = 3;
        fillMaze();
        starting = true;
    }

    void start()
    {
        thread = new Thread( this );
        thread.start();
    }

    void stop()
    {
        // Clearing the field lets run() leave its loop at its next check; a frame already under
        // way still finishes.
        thread = null;
        midlet.resetAudio();
    }

    void setTick(int tick)
    {
        this.tick = tick;
    }

    int getScore()
    {
        return score;
    }

    // The loop ends as soon as stop() or another start() takes its place.
    public void run()
    {
        Thread me = Thread.currentThread();
        while ( thread == me ) {
            if ( starting ) {
                // the maze on show, then the pause before play
                starting = false;
                repaint();
                midlet.playAudio("sStart", 0);
                // continue skips the sleep, so the first step() follows as soon as playAudio
                // returns.
                continue;
            }
            step();
            repaint();
            try {
                Thread.sleep( tick );
            } catch (InterruptedException e) {}
        }
    }

    private void fillMaze()
    {
        // Copies MAZE row by row, so eating changes only this copy and each new level starts from
        // the full layout.
        maze = new char[MAZE.length][];
        for ( int y = 0; y < MAZE.length; y++ ) {
            maze[y] = MAZE[y].toCharArray();
        }
        goHome();
    }

    private void goHome()
    {
        px = PLAYER_X * STEPS;
        py = PLAYER_Y * STEPS;
        // -1 for both means standing with no wish, so after each restart the player waits for a
        // key; facing 2 draws it looking left.
        way = wantedWay = -1;
        facing = 2;
        for ( int i = 0; i < 4; i++ ) {
            gx[i] = GHOST_X[i] * STEPS;
            gy[i] = GHOST_Y[i] * STEPS;
        }
        frighten(0);
    }

    // The ghosts stay frightened for this many frames; 0 ends it.
    private void frighten(int frames)
    {
        frightFrames = frames;
        for ( int i = 0; i < 4; i++ ) {
            // All four flags follow frames, so a new pill frightens again even ghosts eaten during
            // the last fright.
            frightened[i] = frames > 0;
        }
    }

    private boolean open(int x, int y, int way)
    {
        // A way of -1 is never open. The maze border is all walls, so the neighbour of any open
        // cell lies inside the array.
        return way >= 0 && maze[y + DY[way]][x + DX[way]] != '#';
    }

    // Eats what lies in the cell; returns true when that was the last dot and the maze is full again.
    private boolean eat(int x, int y)
    {
        // A dot gives 10 points, a pill 50 and a fright; any other cell returns false at once,
        // with no scan.
        if ( maze[y][x] == '.' ) {
            score += 10;
        } else if ( maze[y][x] == 'o' ) {
            score += 50;
            frighten(FRIGHT_FRAMES);
        } else {
            return false;
        }
        maze[y][x] = ' ';
        // Scans the whole maze, reusing x and y, and stops at the first dot or pill left.
        for ( y = 0; y < maze.length; y++ ) {
            for ( x = 0; x < maze[y].length; x++ ) {
                if ( maze[y][x] == '.' || maze[y][x] == 'o' ) {
                    return false;
                }
            }
        }
        // next level
        fillMaze();
        return true;
    }

    // One frame of the game.
    void step()
    {
        if ( caughtFrames > 0 ) {
            if ( --caughtFrames == 0 ) {
                // lives was already lowered at the catch, so 0 here means the last life is gone.
                if ( lives == 0 ) {
                    midlet.pacmanCanvasGameOver( score );
                } else {
                    goHome();
                    starting = true;
                }
            }
            return;
        }

        // Ways are chosen only on a cell boundary: the wish is taken if it is open there;
        // otherwise the current way goes on, or the player stops at a wall. Example: at px 30 with
        // up wished, the player goes right to 32 and turns up there only if the cell above is
        // open.
        if ( px % STEPS == 0 && py % STEPS == 0 ) {
            int x = px / STEPS, y = py / STEPS;
            if ( open(x, y, wantedWay) ) {
                way = wantedWay;
            }
            if ( !open(x, y, way) ) {
                way = -1;
            }
        }
        if ( way >= 0 ) {
            px += DX[way];
            py += DY[way];
            facing = way;
            // Eating happens on arrival at a cell; a true return means a new level has reset every
            // position, so the frame ends before the ghosts move.
            if ( px % STEPS == 0 && py % STEPS == 0 && eat(px / STEPS, py / STEPS) ) {
                return;
            }
        }

        // Counts down only while a fright runs; reaching 0 unfrightens all ghosts at once.
        if ( frightFrames > 0 && --frightFrames == 0 ) {
            frighten(0);
        }

        for ( int i = 0; i < 4; i++ ) {
            if ( gx[i] % STEPS == 0 && gy[i] % STEPS == 0 ) {
                // choose among the open ways, turning back only at a dead end
                int n = 0;
                for ( int w = 0; w < 4; w++ ) {
                    // The way back, (gway + 2) % 4, is left out, and ways collects the n open
                    // choices.
                    if ( w != (gway[i] + 2) % 4 && open(gx[i] / STEPS, gy[i] / STEPS, w) ) {
                        ways[n++] = w;
                    }
                }
                // At a dead end the ghost reverses; otherwise PacmanMIDlet.random(n) picks an
                // index into ways. Ghosts never stand still, even between cells.
                gway[i] = n == 0 ? (gway[i] + 2) % 4 : ways[PacmanMIDlet.random(n)];
            }
            gx[i] += DX[gway[i]];
            gy[i] += DY[gway[i]];
        }

        for ( int i = 0; i < 4; i++ ) {
            // Contact means the two are less than a cell apart on both axes, checked after both
            // have moved: a ghost at gx 28 and the player at px 25 differ by 3 < 4 and meet.
            if ( Math.abs(gx[i] - px) < STEPS && Math.abs(gy[i] - py) < STEPS ) {
                if ( frightened[i] ) {
                    // An eaten ghost scores 200, goes home and stays unfrightened until the next
                    // pill.
                    score += 200;
                    frightened[i] = false;
                    gx[i] = GHOST_X[i] * STEPS;
                    gy[i] = GHOST_Y[i] * STEPS;
                } else {
                    // A catch ends the frame, so later ghosts are not checked, and caughtFrames
                    // then freezes play.
                    lives--;
                    midlet.vibrate(500);
                    midlet.flashBacklight(500);
                    midlet.playAudio("sDie", 1);
                    caughtFrames = CAUGHT_FRAMES;
                    return;
                }
            }
        }
    }

    public void keyPressed(int keycode)
    {
        // Only the four directions set a wish; other actions are ignored, and a wish stays until
        // another replaces it.
        switch ( getGameAction(keycode) ) {
            case RIGHT: wantedWay = 0; break;
            case UP:    wantedWay = 1; break;
            case LEFT:  wantedWay = 2; break;
            case DOWN:  wantedWay = 3; break;
        }
    }

    public void paint(Graphics g)
    {
        int w = this.getWidth();
        int h = this.getHeight();

        g.setColor(0x00000000);
        g.fillRect(0, 0, w, h);
        // the MIDlet shows the canvas before init() has filled the maze
        if ( maze == null ) {
            return;
        }

        Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        // Cell size in pixels fits all columns across and all rows above one text line: on 240 x
        // 320 with a 16 pixel font, min(240/15, 304/13) = min(16, 23) = 16, and left, which
        // centres the maze, is 0.
        int cell = Math.min( w / maze[0].length, (h - font.getHeight()) / maze.length );
        int left = (w - cell * maze[0].length) / 2;

        for ( int y = 0; y < maze.length; y++ ) {
            for ( int x = 0; x < maze[y].length; x++ ) {
                int cx = left + x * cell, cy = y * cell;
                if ( maze[y][x] == '#' ) {
                    g.setColor(0x2121de);
                    g.fillRect(cx, cy, cell, cell);
                } else if ( maze[y][x] == '.' ) {
                    g.setColor(0xffb8ae);
                    g.fillRect(cx + cell/2 - 1, cy + cell/2 - 1, 2, 2);
                } else if ( maze[y][x] == 'o' ) {
                    g.setColor(0xffb8ae);
                    g.fillArc(cx + cell/4, cy + cell/4, cell/2, cell/2, 0, 360);
                }
            }
        }

        // the mouth opens toward the way the player goes
        g.setColor(0xffff00);
        // Step positions scale by cell / STEPS. Angles run counter-clockwise from three o'clock,
        // so way w points at w * 90 degrees, and the 300 degree arc from w * 90 + 30 leaves a 60
        // degree gap centred there.
        g.fillArc(left + px * cell / STEPS, py * cell / STEPS, cell, cell, facing * 90 + 30, 300);

        for ( int i = 0; i < 4; i++ ) {
            g.setColor( frightened[i] ? 0x0000ff : GHOST_COLOR[i] );
            int x = left + gx[i] * cell / STEPS, y = gy[i] * cell / STEPS;
            // A ghost is a half disc on top of a half-cell rectangle; every frightened ghost is
            // drawn blue.
            g.fillArc(x, y, cell, cell, 0, 180);
            g.fillRect(x, y + cell/2, cell, cell/2);
        }

        g.setColor(0xffffff);
        g.setFont(font);
        g.drawString("Score: "+score+"   Lives: "+lives, w/2, h, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
