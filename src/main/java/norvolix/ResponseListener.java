/*
 * Callback receiving a command's response text and its transmit context.
 */
package norvolix;

public interface ResponseListener{
    public void onResponse(String response, TransmitCtx ctx);
}
