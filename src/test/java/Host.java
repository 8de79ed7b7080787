import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletAccess;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs tests inside MicroEmulator, as the game runs on the phone: the device of
 * org.microemu.app.Headless decodes and draws the images, and the test class is loaded again through
 * MicroEmulator's MIDlet class loader, which rewrites String.class.getResourceAsStream so that
 * ArchiveLoader reads the packed files in target/classes (in a plain JVM that call returns null).
 */
public final class Host {

    /**
     * Call first in a test method: in the plain JVM it runs the same method of the hosted copy of
     * the test class and returns true (the test is done); inside the host it returns false.
     */
    public static boolean ran(Object test, String method) throws Throwable {
        // A test class defined by MicroEmulator's MIDlet class loader is already the hosted copy,
        // so returning false lets its body run.
        Class c = test.getClass();
        if (c.getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
            return false;
        }
        // All ran calls share the one loader from Setup.loader(), so game statics carry over from
        // test to test here, unlike in play.
        c = Setup.loader().loadClass(c.getName());
        try {
            // The test class needs a public no-argument constructor and the test method must be
            // public with no parameters.
            c.getMethod(method).invoke(c.newInstance());
        } catch (InvocationTargetException e) {
            // Rethrows the cause so an assertion failure in the hosted copy reports as itself, not
            // as a reflection wrapper.
            throw e.getCause();
        }
        return true;
    }

    /**
     * Like ran, after starting the game as the phone does: a fresh MIDlet class loader, the JAD's
     * properties, an empty record store unless keepRecords, MicroEmulator's own MIDlet start.
     */
    public static boolean play(Object test, String method, String jad, boolean keepRecords) throws Throwable {
        Class c = test.getClass();
        if (c.getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
            return false;
        }
        // Called only so the first call builds Setup.emulator; the game runs in the fresh loader
        // made below.
        Setup.loader();
        Common emu = Setup.emulator;
        // The cast holds because Setup.loader() starts the emulator with "--rms memory".
        if (!keepRecords) {
            ((MemoryRecordStoreManager) emu.getRecordStoreManager()).deleteStores();
        }
        // loadJadProperties and jad are private in Common; invoking with a null receiver means the
        // method is static.
        Method m = Common.class.getDeclaredMethod("loadJadProperties", String.class);
        m.setAccessible(true);
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        // The jad path is resolved against the working directory and passed as a file URL.
        f.set(emu, m.invoke(null, new File(jad).toURI().toURL().toString()));
        // Made after the JAD is set, and it replaces MIDletResourceLoader.classLoader, so
        // resources follow this newest loader.
        ClassLoader cl = Setup.newLoader();
        m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        m.setAccessible(true);
        m.invoke(emu, cl.loadClass("GluMIDletwatchMen"), null);
        // The test class must come from the same loader as the started MIDlet, or it would see
        // other copies of the game's statics.
        c = cl.loadClass(c.getName());
        try {
            c.getMethod(method).invoke(c.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return true;
    }

    public static boolean play(Object test, String method, String jad) throws Throwable {
        return play(test, method, jad, false);
    }

    static final class Setup {
        private static ClassLoader loader;
        static Common emulator;

        /**
         * Built once per JVM; later calls return the same loader.
         */
        static ClassLoader loader() throws Exception {
            if (loader == null) {
                // Keeps the emulator's log output out of the test run.
                Logger.removeAllAppenders();
                // The Headless host's device, with no MIDlet started.
                Headless h = new Headless();
                // Headless keeps its Common in a private field.
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                emulator = (Common) f.get(h);
                // "--rms memory" picks the in-memory record store that play clears.
                emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                        Class.forName("org.microemu.device.j2se.J2SEDevice"));
                loader = newLoader();
            }
            return loader;
        }

        /** A fresh MIDlet class loader: the game's classes load anew, with fresh statics. */
        static ClassLoader newLoader() throws Exception {
            MIDletClassLoaderConfig cfg = new MIDletClassLoaderConfig();
            cfg.setDelegationType("relaxed");
            // Game and test classes share this loader, so the hosted test reaches the game's
            // package-level members; both paths are relative to the working directory.
            cfg.addAppClassPath(new File("target/classes").getAbsolutePath());
            cfg.addAppClassPath(new File("target/test-classes").getAbsolutePath());
            MIDletClassLoader cl = new MIDletClassLoader(Host.class.getClassLoader());
            cl.configure(cfg, true);
            // These emulator classes are left out of the preprocessing applied to the loaded
            // classes.
            cl.disableClassPreporcessing(Class.forName("org.microemu.Injected"));
            cl.disableClassPreporcessing(MIDletThread.class);
            cl.disableClassPreporcessing(MIDletTimer.class);
            cl.disableClassPreporcessing(MIDletTimerTask.class);
            MIDletResourceLoader.classLoader = cl;
            return cl;
        }
    }
}
