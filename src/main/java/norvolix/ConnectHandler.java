/*
 * Identifies which configured profile fits a device by running each profile's probe commands
 * through the task executor and checking their output, trying profiles in configuration order. The
 * work is asynchronous: issue sends the first command with this object as listener, and each
 * onResponse either accepts the profile, sends the next command, or reports failure. The profile
 * index, current profile and current command persist across these calls, so one instance serves
 * one identification run.
 */
package norvolix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.List;

public class ConnectHandler implements ResponseListener {

    String sshAddress;
    String sshUser;
    String sshPassword;
    String sshPort;
    NodeCommEventHandler userHandler;
    NorvoLixImpl node;
    
    List<EmcVnxProfile> profileList;
    EmcVnxProfile currentProfile;
    int profileIndex = 0;
    String regex;
    long id;
    String execCmd;

    public ConnectHandler(long id, String sshAddress, String sshUser,
            String sshPassword, String sshPort) {
        
        this.id = id;
        this.sshAddress = sshAddress;
        this.sshPassword = sshPassword;
        this.sshUser = sshUser;
        this.sshPort = sshPort;
    }

    /**
     * Reports null plus an exception when the configuration cannot be read or sending fails, and
     * false when no profile matches the entity type or the address is empty.
     */
    public void issue(NodeCommEventHandler callerCallback, NorvoLixImpl pluginImpl) {
        userHandler = callerCallback;
        node = pluginImpl;
        

        try {
            profileList = EmcVnxConfig.readConfig(node.entityType);
        } catch (PluginOperationFailedException e1) {
        	
            userHandler.handleEvent(null,
                    new PluginOperationFailedException("Invalid configuration, no profile is found."));
            return;
        }
        
        if (profileList == null || profileList.isEmpty()) {
        	userHandler.handleEvent(false,
                    new PluginOperationFailedException("Cannot identify entity."));
        	return;
        }
        		 
        if (sshAddress.length() > 0) {
            try {
            	currentProfile = profileList.get(profileIndex);
            	profileIndex++;
                execCmd = currentProfile.getFirstTermCmd();
                
                TaskExecutor.getInstance().executeCommand(id, node.getCommand(execCmd, currentProfile.getCommandPrefix()), this);
                
            } catch (Exception e) {
                userHandler.handleEvent(null,
                        new PluginOperationFailedException("Cannot connect to device. Expection message: " + e.getMessage()));
            }
        } else {
            userHandler.handleEvent(false,
                    new PluginIllegalArgumentException("ssh address should not be empty."));
        }
    }

	@Override
	public void onResponse(String result, TransmitCtx ctx) {
		
		// A transport error ends the run at once, and no further profile is tried.
		if (ctx.error != null) {
		    userHandler.handleEvent(null,
		            new PluginOperationFailedException(ctx.error.getMessage()));
		    return;
		}
		
		// An empty or null reply never matches, so it falls through to the next probe command.
		if (result == null || result.isEmpty()) {
			// not match
		} else if (currentProfile.validateByRule(execCmd, result)) {
			node.setDeviceProfile(currentProfile);
		    userHandler.handleEvent(true, null);
		    return;
		} 
		
		// Example with two profiles, the first having two commands: a failure on its second
		// command makes getNextTermCmd return null, profileIndex 1 is below size 2, so the second
		// profile's first command is sent.
		execCmd = currentProfile.getNextTermCmd();
    	if (execCmd == null) {
    		if (profileIndex < profileList.size()) {

        		currentProfile = profileList.get(profileIndex);
                profileIndex++;
                execCmd = currentProfile.getFirstTermCmd();
                
                TaskExecutor.getInstance().executeCommand(id, node.getCommand(execCmd, currentProfile.getCommandPrefix()), this);
        	} else {

        		// Every profile has been tried without a match.
        		userHandler.handleEvent(null,
                        new PluginOperationFailedException("Cannot identify entity."));

        	}
    	} else {
    		TaskExecutor.getInstance().executeCommand(id, node.getCommand(execCmd, currentProfile.getCommandPrefix()), this);
    	}
	}
}
