/*
 * Shared fixtures for the plug-in tests. config writes an XML profile file under a new temporary
 * host folder and points the EmcVnxConfig.DcmConfigFile system property at that folder. The
 * builders tag, entry, connect, cap, fixed, power and thermal compose that XML. node and connected
 * create nodes through the singleton, as the host does. call runs a job and waits on a Callback
 * latch for the first answer. The property is global to the JVM, so each test that connects writes
 * its own configuration first.
 */
package norvolix;

import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lays out a host folder with its EmcVnxConfig.xml, creates nodes as the host does and awaits
 * their callbacks. Profiles run local commands through "sh -c" instead of SSH.
 */
abstract class PluginTestSupport {

    /**
     * AGENT's two lines serve both as identification output for connect terms and as the source of
     * model and serial number.
     */
    static final String AGENT = "printf 'Model: VNX5300\\nSerial No: APM001\\n'";
    /**
     * The parentheses are escaped so that "(watts)" and "(degree C)" match literally; \S+ takes
     * the reading that follows.
     */
    static final String POWER = "Present\\(watts\\):\\s*\\S+";
    static final String TEMPERATURE = "Present\\(degree C\\):\\s*\\S+";

    /** Writes the entries as bin/plugins/EmcVnxConfig.xml below a new host folder. */
    static void config(String... entries) throws Exception {
        // Each call creates a new folder, so earlier configurations are left in place and only the
        // system property moves on.
        Path host = Files.createTempDirectory("dcm-host");
        Files.createDirectories(host.resolve("bin/plugins"));
        Files.write(host.resolve("bin/plugins/EmcVnxConfig.xml"),
                ("<config>" + String.join("", entries) + "</config>").getBytes(StandardCharsets.UTF_8));
        // Only bin/plugins/EmcVnxConfig.xml is written; the conf/user.config.xml path named here
        // is never created by this code.
        System.setProperty(EmcVnxConfig.DcmConfigFile, host.resolve("conf/user.config.xml").toString());
    }

    static String tag(String name, String... content) {
        // Content is inserted without XML escaping, so callers must keep "<" and "&" out of
        // commands and patterns.
        return "<" + name + ">" + String.join("", content) + "</" + name + ">";
    }

    static String entry(String connects, String... capabilities) {
        // Every entry runs its commands through the "sh -c" prefix, and its connect terms sit
        // inside the rule.
        return tag("entry", tag("rule", tag("CommandPrefix", "sh -c"), connects), tag("capabilities", capabilities));
    }

    /**
     * Builds one term: a cmd plus one regexp element per pattern; with no patterns it holds only
     * the cmd.
     */
    static String connect(String cmd, String... regexps) {
        StringBuilder terms = new StringBuilder(tag("cmd", cmd));
        for (String regexp : regexps) {
            terms.append(tag("regexp", regexp));
        }
        return tag("connect", terms.toString());
    }

    static String cap(String name, String cmd, String parser, String filter) {
        return tag(name, tag("cmd", cmd), tag("parser", parser), tag("filter", filter));
    }

    /**
     * A capability with only a prefix and no cmd, which the tests use as a static value.
     */
    static String fixed(String name, String prefix) {
        return tag(name, tag("prefix", prefix));
    }

    static String power(String reply) {
        // The echoed line is "Present(watts): " followed by reply, so a non-numeric reply still
        // matches POWER.
        return cap("INSTANT_POWER", "echo 'Present(watts): " + reply + "'", POWER, "Present(watts):");
    }

    static String thermal(String reply) {
        return cap("THERMAL", "echo 'Present(degree C): " + reply + "'", TEMPERATURE, "Present(degree C):");
    }

    static Properties properties(String... keyValues) {
        Properties properties = new Properties();
        // Reads key/value pairs; an odd-length array throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return properties;
    }

    static NorvoLixImpl node(String... keyValues) throws Exception {
        return (NorvoLixImpl) ((NorvoLixMgmt) NorvoLixMgmt.getInstance()).getNodeMgmtInstance(
                properties(keyValues));
    }

    static NorvoLixImpl connected(String... entries) throws Exception {
        config(entries);
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example", "SSH_USER", "admin", "SSH_PASSWORD", "secret");
        // The connect must call back with Boolean true; any other answer fails the test here.
        assertTrue((Boolean) call(node::connect).result);
        return node;
    }

    /**
     * Lets tests pass method references such as node::connect, or lambdas that supply extra
     * arguments.
     */
    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    static Callback call(Job job) throws Exception {
        Callback callback = new Callback();
        // The job runs on the test thread, but its callback may come on another thread, so the
        // latch wait below is needed.
        job.run(callback);
        // The wait is capped at 20 seconds; a job that never calls back fails with "no callback".
        assertTrue("no callback", callback.done.await(20, TimeUnit.SECONDS));
        return callback;
    }

    static class Callback implements NodeCommEventHandler {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger calls = new AtomicInteger();
        /**
         * volatile so that values written by the callback thread are visible to the test thread.
         */
        volatile Object result;
        volatile Exception error;

        public void handleEvent(Object result, Exception error) {
            // Only the first event is recorded; later ones are counted in calls without
            // overwriting result or error.
            if (calls.incrementAndGet() == 1) {
                this.result = result;
                this.error = error;
            }
            done.countDown();
        }
    }
}
