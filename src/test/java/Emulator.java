import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode, loaded by the host's own MIDlet class loader
 * from target/classes, with its record stores in files under user.home. Keys go through the
 * host's display, as a person's do; the game's state is read by reflection.
 */
final class Emulator {
    /**
     * Negative codes are the host's special keys; positive codes are characters, so 51 is the key
     * '3'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static final int KEY_JUMP_RIGHT = 51;

    /**
     * The last game launched, so start can destroy it while it is still the host's current MIDlet.
     */
    private static Emulator running;

    final MIDlet midlet;
    final Object canvas;

    private Emulator(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // getField finds only public fields, so the MIDlet class must declare canvas as public.
        this.canvas = midlet.getClass().getField("canvas").get(midlet);
    }

    /** Starts the game with no record stores left by an earlier run. */
    static Emulator start() throws Exception {
        // After the game's own exit the launcher is current, and the old MIDlet is not destroyed a
        // second time.
        if (running != null && MIDletBridge.getCurrentMIDlet() == running.midlet) {
            running.destroy();
        }
        // The file record stores live here; wiping them means no saved game, score table or sound
        // setting from an earlier test.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return launch();
    }

    /** Destroys this run of the game and starts it again on the record stores it left. */
    Emulator restart() throws Exception {
        destroy();
        return launch();
    }

    private void destroy() throws Exception {
        Method destroyApp = midlet.getClass().getDeclaredMethod("destroyApp", boolean.class);
        destroyApp.setAccessible(true);
        destroyApp.invoke(midlet, true);
    }

    private static Emulator launch() throws Exception {
        // Kept so a start that leaves the same MIDlet current is reported instead of driving the
        // old game.
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        // File stores keep the records across restart and let start delete them; the screen is 240
        // by 320.
        Headless.main(new String[]{"--rms", "file", "--logCallLocation", "false", "--resizableDevice", "240", "320",
            "--appclasspath", "target/classes", "Midlet"});
        final Emulator emulator = new Emulator(MIDletBridge.getCurrentMIDlet());
        if (emulator.midlet == old) {
            throw new AssertionError("the host did not start the MIDlet");
        }
        // Keys sent before the canvas is current would not reach the game.
        emulator.await("the game canvas shown", () -> Display.getDisplay(emulator.midlet).getCurrent() == emulator.canvas);
        running = emulator;
        return emulator;
    }

    /**
     * Children go first so each directory is empty when it is deleted; a missing file gives null
     * children and a delete that does nothing.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    /**
     * Press and release follow at once, so the game must take a key from its press alone.
     */
    void tap(int key) {
        press(key);
        release(key);
    }

    /** Hides the canvas the way the host does when something else takes the screen, then shows it again. */
    void hideAndShow(Displayable other) throws Exception {
        Display.getDisplay(midlet).setCurrent(other);
        await("the canvas hidden", () -> !((Displayable) canvas).isShown());
        Display.getDisplay(midlet).setCurrent((Displayable) canvas);
        await("the canvas shown again", () -> ((Displayable) canvas).isShown());
    }

