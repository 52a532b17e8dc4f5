/*
 * Serves as the plugin's entry point: a single shared instance, reached through getInstance,
 * publishes the property schema and capability set and creates a fresh NorvoLixImpl for each
 * node's properties. The schema marks SSH_ADDRESS mandatory, which matches the check in
 * NorvoLixImpl.setNodeProperties. Server management is not offered.
 */
package norvolix;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

public class NorvoLixMgmt implements PluginMgmt {
	/**
	 * Created eagerly at class load, so getInstance needs no synchronization and returns the same
	 * object on every call.
	 */
	private static final NorvoLixMgmt instance = new NorvoLixMgmt();

	/**
	 * Each entry pairs a property name with its options. SSH_PORT defaults to "22", and the
	 * password is write-only and hidden.
	 */
	public static final PropertyEx[] CliProperties = new PropertyEx[] {
			new PropertyEx("SSH_ADDRESS",
					new Option[] { new Option(OptionType.MANDATORY, "True")}),
			new PropertyEx("SSH_PORT",
					new Option[] {
							new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
							new Option(OptionType.DEFAULT, "22")}),
			new PropertyEx("SSH_USER",
					new Option[0]),
			new PropertyEx("SSH_PASSWORD",
					new Option[] {
							new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"),
							new Option(OptionType.HIDDEN, "True") }),
			new PropertyEx("AUTHENTICATE_ENTITY",
					new Option[] { new Option(OptionType.DEFAULT, "False") }),
			new PropertyEx(EntityProperty.ASSET_TAG.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx("PLATFORM_ID",
					new Option[] {
							new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
							new Option(OptionType.UNIQUE, "True") }),
			new PropertyEx("DEVICE_TYPE",
					new Option[] {
							new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
							new Option(OptionType.DEFAULT, "UNKNOWN") }),
			new PropertyEx("DEVICE_MODEL",
					new Option[] {
							new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
							new Option(OptionType.DEFAULT, "UNKNOWN") }),
			new PropertyEx("REQUESTED_TIMEOUT",
					new Option[] {
							new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
							new Option(OptionType.DEFAULT, "5") }),
			new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx(EntityProperty.IDRAC_TAG.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }),
			new PropertyEx(EntityProperty.BMC_GUID.toString(),
					new Option[] { new Option(OptionType.ACCESS_MODE,
							"READ_ONLY") }) };

	/**
	 * One mutable object is shared by every caller of getPluginCapabilities, so adding to it
	 * changes what all callers see. The static block fills it with GROUP, INSTANT_POWER and
	 * THERMAL.
	 */
	public static NodeCapabilities pluginCapability = new NodeCapabilities();
	static {
		pluginCapability.addCapability(NodeCapabilityType.GROUP);
		pluginCapability.addCapability(NodeCapabilityType.INSTANT_POWER);
		pluginCapability.addCapability(NodeCapabilityType.THERMAL);
	}

	public PropertyEx[] getPluginProperties() {
		return CliProperties;
	}

	public NodeCapabilities getPluginCapabilities() {
		return pluginCapability;
	}

	/**
	 * A null set gives no instance. An empty set still returns an instance with empty SSH fields,
	 * since setNodeProperties returns early without throwing. A set without SSH_ADDRESS throws,
	 * and no instance is returned.
	 */
	public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
			throws PluginIllegalArgumentException, PluginInitializationException {
		if (nodeProperties == null) {

			return null;
		}
		// Each call creates a new NorvoLixImpl, so every node gets its own SSH settings and its
		// own id.
		NorvoLixImpl mgmtImpl = new NorvoLixImpl();
		mgmtImpl.setNodeProperties(nodeProperties);
		return mgmtImpl;
	}

	public ServerMgmt getServerMgmtInstance(Properties serverProperties)
			throws PluginIllegalArgumentException, PluginInitializationException {
		// Always null: this plugin provides only node-level management.
		return null;
	}

	public static Object getInstance() {
		return instance;
	}

}
