/*
 * Bundles a command's identifier, its argument array and the listener that receives its response.
 */
package norvolix;

public class Command {

    long cmdId;
    public String[] commander;
    public ResponseListener listener;

    Command(long cmdId, String[] commander,
            ResponseListener listener) {
        
        this.cmdId = cmdId;
        this.commander = commander;
        this.listener = listener;
    }

}
