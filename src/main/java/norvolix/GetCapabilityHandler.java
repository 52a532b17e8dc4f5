/*
 * Probes a device for which measurements it can report, in at most two request-response steps:
 * issue sends the INSTANT_POWER command, or the THERMAL one when no power entry exists, and
 * onResponse receives each result. A capability is recorded only when the parsed output reads as a
 * float. After a power response, the same instance sends the THERMAL command and returns, so
 * onResponse runs again with phase set to THERMAL; that final onResponse call stores the result on
 * the node and hands it to the caller's handler. The phase and cap fields carry this state between
 * calls.
 */
package norvolix;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetCapabilityHandler implements ResponseListener {

    String sshAddress;
    String sshUser;
    String sshPassword;
    String sshPort;
    NodeCommEventHandler userHandler;
    NorvoLixImpl node;
    EmcVnxProfile deviceProfile;
    EmcVnxProfile.Capacity cap;
    /**
     * Tells onResponse which command the incoming response answers; it must be set before each
     * command is sent.
     */
    Phase phase;
    long id;
    NodeCapabilities nodeCapabilities = new NodeCapabilities();

    enum Phase {

        INSTANT_POWER,
        THERMAL
    };

    public GetCapabilityHandler(long id, String ip, String user, String password, String port) {
        this.id = id;
        this.sshAddress = ip;
        this.sshPassword = password;
        this.sshUser = user;
        this.sshPort = port;
    }

    public void issue(NodeCommEventHandler callerCallback, NorvoLixImpl pluginImpl) {
        userHandler = callerCallback;
        node = pluginImpl;
        deviceProfile = node.getDeviceProfile();
        if (deviceProfile == null) {
            userHandler.handleEvent(false, new PluginIllegalArgumentException("Invalid configuration faile"));
            return;
        }

        phase = Phase.INSTANT_POWER;
        cap = deviceProfile.getCapacityContentByName("INSTANT_POWER");

        // if Power Capacity is NULL, then check thermal
        if (cap == null) {
            phase = Phase.THERMAL;
            cap = deviceProfile.getCapacityContentByName("THERMAL");
        }

        // if no Power Capacity and Thermal Capacity is NULL, then return the NodeCapabilities
        if (cap == null) {
            // for Vnx, no instant power and thermal are defined
            userHandler.handleEvent(nodeCapabilities, null);
            return;
        }

        try {
            TaskExecutor.getInstance().executeCommand(id, node.getCommand(cap.getCmd(), deviceProfile.getCommandPrefix()), this);
        } catch (Exception e) {
            userHandler.handleEvent(false, new PluginOperationFailedException("failed to get measurement data from device with returned excpetion message :" + e.getMessage()));
        }
    }

    /**
     * Returns null for missing or empty input. With a null or empty parser the whole response is
     * kept; otherwise the first regex match is taken, or null when nothing matches. The filter
     * text is then removed wherever it occurs and the rest trimmed: response "Power: 123 W",
     * parser "\\d+ W", filter "W" gives "123 W", then "123".
     */
    private String parseResult(String result) {
        String ret = null;
        if (result == null || result.isEmpty()) {
            return ret;
        }
        String parser = cap.getParser();
        if (parser != null) {
            if (parser.isEmpty()) {
                ret = result;
            } else {
                Pattern p = Pattern.compile(parser);
                Matcher m = p.matcher(result);
                if (m.find()) {
                    ret = m.group();
                }
            }
        } else {
            ret = result;
        }
        String filter = cap.getFilter();
        if (ret != null) {
            if ((filter != null) && (!filter.isEmpty())) {
                ret = ret.replace(filter, "").trim();
            }
        }
        return ret;
    }

    @Override
    public void onResponse(String response, TransmitCtx ctx) {
        String power, temperature;

        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
            return;
        }

        switch (phase) {
            case INSTANT_POWER:
                power = parseResult(response);
                if ((power != null) && (!power.isEmpty())) {
                    try {
                        // Used only as a check: a NumberFormatException skips addCapability and is
                        // swallowed, so unreadable output just leaves the capability out.
                        Float.parseFloat(power);
                        nodeCapabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
                    } catch (Exception e) {
                    }
                }

                // start check thermal
                phase = Phase.THERMAL;
                // The phase was moved to THERMAL above so the reply to this command is parsed by
                // the THERMAL branch.
                cap = deviceProfile.getCapacityContentByName("THERMAL");
                if (cap != null) {
                    try {
                        TaskExecutor.getInstance().executeCommand(id, node.getCommand(cap.getCmd(), deviceProfile.getCommandPrefix()), this);
                    } catch (Exception e) {
                        userHandler.handleEvent(false, new PluginOperationFailedException("failed to get measurement data from device with returned excpetion message :" + e.getMessage()));
                    }
                    // Returns without reporting; the result is delivered when the thermal response
                    // arrives.
                    return;
                } else {
                    node.setCapabilities(nodeCapabilities);
                    userHandler.handleEvent(nodeCapabilities, null);
                    return;
                }
            case THERMAL:
                temperature = parseResult(response);
                if ((temperature != null) && (!temperature.isEmpty())) {
                    try {
                        Float.parseFloat(temperature);
                        nodeCapabilities.addCapability(NodeCapabilityType.THERMAL);
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
        // Reached after the THERMAL branch, whether the power step ran or not.
        node.setCapabilities(nodeCapabilities);
        userHandler.handleEvent(nodeCapabilities, null);
    }
}
