// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public class PropertyEx {

    private final String name;

    public PropertyEx(String name, Option[] options) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
