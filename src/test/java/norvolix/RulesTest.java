/*
 * Tests the rules beneath the jobs: the walk over profile entries and its ENTITY_TYPE filter,
 * matching of connect terms, configuration errors, property updates, command building, the sys
 * info walk, parse failures and the capability probe. Most tests write a configuration and
 * connect. The last few build an EmcVnxProfile in code and install it with setDeviceProfile, which
 * reaches cases the XML builders cannot express, such as a null cmd. Failures are expected through
 * the callback, with the exception type and sometimes the message checked.
 */
package norvolix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import org.junit.Test;

/** The rules that the jobs rest on: the profile walk, configuration, properties, commands, parsing. */
public class RulesTest extends PluginTestSupport {

    /**
     * Overloads the inherited connect(String, String...) by parameter type; a NorvoLixImpl
     * argument selects this one.
     */
    private static Callback connect(NorvoLixImpl node) throws Exception {
        return call(node::connect);
    }

    @Test
    public void profileWalkEndsWithCannotIdentifyEntity() throws Exception {
        // Neither entry can match: the first prints text without the pattern and the second prints
        // nothing.
        config(entry(connect("echo Model: CX4", "VNX")), entry(connect("true", "VNX")));
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example");
        Callback none = connect(node);
        assertNull(none.result);
        // A failed walk answers with a null result, this exact message and no device profile on
        // the node.
        assertEquals("Cannot identify entity.", none.error.getMessage());
        assertNull(node.getDeviceProfile());

        // An empty address fails differently: the result is false and the error is
        // PluginIllegalArgumentException.
        Callback empty = connect(node("SSH_ADDRESS", ""));
        assertEquals(false, empty.result);
        assertTrue(empty.error instanceof PluginIllegalArgumentException);
    }

