// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities {

    private final EnumSet<NodeCapabilityType> types = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        types.add(type);
    }

    public boolean isCapabilitySupported(NodeCapabilityType type) {
        return types.contains(type);
    }
}
