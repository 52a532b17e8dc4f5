/*
 * Publishes the management object from NorvoLixMgmt.getInstance() as an OSGi PluginMgmt service
 * while the bundle runs, and keeps the bundle context in a static field for the package.
 */
package norvolix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private ServiceRegistration reg;
    private static BundleContext context;

    static BundleContext getContext() {
        return context;
    }

    public void start(BundleContext bundleContext) throws Exception {
        PluginLogger.info("Emc VNX plug-in launched...");
        Activator.context = bundleContext;
        reg = bundleContext.registerService(PluginMgmt.class.getName(), NorvoLixMgmt.getInstance(), null);
    }

    public void stop(BundleContext bundleContext) throws Exception {
        PluginLogger.info("Emc VNX plug-in stopped...");
        Activator.context = null;
        // Relies on start having run first, since reg is assigned only there.
        reg.unregister();
    }
}