    @Test
    public void entityTypeFilterIgnoresCaseAndCountsAnUntypedEntryAsNode() throws Exception {
        config(entry(connect(AGENT, "VNX"), fixed("DEVICE_TYPE", "UNTYPED")),
                entry(connect(AGENT, "VNX"), fixed("DEVICE_TYPE", "TYPED")).replace("<rule>", "<type>Storage</type><rule>"));
        NorvoLixImpl storage = node("SSH_ADDRESS", "vnx.example", "ENTITY_TYPE", "STORAGE");
        NorvoLixImpl plain = node("SSH_ADDRESS", "vnx.example", "ENTITY_TYPE", "node");
        NorvoLixImpl rack = node("SSH_ADDRESS", "vnx.example", "ENTITY_TYPE", "Rack");
        assertEquals(true, connect(storage).result);
        assertEquals(true, connect(plain).result);
        // STORAGE picks the typed entry even though the untyped one is listed first, so an untyped
        // entry does not match the STORAGE type. The match ignores case, since "Storage" in the
        // XML matches "STORAGE".
        assertEquals("TYPED", storage.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
        // The lowercase "node" matches the untyped entry.
        assertEquals("UNTYPED", plain.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
        // Rack matches neither entry, so it gets false and the same message.
        Callback none = connect(rack);
        assertEquals(false, none.result);
        assertEquals("Cannot identify entity.", none.error.getMessage());
    }

    @Test
    public void termMatchesOnlyWhenEveryRegexpFinds() throws Exception {
        // The first entry also asks for "Rack:", which AGENT never prints, so only the second
        // entry has every regexp found.
        NorvoLixImpl node = connected(
                entry(connect(AGENT, "Model:\\s*VNX", "Rack:"), fixed("DEVICE_TYPE", "FIRST")),
                entry(connect(AGENT, "Model:\\s*VNX", "Serial No:"), fixed("DEVICE_TYPE", "SECOND")));
        assertEquals("SECOND", node.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
    }

    @Test
    public void configurationErrorsReachTheCallback() throws Exception {
        // The three broken entries are a rule with no connect term, a pattern with an unclosed
        // group, and a THERMAL capability with a parser but no cmd.
        String[] broken = {
            tag("entry", tag("rule", tag("CommandPrefix", "sh -c"))),
            entry(connect(AGENT, "Model:(")),
            entry(connect(AGENT, "VNX"), tag("THERMAL", tag("parser", "\\d+"))),
        };
        for (String entry : broken) {
            // Each pass writes a fresh host folder and repoints the system property before a new
            // node connects.
            config(entry);
            Callback callback = connect(node("SSH_ADDRESS", "vnx.example"));
            // The entry text is the assertion message, so a failure names the broken entry.
            assertTrue(entry, callback.error instanceof PluginOperationFailedException);
        }
    }

    @Test
    public void setNodePropertiesRules() throws Exception {
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example", "SSH_PORT", "2222", "SSH_USER", "admin",
                "SSH_PASSWORD", "secret");
        try {
            // An update without SSH_ADDRESS must throw, and the stored user and port must stay as
            // before.
            node.setNodeProperties(properties("SSH_USER", "other", "SSH_PORT", "22"));
            fail();
        } catch (PluginIllegalArgumentException expected) {
            assertEquals("admin 2222", node.sshUser + " " + node.sshPort);
        }
        assertTrue(node.setNodeProperties(properties("SSH_ADDRESS", "vnx.example", "REQUESTED_TIMEOUT", "7")));
        // Trace of "||2222|7": user and password become empty strings, the port 2222 is kept
        // although absent from the update, and the timeout becomes 7.
        assertEquals("||2222|7", node.sshUser + "|" + node.sshPassword + "|" + node.sshPort + "|" + node.timeout);
    }

    @Test
    public void getCommandSplitsThePrefixAndSubstitutesPlaceholdersInTheCmd() throws Exception {
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example", "SSH_PORT", "2222", "SSH_USER", "admin",
                "SSH_PASSWORD", "secret");
        String cmd = "sshpass -p $SSH_PASSWORD ssh -p $SSH_PORT $SSH_USER@$SSH_ADDRESS";
        // The prefix is split on runs of whitespace ("sh  -c" gives "sh" and "-c"), and the cmd
        // follows as one argument with each $SSH_ placeholder replaced by the node's value.
        assertArrayEquals(new String[] {"sh", "-c", "sshpass -p secret ssh -p 2222 admin@vnx.example"},
                node.getCommand(cmd, "sh  -c"));
        // An unknown placeholder stays as written, and a null prefix yields the cmd alone.
        assertArrayEquals(new String[] {"$SSH_X"}, node.getCommand("$SSH_X", null));
    }

    @Test
    public void sysInfoWalksTheFourthEntryAfterThreeStaticOnes() throws Exception {
        String staticThree = fixed("DEVICE_MODEL", "VNX5300") + fixed("PLATFORM_ID", "APM1") + fixed("ASSET_TAG", "rack-7");
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), staticThree,
                cap("DEVICE_TYPE", "echo Type: BLOCK", "Type: \\S+", "Type: ")));
        assertEquals("BLOCK", ((NodeSysInfo) call(node::getNodeSysInfo).result).deviceType);
        // A second connected call writes a new configuration, this time with DEVICE_TYPE static.
        node = connected(entry(connect(AGENT, "VNX"), staticThree, fixed("DEVICE_TYPE", "STORAGE")));
        NodeSysInfo info = (NodeSysInfo) call(node::getNodeSysInfo).result;
        assertEquals("VNX5300/APM1/rack-7/STORAGE",
                String.join("/", info.deviceModel, info.nodePlatformId, info.assetTag, info.deviceType));
    }

    @Test
    public void sysInfoParseFailureIsReportedOnce() throws Exception {
        // The parser "Model:(" cannot compile, so the sys info job must fail.
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), cap("DEVICE_MODEL", AGENT, "Model:(", "")));
        Callback callback = call(node::getNodeSysInfo);
        // The pause leaves time for any second callback before calls is counted; 200 ms is only a
        // window, not a guarantee.
        Thread.sleep(200);
        assertEquals(1, callback.calls.get());
        assertTrue(callback.error instanceof PluginOperationFailedException);
    }

    @Test
    public void sysInfoLeavesTheFieldsOfMissingEntriesUnset() throws Exception {
        // An entry with a rule and no capabilities still identifies the node.
        config(tag("entry", tag("rule", tag("CommandPrefix", "sh -c"), connect(AGENT, "VNX"))));
        NorvoLixImpl bare = node("SSH_ADDRESS", "vnx.example");
        assertEquals(true, connect(bare).result);
        // Sys info still returns an object, with deviceModel null.
        NodeSysInfo none = (NodeSysInfo) call(bare::getNodeSysInfo).result;
        assertNull(none.deviceModel);
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), cap("DEVICE_MODEL", AGENT, "Model:\\s*\\S+", "Model:")));
        NodeSysInfo info = (NodeSysInfo) call(node::getNodeSysInfo).result;
        assertEquals("VNX5300", info.deviceModel);
        // Only DEVICE_MODEL is configured, so deviceType stays null.
        assertNull(info.deviceType);
    }

    @Test
    public void measurementRepliesThatDoNotParseAreReported() throws Exception {
        // POWER still matches "Present(watts): n/a", so that failure comes at the number
        // conversion. For thermal, "no reading" does not match TEMPERATURE at all.
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), power("n/a"),
                cap("THERMAL", "echo no reading", TEMPERATURE, "Present(degree C):")));
        Callback power = call(node::getNodeInstantaneousPowerData);
        assertNull(power.result);
        // The message quotes the matched text in full, before the filter is applied.
        assertEquals("Unable to parse returned value: Present(watts): n/a", power.error.getMessage());
        Callback thermal = call(node::getNodeThermalMeasurement);
        // The thermal reply that does not match is reported as PluginCommunicationException, not
        // PluginOperationFailedException.
        assertTrue(thermal.error instanceof PluginCommunicationException);
    }

    @Test
    public void capabilitiesProbeLeavesANonNumericMeasurementOut() throws Exception {
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), power("n/a"), thermal("24")));
        NodeCapabilities capabilities = (NodeCapabilities) call(node::getNodeCapabilities).result;
        // A non-numeric power reading leaves INSTANT_POWER out without keeping THERMAL out.
        assertTrue(!capabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER)
                && capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL));
    }

    @Test
    public void capabilitiesProbeReportsAThermalCommandThatCannotBeBuilt() throws Exception {
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example");
        // Building the profile in code allows a null cmd, which the XML builders cannot produce.
        EmcVnxProfile profile = new EmcVnxProfile();
        profile.setCommandPrefix("sh -c");
        profile.addCapacity("INSTANT_POWER", "", "", "echo 'Present(watts): 5'", POWER, "Present(watts):");
        profile.addCapacity("THERMAL", "", "", null, TEMPERATURE, "Present(degree C):");
        // setDeviceProfile installs the profile without connect, so no identification command
        // runs.
        node.setDeviceProfile(profile);
        // The THERMAL command cannot be built from a null cmd, and the probe reports that as
        // PluginOperationFailedException even though the power command works.
        assertTrue(call(node::getNodeCapabilities).error instanceof PluginOperationFailedException);
    }

    @Test
    public void commandThatCannotStartIsACommunicationError() throws Exception {
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example");
        EmcVnxProfile profile = new EmcVnxProfile();
        // The prefix names an executable that does not exist, so the command never starts.
        profile.setCommandPrefix("/nonexistent/shell");
        profile.addCapacity("INSTANT_POWER", "", "", "echo 1", "", "");
        node.setDeviceProfile(profile);
        // A command that cannot start is reported as PluginCommunicationException.
        assertTrue(call(node::getNodeInstantaneousPowerData).error instanceof PluginCommunicationException);
    }

    @Test
    public void callBeforeConnectReportsThroughTheCallback() throws Exception {
        // The node never connected and has no profile, so the job must answer false with
        // PluginIllegalArgumentException through the callback instead of throwing.
        Callback callback = call(node("SSH_ADDRESS", "vnx.example")::getNodeThermalMeasurement);
        assertEquals(false, callback.result);
        assertTrue(callback.error instanceof PluginIllegalArgumentException);
    }
}
