/*
 * Adapts one node to the management plugin interfaces over SSH, holding the node's SSH address,
 * user, password and port as plain strings. setNodeProperties fills those fields, and connect,
 * system info, capabilities, inlet temperature and instant power each build a request handler from
 * the same id and SSH values, then issue it with the caller's callback and this object. Thermal
 * sampling-period calls answer success directly, and most other operations report an
 * unsupported-operation error through the callback. Results arrive only through
 * NodeCommEventHandler.handleEvent, never as return values, except in getCommand,
 * setNodeProperties and the plain getters.
 */
package norvolix;

import com.intel.dcm.intf.plugin.GroupMgmt;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class NorvoLixImpl implements NodeMgmt, GroupMgmt,
        NodeMonitoring, NodeControl {

    /**
     * The four SSH fields start empty rather than null, so getCommand's replace calls work before
     * setNodeProperties has run and substitute empty text.
     */
    protected String sshAddress = "";
    protected String sshUser = "";
    protected String sshPassword = "";
    protected String sshPort = "";
    protected int timeout = 30;
    protected EmcVnxProfile deviceProfile = null;
    /**
     * Stays null until setCapabilities is called; while it is null,
     * getAvailableThermalSamplingPeriods reports failure.
     */
    protected NodeCapabilities capabilities = null;
    protected String type = null;
    protected String entityType = null;
    protected boolean enableAuth = false;
    /**
     * Shared counter across all instances of this class, so each plugin instance draws a distinct
     * id: the first created gets 1, the next 2, and so on.
     */
    private static AtomicLong globalCmdId = new AtomicLong(0);
    private long cmdId = globalCmdId.incrementAndGet();
    /**
     * Placeholder tokens that getCommand replaces with the current SSH field values; every
     * occurrence is replaced, not just the first.
     */
    private static final String SSH_Address = "$SSH_ADDRESS";
    private static final String SSH_User = "$SSH_USER";
    private static final String SSH_Password = "$SSH_PASSWORD";
    private static final String SSH_Port = "$SSH_PORT";

    /**
     * Gives the per-instance id that is passed into every request handler this class creates.
     */
    public long getID() {
        return cmdId;
    }

    public NodeCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(NodeCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public void setDeviceProfile(EmcVnxProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public EmcVnxProfile getDeviceProfile() {
        return deviceProfile;
    }

    /**
     * Builds an argv-style array: the prefix is split on runs of spaces into separate elements,
     * while the substituted command stays one final element even if it contains spaces. For
     * example, with sshAddress "host1", prefix "sh -c" and cmd "ping $SSH_ADDRESS", the result is
     * ["sh", "-c", "ping host1"]. A null prefix yields a one-element array holding only the
     * substituted command.
     */
    public String[] getCommand(String cmd, String cmdPrefix) {
        List<String> retList = new ArrayList<String>();

        String tempVal = cmd.replace(SSH_Address, sshAddress);
        tempVal = tempVal.replace(SSH_User, sshUser);
        tempVal = tempVal.replace(SSH_Password, sshPassword);
        tempVal = tempVal.replace(SSH_Port, sshPort);
        if (cmdPrefix != null) {
            String[] commands = cmdPrefix.split(" +");
            for (int i = 0; i < commands.length; i++) {
                retList.add(commands[i]);
            }
        }
        retList.add(tempVal);

        return retList.toArray(new String[retList.size()]);
    }

    /**
     * Shared answer for operations this plugin does not implement: a null handler is rejected by
     * throwing, and otherwise the handler is called at once on this thread with a null result and
     * an unsupported-operation exception.
     */
    private void unSupportFunction(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException(
                    "callback handler is null");
        }
        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
                                          ControlPolicy cp) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
                                            ControlPolicy cp, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodePowerDrawRange(NodeCommEventHandler nceh,
                                      StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setNodePowerDrawRange(NodeCommEventHandler nceh,
                                      PowerDrawRange pdr) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
                                               StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodePowerMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
                                          StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    /**
     * Delegates to an inlet-temperature request built from the current SSH settings. An exception
     * thrown while building or issuing it is not rethrown; it goes to the handler as the error
     * with a null result.
     */
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        try {
            GetInletTemperatureHandler handler = new GetInletTemperatureHandler(
                    this.getID(), sshAddress, sshUser, sshPassword, sshPort);
            handler.issue(nceh, this);
        } catch (Exception e) {
            nceh.handleEvent(null, e);
        }

    }

    public void getNodeSensorMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodeTempHealthSensorMeasurement(
            NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getFanFailureMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    /**
     * Same pattern as getNodeThermalMeasurement, but the request is for instantaneous power, and
     * failures are again reported through the callback.
     */
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        try {
            GetInstantPowerHandler handler = new GetInstantPowerHandler(
                    this.getID(), sshAddress, sshUser, sshPassword, sshPort);
            handler.issue(nceh, this);
        } catch (Exception e) {
            nceh.handleEvent(null, e);
        }

    }

    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
                                                   StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    /**
     * Success is reported as a null result with no error, and only when capabilities were set and
     * include THERMAL; otherwise the handler gets an operation-failed exception.
     */
    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException(
                    "The NodeCommEventHandler is null");
        }
        if (capabilities != null
                && capabilities
                .isCapabilitySupported(NodeCapabilityType.THERMAL)) {
            nceh.handleEvent(null, null);
        } else {
            nceh.handleEvent(null, new PluginOperationFailedException(
                    "This platform has no thermal monitoring capability"));
        }
    }

    public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
                                       int samplingPeriod) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
                                         int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
                                            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    /**
     * The requested period is not stored or checked; any value, including zero or negative, is
     * answered with immediate success.
     */
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
                                         int samplingPeriod) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException(
                    "The NodeCommEventHandler is null");
        }
        nceh.handleEvent(null, null);
    }

    /**
     * Reports success without touching any state, matching setThermalSamplingPeriod, which stores
     * nothing.
     */
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException(
                    "The NodeCommEventHandler is null");
        }
        nceh.handleEvent(null, null);
    }

    public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getPSUPowerData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getHealthData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

	/*
     * GroupMgmt. Not supported: the callback handler receives a null result
	 * with an unsupported-operation exception.
	 */

    public void getNodesInGroup(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    /**
     * Returns no property name, so no grouped-node id property is declared.
     */
    public String getGroupedNodePropertyNameForID() {
        return null;
    }

    public String disableGroupPolicyMgmt(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        // The unsupported error goes through the callback first; the null return value carries no
        // result.
        this.unSupportFunction(nceh);
        return null;
    }

    public void getEnclosuresInGroup(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

	/*
     * NodeMgmt
	 */

    public void connect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException,
            PluginInitializationException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Connection is attempted by a handler holding the SSH values current at this moment, so
        // setNodeProperties must run first or empty strings are used.
        try {
            ConnectHandler handler = new ConnectHandler(this.getID(),
                    sshAddress, sshUser, sshPassword, sshPort);
            handler.issue(nceh, this);
        } catch (Exception e) {
            nceh.handleEvent(null, e);
        }
    }

    public void disconnect(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {

        // Reports success at once without closing anything, because this class itself holds no
        // open connection to release.
        nceh.handleEvent(null, null);
    }

    public void getNodeSysInfo(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // System information is gathered by a separate handler. Construction or issue failures go
        // to the callback rather than propagating.
        try {
            GetSysInfoHandler handler = new GetSysInfoHandler(this.getID(),
                    sshAddress, sshUser, sshPassword, sshPort);
            handler.issue(nceh, this);
        } catch (Exception e) {
            nceh.handleEvent(null, e);
        }
    }

    /**
     * No second phase of work happens here; the handler is simply told the step succeeded.
     */
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(null, null);
    }

	
	/*
     *  Notification Section default implementation
	 */

    public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
                                                InetAddress address) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void registerOnEvents(NodeCommEventHandler nceh,
                                 NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void deregisterOnEvents(NodeCommEventHandler nceh,
                                   NodeCapabilityType[] eventTypes) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodeSelState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getNodePowerOnOffState(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setNodePowerOnOffState(NodeCommEventHandler nceh,
                                       SystemOnStatusData systemStatus, boolean isGraceful)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void executeNodePowerControl(NodeCommEventHandler nceh,
                                        PowerControlOption option) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    /**
     * Raw events are not decoded; callers always get null.
     */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent)
            throws PluginIllegalArgumentException {
        return null;
    }

    public byte[] getNodeSNMPEngineID() {
        return null;
    }

	/*
	 * Sets the node properties on the plugin and returns whether any of the
	 * plugin's node entity values changed.
	 */

    public boolean setNodeProperties(Properties nodeProperties)
            throws PluginIllegalArgumentException,
            PluginInitializationException {
        // A null or empty property set changes nothing and returns false without the address
        // check, so it does not throw.
        if (nodeProperties == null || nodeProperties.size() == 0) {
            return false;
        }
        boolean ret = false;
        // ssh address
        String strAddress = nodeProperties.getProperty(EntityProperty.SSH_ADDRESS
                .toString());
        // The address is the only required property. It is checked first, so a missing address
        // throws before any other field is touched.
        if (strAddress != null) {
            if (!strAddress.equals(this.sshAddress)) {
                this.sshAddress = strAddress;
                ret = true;
            }
        } else {
            throw new PluginIllegalArgumentException(
                    "(ssh address should not be empty.");
        }
        // ssh username
        String strName = nodeProperties
                .getProperty(EntityProperty.SSH_USER.toString());
        if (strName != null) {
            if (!strName.equals(this.sshUser)) {
                this.sshUser = strName;
                ret = true;
            }
        } else {
            // A missing user is treated as a reset to empty and reported as a change even when the
            // user was already empty; the password below follows the same rule.
            this.sshUser = "";
            ret = true;
        }
        // sshPassword
        String strPassword = nodeProperties.getProperty(EntityProperty.SSH_PASSWORD
                .toString());
        if (strPassword != null) {
            if (!strPassword.equals(this.sshPassword)) {
                this.sshPassword = strPassword;
                ret = true;
            }
        } else {
            this.sshPassword = "";
            ret = true;
        }
        // The port is only considered when its key is present. Absent keeps the old port, and an
        // equal value reports no change.
        if (nodeProperties.containsKey(EntityProperty.SSH_PORT.toString())) {
            String newPort = nodeProperties.getProperty(EntityProperty.SSH_PORT
                    .toString());
            if (newPort != null && !newPort.equals(this.sshPort)) {
                this.sshPort = newPort;
                ret = true;
            }
        }
        // manage timeout value
        if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT
                .toString())) {
            // The value must be a decimal integer; otherwise Integer.parseInt throws
            // NumberFormatException, which propagates after the SSH fields above were already
            // updated. For example, "45" replacing the initial 30 sets timeout to 45 and returns
            // true.
            int newTimeout = Integer
                    .parseInt(nodeProperties
                            .getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
            if (this.timeout != newTimeout) {
                this.timeout = newTimeout;
                ret = true;
            }
        }
        // Unlike the other properties, a present entity type always counts as a change, even if
        // its value is the same as before.
        if (nodeProperties.containsKey(EntityProperty.ENTITY_TYPE
                .toString())) {
            entityType = nodeProperties.getProperty(EntityProperty.ENTITY_TYPE.toString());
            ret = true;
        }
        return ret;
    }

    public void getNodeCapabilities(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Capabilities are fetched remotely by a handler; this call does not assign the
        // capabilities field, which only setCapabilities sets here.
        try {
            GetCapabilityHandler handler = new GetCapabilityHandler(
                    this.getID(), sshAddress, sshUser, sshPassword, sshPort);
            handler.issue(nceh, this);
        } catch (Exception e) {
            nceh.handleEvent(null, e);
        }
    }

    public void recycleNodeEventResource(NodeCommEventHandler nceh,
                                         String pefResource) throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getStaticCUPSData(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void getLoadfactors(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

    public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
            throws PluginIllegalArgumentException {
        this.unSupportFunction(nceh);
    }

}
