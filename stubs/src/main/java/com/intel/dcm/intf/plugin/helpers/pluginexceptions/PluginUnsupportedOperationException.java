// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends Exception {
}
