import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the built JAD in MicroEmulator's Headless phone, as the phone starts the game, and
 * presses the phone's keys. The game's classes live in the emulator's MIDlet class loader, so
 * the tests read what the game computed by name.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The last URL the game handed to the platform. */
    static String requestedUrl;
    static ClassLoader loader;

    /** Starts the phone; the arguments are MicroEmulator's, such as --rms file. */
    static void start(String... options) throws Exception {
        String[] line = java.util.Arrays.copyOf(options, options.length + 1);
        line[options.length] = "target/game.jad";
        Headless.main(line);
        await("GameMidlet starts", () -> "GameMidlet".equals(midletName()));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requestedUrl = (String) args[0];
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        await("the title", () -> state() == 101);
    }

    /** From the title, 开始游戏 up to the field. Random encounters are switched off unless asked for. */
    static void newGame(boolean encounters) throws Exception {
        press(SELECT);
        await("the field", () -> state() == 11 && scriptState() == 5);
        set("encountersOn", encounters);
    }

    static int scriptState() {
        try {
            return ((Number) get("scriptState")).intValue();
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /** The actor on the map with that name. */
    static Object actor(String label) throws Exception {
        for (Object actor : (java.util.Vector<?>) get("allActors")) {
            if (label.equals(get(actor, "label"))) {
                return actor;
            }
        }
        throw new AssertionError("no actor " + label);
    }

    static int number(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    /**
     * Puts the hero's hit box just down-left of the actor's, with the view on them (only what is
     * in view collides), and walks him up-right into it, as a player does to talk.
     */
    static void walkInto(Object actor) throws Exception {
        Object hero = get("player");
        int left = number(actor, "posX") + number(actor, "hitOffsetX");
        int bottom = number(actor, "posY") + number(actor, "hitOffsetY") + number(actor, "hitHeight");
        set(hero, "posX", left - number(hero, "hitWidth") - 2 - number(hero, "hitOffsetX"));
        set(hero, "posY", bottom + 1 - number(hero, "hitOffsetY"));
        set("cameraX", Math.min(0, 64 - number(actor, "posX")));
        set("cameraY", Math.min(0, 80 - number(actor, "posY")));
        call("redrawMapFull");
        display().keyPressed(UP);
        await("the hero reaches " + get(actor, "label"), () -> ((Number) get("touchedId")).intValue() == number(actor, "id"));
        display().keyReleased(UP);
    }

    /** Talks to someone and closes the dialogs until the state wanted. */
    static void talkUntil(String person, int state) throws Exception {
        walkInto(actor(person));
        press(SELECT);
        for (int i = 0; i < 20 && state() != state; i++) {
            press(SELECT);
        }
        Assert.assertEquals(state, state());
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    static String midletName() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : midlet.getClass().getName();
    }

    static Object game() throws Exception {
        return field(loader.loadClass("GameMidlet"), "game").get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A field of GameCanvas, or of the object given first: get(menu, "items"). */
    static Object get(String name) throws Exception {
        Field field = field(loader.loadClass("GameCanvas"), name);
        return field.get(Modifier.isStatic(field.getModifiers()) ? null : game());
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(String name, Object value) throws Exception {
        Field field = field(loader.loadClass("GameCanvas"), name);
        field.set(Modifier.isStatic(field.getModifiers()) ? null : game(), value);
    }

    static int state() {
        try {
            return ((Number) get("gameState")).intValue();
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    /** Calls a method of GameCanvas by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        Method method = method(loader.loadClass("GameCanvas").getDeclaredMethods(), name, args.length);
        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : game(), args);
    }

    /** Calls a public method of the object given, by name and argument count: invoke(image, "getWidth"). */
    static Object invoke(Object owner, String name, Object... args) throws Exception {
        return method(owner.getClass().getMethods(), name, args.length).invoke(owner, args);
    }

    private static Method method(Method[] methods, String name, int count) throws NoSuchMethodException {
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and lets go of each key in turn, a frame or two apart. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            hold(key, 0);
            Thread.sleep(250);
        }
    }

    static void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
    }

    /** Closes each dialog and message with select until the running script has ended. */
    static void finishScript() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; state() != 11 || scriptState() != 5; ) {
            Assert.assertTrue("the script ends (state " + state() + ", line " + get("lineIndex") + ")", System.currentTimeMillis() < end);
            if (state() == 12 || state() == 14) {
                press(SELECT);
            } else {
                Thread.sleep(50);
            }
        }
    }

    /** What a test waits for; it may read the game by reflection, and a throw counts as not yet. */
    interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    static void await(String what, Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !holds(condition); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("waited in vain for " + what + " (state " + state() + ")");
            }
        }
    }
}
