package norvolix;

/**
 * A new instance per response; error is set only when Task or TaskExecutor catches an exception.
 */
public class TransmitCtx {
	/**
	 * User custom object - transfer it directly to plugin layer
	 */
	public Object userObj;
	/**
	 * Error from plugin layer, if you can't complete function
	 */
	public Exception error;
}
