import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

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
        Class c = test.getClass();
        if (c.getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
            return false;
        }
        c = Setup.loader().loadClass(c.getName());
        try {
            c.getMethod(method).invoke(c.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return true;
    }

    static final class Setup {
        private static ClassLoader loader;

        static ClassLoader loader() throws Exception {
            if (loader == null) {
                Logger.removeAllAppenders();
                // The Headless host's device, with no MIDlet started.
                Headless h = new Headless();
                Field f = Headless.class.getDeclaredField("emulator");
                f.setAccessible(true);
                ((Common) f.get(h)).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                        Class.forName("org.microemu.device.j2se.J2SEDevice"));
                MIDletClassLoaderConfig cfg = new MIDletClassLoaderConfig();
                cfg.setDelegationType("relaxed");
                cfg.addAppClassPath(new File("target/classes").getAbsolutePath());
                cfg.addAppClassPath(new File("target/test-classes").getAbsolutePath());
                MIDletClassLoader cl = new MIDletClassLoader(Host.class.getClassLoader());
                cl.configure(cfg, true);
                cl.disableClassPreporcessing(Class.forName("org.microemu.Injected"));
                cl.disableClassPreporcessing(MIDletThread.class);
                cl.disableClassPreporcessing(MIDletTimer.class);
                cl.disableClassPreporcessing(MIDletTimerTask.class);
                MIDletResourceLoader.classLoader = cl;
                loader = cl;
            }
            return loader;
        }
    }
}
