/*
 * Runs a MIDP canvas game loop on its own thread. Each pass drains queued key events into key
 * states, and when the game is unpaused and shown it advances and renders the scene. Every
 * paint_interval passes it repaints the clip area, then either waits to be notified or sleeps out
 * the rest of the frame pause. Platform input callbacks write into a small synchronized key queue
 * and into pointer slots, which the loop and dispatchPointerEvents consume. Static helpers load
 * images (optionally cached, with a fallback to a packed archive) and provide rectangle tests and
 * 12-bit fixed-point math for scene behaviors. Subclasses supply the engine, the platform id and
 * the lifecycle hooks, and start must be called after construction to launch the loop.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameView extends Canvas implements Runnable {

    /**
     * When true, loadImage stores and reuses images by resource name, and evict drops a single
     * entry.
     */
    public static boolean            cacheEnabled           = false;

    private static Hashtable     imageCache = null;

    /**
     * Time of the last self-pause in showNotify, so that platforms 24 and 26 pause on show at most
     * once every 5 seconds.
     */
    public static long                 lastShowPauseTime			= 0;

    /**
     * Set for the length of paint so that a reentrant paint call returns at once.
     */
    public static boolean            painting                = false;
    public static int                 platform              = 0;

    private String title = "";
    public String key_store_hash = "";
    /**
     * One-shot clip {x, y, w, h}: while it is non-null, flush repaints the whole canvas and the
     * next paint clips to it, then clears it.
     */
    public int[] drawArea;

    public static Engine engine;

    /**
     * Timestamp reused for frame-pause compensation and for the platform 24 suspend check in run.
     */
    private long last_time = 0;
    private int pause_between_frames;
    private int sleep_mode;
    public static boolean emergency_Pause = false;

    /**
     * Integer.MIN_VALUE in the x slot means no event is pending; dispatchPointerEvents consumes
     * each slot and resets only x.
     */
    private int[] pressed_pointer = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] released_pointer = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] drag_pointer = {Integer.MIN_VALUE, Integer.MIN_VALUE};

    public static int render_mode = 0;
    public static boolean active = true;
    public static int[] clipRect; // current clipping area
    /**
     * -1 means unset; the constructor takes the canvas size only while the value is still -1, so a
     * size assigned before construction wins.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int build_id = 612022;

    public static int platform_key_a = 0;
    public static int platform_key_b = 0;
    public static int platform_key_c = 0;
    public static int platform_key_d = 0;
    public static int config_mode = 0;

    // number of rounds between two repaints
    public int paint_interval = 1;
    /**
     * Counts down once per loop pass; at zero the frame is flushed and the counter reloads from
     * paint_interval.
     */
    public static int round_delay = 1;

    private static MIDlet midlet;

    public static boolean debug;

    private boolean started = false;

    /**
     * Colours are {r, g, b} arrays with channels 0..255, as used by rgb and subtractClamped.
     */
    public static final int[] colorBlack = {0, 0, 0};
    public static final int[] WHITE = {255, 255, 255};
    public static final int[] RED = {255, 0, 0};
    public static final int[] colorGreen = {0, 255, 0};
    public static final int[] BLUE = {0, 0, 255};
    public static final int[] CYAN = {0, 255, 255};
    public static final int[] MAGENTA = {255, 0, 255};
    public static final int[] YELLOW = {255, 255, 0};

    public static int[] DEFAULT_COLOR = WHITE;

    private Thread game_thread;

    public int frames = 0;
    private int fps = 0;

    public static GameView instance;
    private boolean started_game_thread = false;
    public boolean paused_flag = false;
    public static String images_path = "/";

    /**
     * Root group covering the viewport; addEntity and removeEntity work on it, and paint and run
     * drive it.
     */
    public ChildGroup scene;
    
    public static int viewWidth = 0;				// width for viewport
    public static  int viewHeight = 0;				// height for viewport

    public static Graphics g;

    public boolean clipReset = false;

    private Object currentTimerTask;
    private Timer timer;

    /**
     * Passed to advanceStep and tryActivate and incremented every pass, so it wraps from 127 to
     * -128.
     */
    public byte tick = 1;

    /**
     * Indexed both by raw key code and by game action; codes outside 0..59 are ignored by
     * pressKey, releaseKey and isKeyDown.
     */
    private boolean[] key_states = new boolean[60];
    private int key_count = 0;
    // key events collected since the last poll, negative codes are presses
    private int[] key_queue = new int[10];
    /**
     * Stays all zeros and is copied over key_queue to clear it, because a zero entry ends the
     * queue in pollKeys.
     */
    private int[] empty_queue = new int[10];
    /**
     * Snapshot of the queue that pollKeys processes outside the lock.
     */
    private int[] key_buffer = new int[10];

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void setMidlet(MIDlet aMidlet) {
        midlet = aMidlet;
    }

    /**
     * createEngine and getPlatform are subclass methods, so they run here before any subclass
     * field initializers. Passing -1 for either size makes the viewport the full screen.
     */
    public GameView(MIDlet midlet, int aw, int ah) {
        GameView.instance = this;

        engine = this.createEngine();
        platform = this.getPlatform();
        engine.init();
        engine.setFullScreen(this, true);

        if(platform == 25 || platform == 6){
            render_mode = 2;
        }

        if(screenWidth == -1){
	        screenWidth = this.getWidth();
        }
        if(screenHeight == -1){
	        screenHeight = this.getHeight();
        }

        if(debug){
        }

        if(aw == -1 || ah == -1){
        	viewWidth = screenWidth;
        	viewHeight = screenHeight;
        }else{
        	viewWidth = aw;
        	viewHeight = ah;
        }

        // A null midlet keeps any value set earlier through setMidlet.
        if (midlet != null) {
            GameView.midlet = midlet;
        }

        // The clip and the root scene both start at the viewport size, anchored at 0,0.
        clipRect = new int[]{0, 0, viewWidth, viewHeight};
        scene = new ChildGroup(0, 0, viewWidth, viewHeight);
        scene.root = true;
        round_delay = 1;

        if(debug){
        }
    }

    public final void setClip(int[] areas) {
        scene.setClip(areas);
    }

    /**
     * initGame runs on the caller's thread before the loop thread exists; last_time is seeded so
     * the first frame's sleep measurement is valid.
     */
    public final void start() {
        started_game_thread = true;
        last_time = System.currentTimeMillis();
        initGame();
        game_thread = new Thread(this);
        game_thread.start();
    }

    public ChildGroup getScene() {
        return scene;
    }

    public void addEntity(Sprite entity) {
        scene.addChild(entity);
    }

    public void removeEntity(Sprite entity) {
        scene.removeChild(entity);
    }

    public final void run() {
        while (started_game_thread) {
        	
            pollKeys();

            // With paint_interval 3, passes 1 and 2 skip the flush and pass 3 flushes and reloads
            // the counter.
            round_delay--;

            // On platform 24 a gap of more than 10 seconds between passes is taken to mean the
            // loop was suspended, so an unpaused game pauses itself.
            if(platform == 24) {
	            if(!paused_flag && System.currentTimeMillis() - last_time > 10000) {
                    pauseGame();
	            }
                last_time = System.currentTimeMillis();
            }

            // Only these passes count toward frames and touch the scene, yet keys are still polled
            // and tick still advances while paused.
            if(!paused_flag && isShown()) {
                frames++;

                // The scene is advanced, then rendered through the subclass, then tryActivate runs
                // with the same tick value.
                scene.advanceStep(tick);
                render();
                scene.tryActivate(tick);
            }

            if (round_delay == 0) {
                flush();
                
                // An fps of 0 means no pacing, so the loop goes straight on to the next pass.
                if (fps != 0) {
	                // In sleep_mode 0 the loop blocks until notifyAll on this view, which stopGame
	                // and setFPS(0) send.
	                if (sleep_mode == 0) {
	                    synchronized (this) {
	                        try {
	                            wait();
	                        } catch (InterruptedException exception) {
	                        }
	                    }
	                }else{
                        try {
                            /**
                             * The time taken to render the frame comes in extra of the
                             * allocated pause between frames, so it is subtracted from the pause.
                             */
                            long newBreak = pause_between_frames - (System.currentTimeMillis() - last_time);
                            // For example, a 50 ms pause with 30 ms spent gives a 20 ms sleep,
                            // while 60 ms spent gives no sleep.
                            if (newBreak > 0) {
                                Thread.sleep(newBreak);
                            }

	                    } catch (InterruptedException ie) {}
	                    // Resetting after the sleep makes the next measurement cover only the next
	                    // frame's work.
	                    last_time = System.currentTimeMillis();
	                }
                }

                round_delay = paint_interval;
            }

            tick++;
        }
        // Called on the loop thread once started_game_thread has been cleared.
        onStopped();
    }

    /**
     * Synchronized so that notifyAll can wake a loop blocked in wait, which then sees the cleared
     * flag and exits; it always returns true.
     */
    public final synchronized boolean stopGame() {
        if (engine != null) {
        }
        if (timer != null) {
            timer.cancel();
        }

        fps = 0;
        started_game_thread = false;
        notifyAll();
        return true;
    }

    public void paint(Graphics g2) {
        // Paints before start or during another paint are dropped.
        if(!started_game_thread || painting) return;
        painting = true;

        g = g2;

        // Platform 31 reapplies the full clip on every paint, other platforms only until
        // clipReset is set.
        if((!clipReset || platform == 31)){
	        // With a pending drawArea the base clip is skipped, because the block below sets its
	        // own.
	        if(drawArea == null){
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				clipReset = true;
	        }
        }

        // A pending clip applies to this paint only, and clipRect is put back afterwards so later
        // flushes use the normal area again.
        if (drawArea != null) {
            int[] savedClip = clipRect;
            clipRect = drawArea;
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            scene.animateAndPaint(0, 0, g);
            clipRect = savedClip;
            clipReset = false;
            drawArea = null;
        } else {
            scene.animateAndPaint(0, 0, g);
        }

        if(debug){
        }

        painting = false;
    }

    public int getFrames() {
        return frames;
    }

    /**
     * Sets the rate used by run's pacing; a new Timer is built on every call after any old one is
     * cancelled.
     */
    public final void setFPS(int frames_ps) {
        fps = frames_ps;
        if (timer != null) {
            timer.cancel();
        }
        // A rate of 0 wakes a loop waiting in run so it can continue unpaced.
        if (frames_ps == 0) {
            timer = null;
            currentTimerTask = null;
            synchronized (this) {
                notifyAll();
            }
            return;
        }
        FrameTask task = new FrameTask(this);
        timer = new Timer();
        // The period is 1000 / frames_ps ms, for example 25 fps gives 40 ms; a rate above 1000
        // yields a period of 0, which Timer rejects.
        timer.scheduleAtFixedRate(task, 1000 / frames_ps, 1000 / frames_ps);
        currentTimerTask = task;
    }

    private static Random random = null;

    /**
     * Returns a value in 0..|n|-1, and 0 when n is 0. For example, nextInt of -7 with n 5 gives -7
     * % 5 = -2, which is flipped to 2.
     */
    public static int randomInt(int n) {
        if (random == null) {
            // Lazily seeded from the clock on first use.
            random = new Random(System.currentTimeMillis());
        }
        if (n == 0) {
            return 0;
        }
        int _random = random.nextInt() % n;
        if (_random < 0) {
            _random *= -1;
        }
        return _random;
    }

    /**
     * serviceRepaints blocks until the queued paint has run, which ties the loop's pace to
     * rendering.
     */
    public final void flush() {
        if (drawArea != null) {
            repaint();
        } else {
            repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }

        serviceRepaints();
    }

    public void log(String text,long id){
    	if(debug){
    	}
    }

    public static void evict(String resource_name){
    	if(cacheEnabled){
    		if(imageCache != null){
    			imageCache.remove(resource_name);
    		}
    	}
    }

    /**
     * Checks the cache, then the images_path resource, then the /img.dat archive; a name missing
     * from the archive raises an exception from findArchiveEntry.
     */
    public static Image loadImage(String resource_name) throws Exception {

        Image image = null;
        
         if(cacheEnabled){
        	 // The first call with caching enabled only creates the table, so that call never hits
        	 // the cache.
        	 if(imageCache == null){
        		 imageCache = new Hashtable();
        	 }else{
        		 Image cached = (Image) imageCache.get(resource_name);
        		 if(cached != null){
        			 return cached;
        		 }
        	 }
        }

        try {
			// Any failure here is swallowed so that the archive fallback can run.
			image = Image.createImage(images_path+resource_name);
		} catch (Exception e) {
		}
		
		// fall back to the packed image archive
		if(image == null){
      	    // Needs instance to be set, meaning a view has been constructed, to open the archive
      	    // resource.
      	    byte[] buffer = findArchiveEntry(instance.getClass().getResourceAsStream("/img.dat"), resource_name);
      	    image = Image.createImage(buffer, 0, buffer.length);
		}
		
        if(cacheEnabled){
    		imageCache.put(resource_name, image);
        }

        return image;
    }
    
    

    /**
     * Scans entries in order until the name matches; a missing name ends in an EOFException once
     * the stream runs out. The matched data is read after skipping dataOffset bytes from the end
     * of that entry's header, and the stream is closed whether or not the name is found.
     */
    public static byte[] findArchiveEntry(InputStream containerInputStream, String entryName) throws IOException {
        DataInputStream dis = new DataInputStream(containerInputStream);

        // each entry: name length, name, data offset, data length
        try {
            while (true) {
                // Name length as a big-endian short, followed by that many name bytes.
                short length = dis.readShort();
                byte[] buffer = new byte[length];
                // Reads through the underlying stream, which stays in step with dis because
                // DataInputStream does not buffer.
                read(containerInputStream, buffer, buffer.length);

                // Names are compared after decoding with the platform default charset.
                if (entryName.equals(new String(buffer))) {
                    int dataOffset = dis.readInt();
                    int dataLength = dis.readInt();
                    containerInputStream.skip(dataOffset);
                    byte[] data = new byte[dataLength];
                    read(containerInputStream, data, data.length);
                    return data;
                }
                // Headers follow each other directly, so a non-matching entry costs only its 8
                // bytes of offset and length; data blocks sit past the headers, which is why
                // dataOffset is skipped from the matched header's end.
                containerInputStream.skip(8);
            }
        } finally {
            containerInputStream.close();
        }
    }
    
	/**
	 * Loops because InputStream.read may return fewer bytes than asked. The result is the byte
	 * count, which falls short of len at end of stream or after an exception.
	 */
	static public int read(InputStream in, byte[] out, int len) {
        int numRead, totalRead = 0;
        try{
        	while (totalRead < len) {
	            numRead = in.read(out, totalRead, len - totalRead);
	            if (numRead >= 0) {
	                totalRead += numRead;
	            } else if (numRead < 0) {
					break;
				}
	        }
        } catch ( Exception e ) {
			return totalRead;
		}
        return totalRead;
    }

    /**
     * Rounds each side up to a multiple of alignment, for example 30 with alignment 8 becomes 24 +
     * 8 = 32, while 32 stays 32; alignment 0 keeps the exact size.
     */
    public static Image createAlignedImage(int aw, int ah, int alignment) {
        Image img = null;
        if (alignment == 0) img = Image.createImage(aw, ah);
        else {
            int w = aw;
            int h = ah;
            w = (aw / alignment) * alignment;
            if (w < aw) {
                w += alignment;
            }
            h = (ah / alignment) * alignment;
            if (h < ah) {
                h += alignment;
            }
            img = Image.createImage(w, h);
        }
        return img;
    }

    public void showNotify() {
        long current = System.currentTimeMillis();
        // On platforms 24 and 26, becoming visible while unpaused pauses the game if more than 5 s
        // have passed since the last such pause; otherwise keys are cleared and the game resumes.
        if((getPlatform() == 24 || getPlatform() == 26)
        && !paused_flag && current - lastShowPauseTime > 5000) {
            lastShowPauseTime = current;
            pauseGame();
        } else {
            clearKeys();
            paused_flag = false;
            resumeGame();
        }
    }

    /**
     * pauseGame is called only on the transition into the paused state.
     */
    public void hideNotify() {
        if (!paused_flag) {
            pauseGame();
        }
        paused_flag = true;
    }

    public void clearKeys() {
        for (int k = key_states.length - 1; k >= 0; k--) {
            key_states[k] = false;
        }
    }

    /**
     * The swap runs under the lock so callbacks cannot add events mid-copy, and processing runs
     * after it so the onKey hooks run without holding the view's monitor.
     */
    public void pollKeys() {
        synchronized (this) {
            System.arraycopy(key_queue, 0, key_buffer, 0, 10);
            System.arraycopy(empty_queue, 0, key_queue, 0, 10);
            key_count = 0;
        }

        // Negative entries are presses and positive ones are releases; the first zero ends the
        // batch.
        for (int i = 0; i < 10; i++) {
            if (key_buffer[i] == 0)
                return;
            else if (key_buffer[i] < 0) {
                pressKey(0 - key_buffer[i]);
            } else {
                releaseKey(key_buffer[i]);
            }
        }
    }

    /**
     * Marks both the raw code and its mapped action, so isKeyDown answers for either one.
     */
    private final void pressKey(int code) {
        if (code >= key_states.length || code < 0) {
            return;
        }

        onKeyPressed(code);

        int action = getGameAction(code);
        key_states[code] = true;
        if (action > 0) {
            key_states[action] = true;
        }
    }

    private final void releaseKey(int c) {
        if (c >= key_states.length || c < 0) {
            return;
        }

        onKeyReleased(c);

        key_states[c] = false;
        int action = getGameAction(c);
        if (action > 0) {
            key_states[action] = false;
        }
    }

    /**
     * Checks run in order: configured platform keys map to 15 or 17, codes that are already
     * actions pass through, number keys 2, 4, 5, 6 and 8 map to directions and fire, and anything
     * else goes to Canvas, whose 0 result falls back to the code itself.
     */
    public int getGameAction(int code) {

        if(code == platform_key_a || code == platform_key_b) {
            return 15;
        } else if(code == platform_key_c || code == platform_key_d) {
            return 17;
        }

        switch(code) {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
            case 15:
            case 17:
                return code;
        }

		switch (code) {
			case KEY_NUM2:
				return UP;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM5:
				return FIRE;
		}

        // the platform lookup may throw for unknown key codes
        try {
            int action =  super.getGameAction(code);
            return action != 0 ? action : code;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * At most 9 entries are queued, so the last slot stays zero as the terminator. A press of a
     * key already down as of the last poll is dropped, which filters auto-repeat.
     */
    public synchronized void keyPressed(int keyCode) {
        if(debug){
        }

        if(key_count >= key_buffer.length - 1 || isKeyDown(keyCode)) {
            return;
        }

        try {
	        int action = getGameAction(keyCode);
            // Codes below 35 with an action, and any code mapping to 15 or 17, are queued as their
            // action; other codes are queued raw, for example KEY_NUM2 (50) goes in as 50 and
            // pressKey later maps it to UP.
            if(action == 15 || action == 17 || (keyCode < 35 && action > 0)) {
                key_queue[key_count] = 0 - action;
                key_count++;
                return;
            }
        } catch(IllegalArgumentException iae) {}

        // Negative raw codes are never queued.
        if(keyCode < 0) return;
        key_queue[key_count] = 0 - keyCode;
        key_count++;
    }

    /**
     * Uses the same mapping as keyPressed so that a press and its release land on the same
     * key_states entries, but it has no down-state check.
     */
    public synchronized void keyReleased(int keyCode) {
        if(debug){
        }

        if(key_count >= key_buffer.length - 1) {
            return;
        }

        try {
            int action = getGameAction(keyCode);
            if(action == 15 || action == 17 || (keyCode < 35 && action > 0)) {
                key_queue[key_count] = action;
                key_count++;
                return;
            }
        } catch(IllegalArgumentException iae) {}

        if(keyCode < 0) return;
        key_queue[key_count] = keyCode;
        key_count++;
    }

    public void onKeyPressed(int keyCode) {}
    public void onKeyReleased(int aKey) {}

    public boolean isKeyDown(int keyCode) {
        if (keyCode >= key_states.length || keyCode < 0) {
            return false;
        }
        return key_states[keyCode];
    }

    /**
     * Works per channel with a floor at 0, for example {255,100,0} minus {50,150,10} gives
     * {205,0,0}.
     */
    public static int[] subtractClamped(int[] minuend, int[] subtrahend) {
        int[] result = new int[3];
        System.arraycopy(minuend, 0, result, 0, 3);
        result[0] = (result[0] - subtrahend[0] < 0) ? 0 : result[0] - subtrahend[0];
        result[1] = (result[1] - subtrahend[1] < 0) ? 0 : result[1] - subtrahend[1];
        result[2] = (result[2] - subtrahend[2] < 0) ? 0 : result[2] - subtrahend[2];
        return result;
    }

	/**
	 * Rectangles are {x, y, w, h}; for example {0,0,10,10} and {5,5,10,10} give {0,0,15,15}.
	 */
	public static final int[] unionRect(int[] rectA, int[] rectB) {
		int xMin = Math.min(rectA[0], rectB[0]);
		int xMax = Math.max(rectA[0]+rectA[2],rectB[0]+rectB[2]);
		int yMin = Math.min(rectA[1], rectB[1]);
		int yMax = Math.max(rectA[1]+rectA[3],rectB[1]+rectB[3]);
		return new int[] { xMin, yMin, xMax-xMin, yMax-yMin } ;
	}

    /**
     * Both edges are inclusive, so a point at x + w still counts as inside.
     */
    public static final boolean rectContainsPoint(int ax, int ay, int[] bounds) {
        if(ax >= bounds[0]
        && ax <= bounds[0] + bounds[2]
        && ay >= bounds[1]
        && ay <= bounds[1] + bounds[3]
        ) return true;
        return false;
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not intersect.
     */
    public static final boolean rectsIntersect(int[] bounds1, int[] bounds2) {
        if((bounds2[0]+bounds2[2] > bounds1[0])
        && (bounds2[1]+bounds2[3] > bounds1[1])
        && (bounds2[0] < bounds1[0]+bounds1[2])
        && (bounds2[1] < bounds1[1]+bounds1[3])
        ) return true;
        return false;
    }

    public static final int[] makeRect(int ax, int ay, int aw, int ah) {
        return new int[] {ax, ay, aw, ah};
    }

    /**
     * Returns the fixed-point unit vector from a to b, and {0,0} when they coincide. For example,
     * from (0,0) to (3,4) in fixed point, (12288, 16384), the length is about 20480 and the result
     * is {2458, 3277}, roughly 0.6 and 0.8.
     */
    public static final int[] normalizeDirection(int[] a, int[] b) {
        int[] c = subtractVectors(b, a);
        int abs = vectorLength(c);

        if(abs == 0)
            return new int[] {0,0};

        return new int[] {
            fixedDiv(c[0], abs),
            fixedDiv(c[1], abs)
        };
    }

    /**
     * Returns the fixed-point length. Squares go through fixedMul, so each component must stay
     * within the int range once squared and shifted.
     */
    public final static int vectorLength(int[] op) {
        return absValue(fixedSqrt(fixedMul(op[0], op[0]) + fixedMul(op[1], op[1])));
    }

    /**
     * The result length follows op1, so op2 must be at least as long.
     */
    public static final int[] mulComponents(int[] op1, int[] op2) {
        int[] res = new int[op1.length];
        for(int i = 0; i < op1.length; i++) {
            res[i] = fixedMul(op1[i], op2[i]);
        }
        return res;
    }

    public static final int[] subtractVectors(int[] op1, int[] op2) {
        int[] res = new int[op1.length];
        for(int i = 0; i < op1.length; i++) {
            res[i] = op1[i] - op2[i];
        }
        return res;
    }

    public void pointerPressed(int ax, int ay) {
        pressed_pointer[0] = ax;
        pressed_pointer[1] = ay;
    }

    public void pointerReleased(int ax, int ay) {
        released_pointer[0] = ax;
        released_pointer[1] = ay;
    }

    public void pointerDragged(int ax, int ay) {
        drag_pointer[0] = ax;
        drag_pointer[1] = ay;
    }

    /**
     * Dispatches in the order press, drag, release, each at most once per call; only x is reset,
     * and y keeps its old value.
     */
    public final void dispatchPointerEvents() {
        if(pressed_pointer[0] > Integer.MIN_VALUE)
            scene.notifyCollision(408033, pressed_pointer[0], pressed_pointer[1]);
        pressed_pointer[0] = Integer.MIN_VALUE;

        if(drag_pointer[0] > Integer.MIN_VALUE)
            scene.notifyCollision(408032, drag_pointer[0], drag_pointer[1]);
        drag_pointer[0] = Integer.MIN_VALUE;

        if(released_pointer[0] > Integer.MIN_VALUE)
            scene.notifyCollision(408031, released_pointer[0], released_pointer[1]);
        released_pointer[0] = Integer.MIN_VALUE;
    }

    public static final int     toFixed(int intValue)                       { return intValue << SHIFT; }
    /**
     * Truncates toward zero by shifting the magnitude, so -6144 (-1.5) becomes -1 rather than the
     * -2 a plain shift would give.
     */
    public static final int     fixedToInt(int fixedValue)                  {
        boolean isNegative = false;
        if(fixedValue < 0) {
            isNegative = true;
            fixedValue = -fixedValue;
        }
        int value = fixedValue >> SHIFT;
        return isNegative ? -value : value;
    }
    public static final int     fixedToIntRound(int fixedValue)              {
        boolean isNegative = false;
        if(fixedValue < 0) {
            isNegative = true;
            fixedValue = -fixedValue;
        }
        // Rounds up only when the fraction is strictly above one half, so 6144 (1.5) gives 1 and
        // 6145 gives 2.
        int value = (fixedValue & (SCALE - 1)) > fixedHalf? (fixedValue >> SHIFT) + 1 : fixedValue >> SHIFT;
        return isNegative ? -value : value;
    }
    /**
     * Adds INV_SCALE (2047) before the shift to round; for example 1.5 * 2, that is 6144 * 8192,
     * gives 12288, which is 3.0.
     */
    public static final int     fixedMul(int a, int b)                      { return (int)(((long)a * b + INV_SCALE) >> SHIFT); }
    /**
     * Shifts a left by 2*SHIFT so that one SHIFT survives the division for rounding; for example
     * fixedDiv(4096, 8192) gives 2048, which is 0.5. A b of 0 throws ArithmeticException.
     */
    public static final int     fixedDiv(int a, int b)  { return (int)((((long)a << 2*SHIFT) / b + INV_SCALE) >> SHIFT); }
    public static final int     fixedSqrt(int x) {
        if(x ==0<<SHIFT) return 0<<SHIFT;
        // Starts Newton's method at about x/2 and runs a fixed 8 steps; for 102400 (25.0) it
        // reaches about 20480 (5.0).
        int y = (x + INV_SCALE) >> 1;
        for(int i = 0; i < 8; i++) {
            y = (y + fixedDiv(x, y)) >> 1;
        }
        return y;
    }
    public static final int     absValue(int x)                   { return x < 0 ? -x : x; }


    /**
     * Static fields initialize in textual order, so SCALE becomes 4096, INV_SCALE 2047 and M_MILLI
     * 4; changing SHIFT later does not update the values derived from it.
     */
    public static int SHIFT = 12;
    public static int SCALE = intPow(2, SHIFT);
    public static int INV_SCALE = SCALE/2 -1;
    public static int M_MILLI = (1 << SHIFT) / 1000;
    public static int TIME_LIMIT = 10000;

    /**
     * Exponent 0 returns 1, and a negative exponent returns base unchanged; intPow(2, 12) gives
     * 4096.
     */
    public static final int     intPow(int base, int exp)  {
        int temp = base;
        if (exp == 0) return 1;
        while (--exp > 0)
        temp *= base;
        return temp;
    }

    public static final int 	fixedOne 	= (1 << SHIFT);
    public static final int 	SCALE_TWO 	= (2 << SHIFT);
    public static final int 	fixedHalf 	= (fixedOne / 2);
    /**
     * Headroom of INV_SCALE keeps the rounding bias from overflowing at the extremes.
     */
    public static final int		FIXINT_MAX_VALUE = Integer.MAX_VALUE - INV_SCALE;
    public static final int		FIXINT_MIN_VALUE = Integer.MIN_VALUE + INV_SCALE;

	// 12867 is pi in fixed point
	public static int			FIX_2PI = fixedMul(12867, 2 << SHIFT);
	public static int			FIX_PI_2 = fixedDiv(12867, 2 << SHIFT);
	public static int			FIX_3PI_2 = FIX_2PI - FIX_PI_2;


    /**
     * initGame is called by start before the thread starts; pauseGame and resumeGame come from the
     * loop and the show and hide callbacks; onStopped runs at loop end.
     */
    public abstract void initGame();
    public abstract void pauseGame();
    public abstract void resumeGame();
    public abstract void render();
    public abstract void onStopped();
    public abstract int getPlatform();
    public abstract Engine createEngine();
    public abstract void onPointer(int x, int y);

    /**
     * Left-pads with zeros to at least n characters, for example zeroPad(7, 3) gives "007"; longer
     * values are left as they are.
     */
    public static String zeroPad(int i, int n) {
        String ret = String.valueOf(i);
        while(ret.length() < n) ret = '0' + ret;
        return ret;
    }

    /**
     * A delimiter at index 0 yields no leading token, but other empty tokens are kept, including
     * one after a trailing delimiter; for example ",a,,b" gives a, "", b.
     */
    public static Vector split(String source, char delimiter) {
        Vector list = new Vector();
        if(source == null || source.length() == 0){
            return list;
        }

        int    pos = 0;
        int    len = source.length();
        int    n = 0;
        do {
            n = source.indexOf(delimiter, pos);
            if(n == -1) n = len;
            if(n > 0) {
                list.addElement(source.substring(pos, n));
            }
            pos = n + 1;
        } while(n < len);
        return list;
    }

    /**
     * Packs 0..255 channels into 0xRRGGBB, for example {255,0,0} gives 0xFF0000.
     */
    public static final int rgb(int[] color) {
        return (color[0] << 16) + (color[1] << 8) + (color[2]);
    }

    public static Image unmask(Image image, int[] maskColor){
        return unmask(image, rgb(maskColor));
    }


    /**
     * Only the RGB bits are compared; matching pixels get alpha 0, and the rest keep their
     * original alpha because createRGBImage is called with processAlpha true.
     */
    public static Image unmask(Image image, int rgbColor) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgbData = new int[w*h];
        image.getRGB(rgbData, 0, w, 0, 0, w, h);
        for(int iter = 0; iter < rgbData.length; iter++) {
          int pixel = rgbData[iter] & 0x00FFFFFF;
          if (pixel == rgbColor) {
            // dropping the alpha makes the mask colour transparent
            rgbData[iter] = pixel;
          }
        }
        return Image.createRGBImage(rgbData, w, h, true);
    }
}
