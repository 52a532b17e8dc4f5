/*
 * Exercises each host-facing job of the plug-in end to end. Each test writes a profile
 * configuration through PluginTestSupport, gets a node from the NorvoLixMgmt singleton, runs a job
 * with call and checks the one result or error that reaches the callback. Profile commands run
 * locally through "sh -c", so identification, parsing, rounding and the capability probe are
 * covered without a remote device. Some jobs depend on what ran before them: measurement jobs
 * follow connect, and the thermal sampling-period jobs succeed only after getNodeCapabilities has
 * run.
 */
package norvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/** One test for each job, as the host drives the plug-in. */
public class JobsTest extends PluginTestSupport {

    /**
     * Checks that starting the Activator registers the NorvoLixMgmt singleton as the PluginMgmt
     * service, and that stopping it withdraws the service.
     */
    @Test
    public void bundleStartRegistersPluginMgmtAndStopWithdrawsIt() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A fresh temporary folder gives this framework an empty storage area, so nothing from
        // earlier runs is loaded.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Felix framework = new Felix(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            // The Activator is started directly against the system bundle's context, so no plug-in
            // jar has to be installed.
            Activator activator = new Activator();
            activator.start(context);
            // assertSame requires the registered service to be the singleton object itself, not an
            // equal object.
            assertSame(NorvoLixMgmt.getInstance(),
                    context.getService(context.getServiceReference(PluginMgmt.class.getName())));
            activator.stop(context);
            assertNull(context.getServiceReference(PluginMgmt.class.getName()));
        } finally {
            // Stopping in finally keeps the framework from running on after a failed assertion.
            framework.stop();
        }
    }

    /**
     * Checks the plug-in-level description: 17 properties with the four SSH ones first, and
     * support for every capability type.
     */
    @Test
    public void pluginDescribesItsPropertiesAndCapabilities() {
        PluginMgmt plugin = (PluginMgmt) NorvoLixMgmt.getInstance();
        List<String> names = new ArrayList<>();
        for (PropertyEx property : plugin.getPluginProperties()) {
            names.add(property.getName());
        }
        // The count covers every PropertyEx the plug-in returns, so adding or removing a property
        // changes this number.
        assertEquals(17, names.size());
        assertEquals(List.of("SSH_ADDRESS", "SSH_PORT", "SSH_USER", "SSH_PASSWORD"), names.subList(0, 4));
        NodeCapabilities capabilities = plugin.getPluginCapabilities();
        // Loops over all NodeCapabilityType constants, so a constant added to the enum must also
        // be reported as supported.
        for (NodeCapabilityType type : NodeCapabilityType.values()) {
            assertTrue(capabilities.isCapabilitySupported(type));
        }
    }

    @Test
    public void nodeIsCreatedFromItsProperties() throws Exception {
        // The fields are read directly, which works because the test shares the package with
        // NorvoLixImpl.
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example", "SSH_PORT", "2222", "SSH_USER", "admin",
                "SSH_PASSWORD", "secret");
        assertEquals("vnx.example/2222/admin/secret",
                String.join("/", node.sshAddress, node.sshPort, node.sshUser, node.sshPassword));
        // Null node properties must give a null node rather than an exception.
        assertNull(((PluginMgmt) NorvoLixMgmt.getInstance()).getNodeMgmtInstance(null));
    }

    /**
     * setNodeProperties must return false when nothing changed and true when a value changed, and
     * it must store the new address.
     */
    @Test
    public void propertyUpdateReportsWhetherAnythingChanged() throws Exception {
        String[] properties = {"SSH_ADDRESS", "vnx.example", "SSH_USER", "admin", "SSH_PASSWORD", "secret"};
        NorvoLixImpl node = node(properties);
        // The same key/value array is reused, so every value equals the stored one and the
        // expected answer is false.
        assertFalse(node.setNodeProperties(properties(properties)));
        assertTrue(node.setNodeProperties(properties("SSH_ADDRESS", "vnx2.example", "SSH_USER", "admin",
                "SSH_PASSWORD", "secret")));
        assertEquals("vnx2.example", node.sshAddress);
    }

    /**
     * The walk skips the first entry and picks the second, whose connect term matches.
     */
    @Test
    public void connectChoosesTheProfileWhoseTermMatches() throws Exception {
        // In the first entry, "true" prints nothing, so "Model" is never found, and "Model: CX4"
        // fails the second pattern; AGENT's output matches the second entry.
        NorvoLixImpl node = connected(
                entry(connect("true", "Model") + connect("echo Model: CX4", "Model:\\s*VNX"), fixed("DEVICE_TYPE", "FIRST")),
                entry(connect(AGENT, "Model:\\s*VNX"), fixed("DEVICE_TYPE", "SECOND")));
        assertEquals("SECOND", node.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
    }

    /**
     * Checks that sys info mixes command-backed and static entries, and that two capabilities with
     * the same cmd run it once.
     */
    @Test
    public void sysInfoMixesCommandsAndStaticEntriesAndRunsASharedCommandOnce() throws Exception {
        Path runs = Files.createTempFile("runs", ".txt");
        // Each run of this command appends one line to the temporary file before printing AGENT's
        // text, so the file's line count equals the number of runs.
        String counted = "echo run >> " + runs + "; " + AGENT;
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"),
                cap("DEVICE_MODEL", counted, "Model:\\s*\\S+", "Model:"),
                cap("PLATFORM_ID", counted, "Serial No:\\s*\\S+", "Serial No:"),
                fixed("ASSET_TAG", "rack-7"), fixed("DEVICE_TYPE", "STORAGE")));
        // Trace: "Model:\s*\S+" matches "Model: VNX5300" and the filter removes "Model:", leaving
        // VNX5300; the serial number is found the same way. The two fixed entries give their
        // prefixes unchanged.
        NodeSysInfo info = (NodeSysInfo) call(node::getNodeSysInfo).result;
        assertEquals("VNX5300/APM001/rack-7/STORAGE",
                String.join("/", info.deviceModel, info.nodePlatformId, info.assetTag, info.deviceType));
        // One line means both DEVICE_MODEL and PLATFORM_ID were served from a single run of the
        // shared cmd; two runs would leave two lines.
        assertEquals(1, Files.readAllLines(runs).size());
    }

    /**
     * The probe must report INSTANT_POWER and THERMAL, whose commands print parseable numbers.
     * GROUP is not reported because the profile has no such entry.
     */
    @Test
    public void capabilitiesProbeFindsPowerAndThermal() throws Exception {
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), power("589"), thermal("24")));
        NodeCapabilities capabilities = (NodeCapabilities) call(node::getNodeCapabilities).result;
        assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));
        assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL));
        assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.GROUP));
    }

    @Test
    public void instantPowerIsParsedFilteredAndRoundedHalfUp() throws Exception {
        // Trace: the reply "Present(watts): 349.5" matches POWER, the filter strips
        // "Present(watts):", and 349.5 rounds to 350.
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), power("349.5")));
        assertEquals(350, ((InstantaneousPowerData) call(node::getNodeInstantaneousPowerData).result).data);
    }

    @Test
    public void inletTemperatureFillsAllFourValues() throws Exception {
        // A single reading of 23.5 rounds to 24 and fills current, minimum, maximum and average
        // alike.
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), thermal("23.5")));
        ThermalMeasurementData data = (ThermalMeasurementData) call(node::getNodeThermalMeasurement).result;
        assertEquals("24 24 24 24", data.currentValue + " " + data.minValue + " " + data.maxValue + " " + data.avgValue);
    }

    @Test
    public void thermalSamplingPeriodsNeedTheProbeToFindThermal() throws Exception {
        NorvoLixImpl node = connected(entry(connect(AGENT, "VNX"), thermal("24")));
        // Before any capability probe, listing sampling periods fails with
        // PluginOperationFailedException.
        assertTrue(call(node::getAvailableThermalSamplingPeriods).error instanceof PluginOperationFailedException);
        // The result is ignored; this call runs only so that the probe records THERMAL on the
        // node.
        call(node::getNodeCapabilities);
        assertNull(call(node::getAvailableThermalSamplingPeriods).error);
        // The sampling period of 60 only has to be accepted without an error.
        assertNull(call(handler -> node.setThermalSamplingPeriod(handler, 60)).error);
        assertNull(call(node::removeThermalSamplingPeriod).error);
    }

    @Test
    public void disconnectAndSysInfoBottomHalfComplete() throws Exception {
        // This node never connects and no configuration is written here; disconnect and the bottom
        // half must still answer.
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example");
        Callback disconnect = call(node::disconnect);
        Callback bottomHalf = call(node::getNodeSysInfoBottomHalf);
        // Both jobs must call back with a null result and a null error.
        assertNull(disconnect.result);
        assertNull(disconnect.error);
        assertNull(bottomHalf.result);
        assertNull(bottomHalf.error);
    }

    @Test
    public void refusedOperationsAnswerUnsupportedAndANullHandlerThrows() throws Exception {
        NorvoLixImpl node = node("SSH_ADDRESS", "vnx.example");
        // The refused job answers through the handler with PluginUnsupportedOperationException and
        // a null result, not by throwing.
        Callback refused = call(node::getNodePowerMeasurement);
        assertNull(refused.result);
        assertTrue(refused.error instanceof PluginUnsupportedOperationException);
        try {
            // With a null handler there is nothing to report through, so
            // PluginIllegalArgumentException must be thrown directly, with a message.
            node.getNodePowerMeasurement(null);
            fail();
        } catch (PluginIllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
