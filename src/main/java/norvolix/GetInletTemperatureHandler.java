/*
 * Reads the device's inlet temperature in one request-response round: issue sends the profile's
 * THERMAL command and onResponse turns the reply into a ThermalMeasurementData whose min, max,
 * average and current values all carry the same rounded reading. Failures from the transport, the
 * profile lookup or parsing reach the caller's handler as plugin exceptions instead of a result.
 */
package norvolix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetInletTemperatureHandler implements ResponseListener {

    long id;
    String sshAddress;
    String sshUser;
    String sshPassword;
    String sshPort;
    NodeCommEventHandler userHandler;
    NorvoLixImpl node;
    EmcVnxProfile deviceProfile;
    EmcVnxProfile.Capacity cap;

    public GetInletTemperatureHandler(long id, String ip, String user, String password, String port) {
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

        // get thermal from device profile
        cap = deviceProfile.getCapacityContentByName("THERMAL");
        try {
            // When the profile has no THERMAL entry, cap is null and cap.getCmd() throws; the
            // catch reports that as an operation failure.
            TaskExecutor.getInstance().executeCommand(id, node.getCommand(cap.getCmd(), deviceProfile.getCommandPrefix()), this);
        } catch (Exception e) {
            userHandler.handleEvent(false, new PluginOperationFailedException("failed to get thermal from device with returned exception message: " + e.getMessage()));
        }
    }

    /**
     * Returns null for empty input or no regex match and the whole response for a null or empty
     * parser, then removes the filter text and trims. Example: "Inlet 23.6 C" with parser
     * "[\\d.]+" yields "23.6".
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
        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
            return;
        }

        try {
            String temperature = parseResult(response);
            if ((temperature != null) && (!temperature.isEmpty())) {
                ThermalMeasurementData inletTemperature = new ThermalMeasurementData();
                int tempValueInt = 0;
                // A non-numeric string throws NumberFormatException here, which the outer catch
                // reports together with the raw response.
                float tempValueFloat = Float.parseFloat(temperature);
                try {
                    // round half up to a whole number
                    tempValueInt = new BigDecimal(tempValueFloat).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                } catch (Exception e) {
                    // Reached when the float is NaN or infinite, which the BigDecimal constructor
                    // rejects; the cast then gives 0 for NaN or the int limit for infinity.
                    tempValueInt = (int) tempValueFloat;
                }
                // 23.5 rounds to 24 and 23.4 to 23; the single reading fills all four fields.
                inletTemperature.minValue = tempValueInt;
                inletTemperature.maxValue = tempValueInt;
                inletTemperature.avgValue = tempValueInt;
                inletTemperature.currentValue = tempValueInt;
                userHandler.handleEvent(inletTemperature, null);
                return;
            }
        } catch (Exception e) {
            userHandler.handleEvent(null, new PluginOperationFailedException("Unable to parse returned value: " + response));
            return;
        }
        // Reached when the parsed value is null or empty, for example when the parser found no
        // match.
        userHandler.handleEvent(null, new PluginCommunicationException("no valid response from entity"));
    }
}
