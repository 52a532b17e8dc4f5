// Example host: does the management host's part alone. It loads the plug-in bundle in an OSGi
// framework, takes the PluginMgmt service and drives one node through its jobs.
// Usage: ExampleHost <plug-in jar> <ssh address> <ssh port> <ssh user> <ssh password>
package standin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ExampleHost {

    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
                + "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions");
        config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "norvolix-example-host").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix framework = new Felix(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
        bundle.start();
        PluginMgmt plugin = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));

        List<String> names = new ArrayList<>();
        for (PropertyEx property : plugin.getPluginProperties()) {
            names.add(property.getName());
        }
        System.out.println("plugin properties: " + String.join(", ", names));
        System.out.println("plugin capabilities: " + supported(plugin.getPluginCapabilities()));

        Properties properties = new Properties();
        properties.setProperty(EntityProperty.SSH_ADDRESS.toString(), args[1]);
        properties.setProperty(EntityProperty.SSH_PORT.toString(), args[2]);
        properties.setProperty(EntityProperty.SSH_USER.toString(), args[3]);
        properties.setProperty(EntityProperty.SSH_PASSWORD.toString(), args[4]);
        NodeMgmt node = plugin.getNodeMgmtInstance(properties);
        NodeMonitoring monitoring = (NodeMonitoring) node;

        call("connect", node::connect, String::valueOf);
        call("getNodeSysInfo", node::getNodeSysInfo, result -> {
            NodeSysInfo info = (NodeSysInfo) result;
            return "model " + info.deviceModel + ", platform id " + info.nodePlatformId + ", asset tag '"
                    + info.assetTag + "', device type " + info.deviceType;
        });
        call("getNodeSysInfoBottomHalf", node::getNodeSysInfoBottomHalf, String::valueOf);
        call("getNodeCapabilities", node::getNodeCapabilities, result -> supported((NodeCapabilities) result));
        call("getNodeInstantaneousPowerData", monitoring::getNodeInstantaneousPowerData,
                result -> ((InstantaneousPowerData) result).data + " W");
        call("getNodeThermalMeasurement", monitoring::getNodeThermalMeasurement, result -> {
            ThermalMeasurementData data = (ThermalMeasurementData) result;
            return "current " + data.currentValue + ", min " + data.minValue + ", max " + data.maxValue
                    + ", average " + data.avgValue + " C";
        });
        call("getAvailableThermalSamplingPeriods", monitoring::getAvailableThermalSamplingPeriods, String::valueOf);
        call("setThermalSamplingPeriod", handler -> monitoring.setThermalSamplingPeriod(handler, 60), String::valueOf);
        call("removeThermalSamplingPeriod", monitoring::removeThermalSamplingPeriod, String::valueOf);
        call("getNodePowerMeasurement", monitoring::getNodePowerMeasurement, String::valueOf);
        call("disconnect", node::disconnect, String::valueOf);

        bundle.stop();
        System.out.println("PluginMgmt service gone: " + (context.getServiceReference(PluginMgmt.class.getName()) == null));
        framework.stop();
        framework.waitForStop(10000);
        // The plug-in's dispatcher thread is no daemon.
        System.exit(0);
    }

    private static String supported(NodeCapabilities capabilities) {
        List<String> types = new ArrayList<>();
        for (NodeCapabilityType type : NodeCapabilityType.values()) {
            if (capabilities.isCapabilitySupported(type)) {
                types.add(type.toString());
            }
        }
        return String.join(", ", types);
    }

    private static void call(String name, Job job, Function<Object, String> show) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        String line;
        try {
            job.run((result, error) -> {
                if (error != null) {
                    done.completeExceptionally(error);
                } else {
                    done.complete(result);
                }
            });
            line = show.apply(done.get(60, TimeUnit.SECONDS));
        } catch (ExecutionException e) {
            line = "failed: " + e.getCause();
        } catch (Exception e) {
            line = "failed: " + e;
        }
        System.out.println(name + ": " + line);
    }
}
