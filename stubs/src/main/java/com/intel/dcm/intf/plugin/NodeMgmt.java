// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

public interface NodeMgmt {

    void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

    void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
