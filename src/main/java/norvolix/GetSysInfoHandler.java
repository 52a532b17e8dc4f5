/*
 * Fills a NodeSysInfo with device model, platform id, asset tag and device type, each described by
 * a profile entry of the same name and handled in that fixed order. Entries without a command or
 * parser contribute only their prefix and suffix; the rest need a device command, sent one at a
 * time through TaskExecutor, with onResponse resuming the walk where issue or the previous
 * response stopped. phaseIdx, phase and cap carry that position between calls, and cachedValue
 * lets several entries sharing one command parse a single reply. The filled object goes to the
 * caller's handler once every entry is done.
 */
package norvolix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetSysInfoHandler implements ResponseListener {

    NodeSysInfo nodeSysInfo = new NodeSysInfo();
    String sshAddress;
    String sshUser;
    String sshPassword;
    String sshPort;
    NodeCommEventHandler userHandler;
    NorvoLixImpl node;
    EmcVnxProfile deviceProfile;
    int profileIndex = 0;
    String regex;
    long id;
    String capName;
    EmcVnxProfile.Capacity cap;
    Phase phase;

    enum Phase {

        DEVICE_MODEL,
        PLATFORM_ID,
        ASSET_TAG,
        DEVICE_TYPE
    }
    /**
     * One-based position in propNames of the entry being handled; phaseIdx - 1 is the array index.
     */
    int phaseIdx = 1;
    /**
     * Each string must equal a Phase constant name, since Phase.valueOf converts it; a mismatch
     * throws IllegalArgumentException, which becomes an operation failure.
     */
    String[] propNames = {"DEVICE_MODEL", "PLATFORM_ID", "ASSET_TAG", "DEVICE_TYPE"};
    /**
     * Maps a command string to its raw response, so a command shared by two entries is sent only
     * once.
     */
    HashMap<String, String> cachedValue = new HashMap<String, String>();

    public GetSysInfoHandler(long id, String ip, String user, String password, String port) {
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

        // Steps over entries that need no device call until one does, sends its command and
        // returns; the walk continues in onResponse.
        while (phaseIdx <= propNames.length) {
            try {
                cap = deviceProfile.getCapacityContentByName(propNames[phaseIdx - 1]);
                phase = Phase.valueOf(propNames[phaseIdx - 1]);
                // An empty parser marks a static entry here, unlike parseResult where it means the
                // whole response.
                if (cap == null || cap.getCmd().isEmpty() || cap.getParser().isEmpty()) {
                    // An entry missing from the profile leaves its field unset.
                    if (cap != null) switch (phase) {
                        case DEVICE_MODEL:
                            nodeSysInfo.deviceModel = cap.getPrefix() + cap.getSuffix();
                            break;
                        case PLATFORM_ID:
                            nodeSysInfo.nodePlatformId = cap.getPrefix() + cap.getSuffix();
                            break;
                        case ASSET_TAG:
                            nodeSysInfo.assetTag = cap.getPrefix() + cap.getSuffix();
                            break;
                        case DEVICE_TYPE:
                            nodeSysInfo.deviceType = cap.getPrefix() + cap.getSuffix();
                            break;
                        default:
                            break;
                    }
                    // On the last entry the loop is left with break so the collected values are
                    // reported below without a device call.
                    if (phaseIdx < propNames.length) {
                        phaseIdx++;
                        continue;
                    } else {
                        break;
                    }
                }

                TaskExecutor.getInstance().executeCommand(id, node.getCommand(cap.getCmd(), deviceProfile.getCommandPrefix()), this);
                return;
            } catch (Exception e) {
                userHandler.handleEvent(false, new PluginOperationFailedException("execute command failed with returned exception message: " + e.getMessage()));
                return;
            }
        }
        userHandler.handleEvent(nodeSysInfo, null);
    }

    /**
     * Unlike the other handlers this returns an empty string rather than null for empty input or
     * no match, and logs either case, so callers build prefix plus suffix instead of the text
     * "null".
     */
    private String parseResult(String result) {
        String ret = "";
        if (result == null || result.isEmpty()) {
            PluginLogger.error("EmcVNX SysInfo: parse string is empty.");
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
                } else {
                    PluginLogger.error("EmcVNX SysInfo no match:" + parser);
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
        String parseStr = "";

        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
            return;
        }
        // Cached before parsing so later entries with the same command reuse this reply; for
        // example, if DEVICE_MODEL and PLATFORM_ID share a command, PLATFORM_ID is parsed from
        // this response with its own parser and no second command is sent.
        cachedValue.put(cap.getCmd(), response);
        try {
            String result = "";
            parseStr = response;
            switch (phase) {
                case DEVICE_MODEL:
                    result = parseResult(parseStr);
                    nodeSysInfo.deviceModel = cap.getPrefix() + result + cap.getSuffix();
                    break;
                case PLATFORM_ID:
                    result = parseResult(parseStr);
                    nodeSysInfo.nodePlatformId = cap.getPrefix() + result + cap.getSuffix();
                    break;
                case ASSET_TAG:
                    result = parseResult(parseStr);
                    nodeSysInfo.assetTag = cap.getPrefix() + result + cap.getSuffix();
                    break;
                case DEVICE_TYPE:
                    result = parseResult(parseStr);
                    nodeSysInfo.deviceType = cap.getPrefix() + result + cap.getSuffix();
                    break;
                default:
                    break;
            }

            // Advances through the remaining entries in order; a static entry or cached command is
            // handled inline, and the first uncached command is sent, after which the next
            // onResponse picks up from the updated phaseIdx.
            while (phaseIdx < propNames.length) {
                phaseIdx++;
                cap = deviceProfile.getCapacityContentByName(propNames[phaseIdx - 1]);
                phase = Phase.valueOf(propNames[phaseIdx - 1]);
                parseStr = "";
                if (cap == null || cap.getCmd().isEmpty() || cap.getParser().isEmpty()) {
                    // do nothing                    
                } else {
                    if (!cachedValue.containsKey(cap.getCmd())) {
                        TaskExecutor.getInstance().executeCommand(id, node.getCommand(cap.getCmd(), deviceProfile.getCommandPrefix()), this);
                        return;
                    } else {
                        parseStr = cachedValue.get(cap.getCmd());
                    }
                }
                // parseStr stays empty for static entries, so they get prefix plus suffix with
                // nothing between.
                if(parseStr.length() > 0){
                    result = parseResult(parseStr);
                }else{
                    result = "";                    
                }
                
                if (cap != null) switch (phase) {
                    case DEVICE_MODEL:
                        nodeSysInfo.deviceModel = cap.getPrefix() + result + cap.getSuffix();
                        break;
                    case PLATFORM_ID:
                        nodeSysInfo.nodePlatformId = cap.getPrefix() + result + cap.getSuffix();
                        break;
                    case ASSET_TAG:
                        nodeSysInfo.assetTag = cap.getPrefix() + result + cap.getSuffix();
                        break;
                    case DEVICE_TYPE:
                        nodeSysInfo.deviceType = cap.getPrefix() + result + cap.getSuffix();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            userHandler.handleEvent(null, new PluginOperationFailedException("get sysinfo failed with returned exception message: " + e.getMessage()));
            return;
        }
        // Reached only after the last entry, when no command was left to send.
        userHandler.handleEvent(nodeSysInfo, null);
    }
}
