// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public class Option {

    public Option(OptionType type, String value) {
    }
}