    /**
     * getDeclaredField finds only fields declared on that very class, private ones included once
     * made accessible.
     */
    private Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A field of the canvas, static or not. */
    Object get(String name) {
        try {
            // For a static field Field.get ignores the canvas it is given.
            return field(canvas.getClass(), name).get(canvas);
        } catch (Exception ex) {
            // Unchecked, so await's lambdas can read fields without handling exceptions.
            throw new AssertionError(ex);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    /** The map cell at a column and row of the running level. */
    int cell(int col, int row) {
        // The map is indexed by row first, then column.
        return ((byte[][]) get("levelMap"))[row][col];
    }

    /** The MusicPlayer of musicTracks[index]. */
    Object track(int index) {
        return ((Object[]) get("musicTracks"))[index];
    }

    /** A static field of the game's MusicPlayer class. */
    Object music(String name) throws Exception {
        // The game's classes come from the host's loader, so MusicPlayer must be looked up through
        // it to get the class the game uses.
        Class<?> type = Class.forName("MusicPlayer", true, midlet.getClass().getClassLoader());
        return field(type, name).get(null);
    }

    /** The state of a MusicPlayer's host player, or -1 when it has none. */
    int playerState(Object musicPlayer) throws Exception {
        javax.microedition.media.Player player = (javax.microedition.media.Player) field(musicPlayer.getClass(), "player").get(musicPlayer);
        return player == null ? -1 : player.getState();
    }

    /** The only record of a record store of this game, or null when the store does not exist. */
    static DataInputStream record(String name) throws Exception {
        RecordStore store;
        try {
            // Opened with create false, so a missing store gives null and is not made empty.
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException ex) {
            return null;
        }
        // Only record 1 is read; the game keeps one record per store.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Writes a saved game the way the game's saveGame does, for "continue" to load. */
    static void saveGame(int level, int lives, int coins, int health, int score) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(level);
        data.writeInt(lives);
        data.writeInt(coins);
        data.writeInt(health);
        data.writeInt(score);
        // start wiped the stores, so this is the store's first record and gets id 1, the one
        // record reads.
        RecordStore store = RecordStore.openRecordStore("Game", true);
        store.addRecord(out.toByteArray(), 0, out.size());
        store.closeRecordStore();
    }

    /** Starts the game on a saved game and picks "continue" from the main menu. */
    static Emulator continueSaved(int level, int lives, int coins, int health, int score) throws Exception {
        Emulator game = start();
        saveGame(level, lives, coins, health, score);
        // The game loads the save at launch, so it must restart to offer continue.
        game = game.restart();
        game.pickContinue();
        return game;
    }

    /** From the first menu item of a fresh start, goes up to "continue" and picks it. */
    void pickContinue() {
        awaitMenu(1);
        // Up from item 1 wraps to the last item, continue, the seventh once a save exists.
        tap(UP);
        awaitMenu(7);
        tap(FIRE);
        awaitLevel();
    }

    /** Picks a main menu item and waits for the screen it leads to. */
    void open(int index, int screen) {
        choose(index);
        await("screen " + screen, () -> num("screenState") == screen);
    }

    void newGame() {
        choose(1);
        awaitLevel();
    }

    void awaitLevel() {
        await("the level under way", () -> num("screenState") == 1 && !flag("inputLocked") && !flag("dead") && !flag("finishing"));
    }

    /** Walks until the hero's world x has reached the target, then lets go. */
    void walkTo(int x) {
        // The direction is fixed once; the wait ends when the hero reaches or passes x.
        final int key = heroX() < x ? RIGHT : LEFT;
        press(key);
        await("the hero at " + x, () -> key == RIGHT ? heroX() >= x : heroX() <= x);
        release(key);
        // Waits until inputDir is 0, so the next move starts from a standing hero.
        await("the hero stopped", () -> num("inputDir") == 0);
    }

    /** Jumps straight up and waits until the hero stands again. */
    void jumpUp() {
        tap(UP);
        await("the jump", () -> num("heroState") != 0);
        await("the landing", () -> num("heroState") == 0);
    }

    void await(String what, BooleanSupplier condition) {
        // Each wait fails after 30 seconds; the condition is polled every 2 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(2);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Waits for the menu to settle with nothing moving. */
    void awaitMenu(int index) {
        await("menu item " + index, () -> num("screenState") == 2 && num("menuIndex") == index && !flag("transitioning") && !flag("inputLocked"));
    }

    /** Moves through the main menu with down until the item is selected, then picks it with fire. */
    void choose(int index) {
        // Waits for the current item to settle, since keys are locked during a slide.
        awaitMenu(num("menuIndex"));
        while (num("menuIndex") != index) {
            // The index wraps; with 6 items, 6 % 6 + 1 gives 1.
            int next = num("menuIndex") % num("menuCount") + 1;
            tap(DOWN);
            awaitMenu(next);
        }
        tap(FIRE);
    }

    int heroX() {
        return num("heroScreenX") + num("cameraX");
    }

    /**
     * Plays as a person who holds right and jumps right over every pit and every enemy that comes
     * near, and off every moving platform, until the condition holds.
     */
    void playRight(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end || flag("dead")) {
                throw new AssertionError("did not get to " + what + "; hero at " + heroX() + ", dead " + flag("dead"));
            }
            if (num("screenState") == 1 && !flag("inputLocked")) {
                if (num("heroState") == 0 && somethingAhead()) {
                    // Right is pressed again after the jump key so the hero keeps moving through
                    // the air.
                    tap(KEY_JUMP_RIGHT);
                    press(RIGHT);
                    // Waiting for the jump to begin keeps the same obstacle from starting a second
                    // jump.
                    await("the jump", () -> num("heroState") != 0 || flag("dead") || done.getAsBoolean());
                } else if (num("inputDir") != 4) {
                    press(RIGHT);
                }
            }
            pause(1);
        }
    }

    private boolean somethingAhead() {
        if (flag("onLift") || flag("onDrop")) {
            return true;
        }
        // The hero's front edge, taking him as 15 px wide.
        int front = heroX() + 15;
        int length = ((byte[][]) get("levelMap"))[0].length;
        // Columns are 16 px; with the hero at 100 the scan covers columns 6 to 8, and never runs
        // past the map's last column.
        for (int col = (heroX() + 2) / 16; col <= (front + 20) / 16 && col < length; col++) {
            // An empty cell in row 12 is taken as a pit.
            if (cell(col, 12) == 0) {
                return true;
            }
        }
        int[][] enemies = (int[][]) get("enemyPositions");
        int[] types = (int[]) get("enemyTypes");
        for (int i = 0; i < enemies.length; i++) {
            // Only types 10, 11, 14 and 15 are jumped over; other types, such as 13, are walked
            // into.
            boolean harmful = types[i] == 10 || types[i] == 11 || types[i] == 14 || types[i] == 15;
            // The enemy is taken as 16 px wide and counts while its right edge is not behind the
            // hero and its left edge is less than 24 px past his front.
            if (harmful && enemies[i][0] + 16 >= heroX() && enemies[i][0] - front < 24) {
                return true;
            }
        }
        return false;
    }
}
