// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeMonitoring {

    void getNodeInstantaneousPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException;

    void removeThermalSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
