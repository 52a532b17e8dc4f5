// Stand-in for the management host's plug-in API: only the members the plug-in calls.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    SSH_ADDRESS, SSH_PORT, SSH_USER, SSH_PASSWORD, REQUESTED_TIMEOUT, ENTITY_TYPE, ASSET_TAG,
    NODE_IDRAC_TYPE, BLADE_FORM_FACTOR, MGMT_CONSOLE_URL, IDRAC_TAG, FIRMWARE_VERSION,
    MGMT_PROCESSOR_TYPE, BMC_GUID
}
