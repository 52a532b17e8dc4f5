/*
 * Runs one queued command as an operating-system process on a pool thread and passes its standard
 * output to the command's listener. run creates a fresh TransmitCtx. executeCommand starts the
 * process, drains its error and output streams through two StreamReader threads, waits for the
 * process to exit, then calls the listener. run decrements the shared task counter in a finally
 * block, so the count falls even when execution throws.
 */
package norvolix;

import com.intel.dcm.core.PluginLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

public class Task implements Runnable {

    private Command command;
    private AtomicInteger taskCounter;

    Task(Command command, AtomicInteger taskCounter) {
        this.command = command;
        this.taskCounter = taskCounter;
    }

    @Override
    public void run() {
        try {
            TransmitCtx ctx = new TransmitCtx();
            ctx.error = null;

            executeCommand(ctx);
        } finally {
            // Decrementing only after the listener has returned means the shared counter counts
            // running tasks as well as queued ones.
            taskCounter.decrementAndGet();
        }
    }

    private void executeCommand(TransmitCtx ctx) {

        String result = "";
        boolean answered = false;
        try {
            Process ps = Runtime.getRuntime().exec(command.commander);

            // Each pipe is read on its own thread while waitFor blocks, so a process that writes a
            // lot to either stream cannot stall on a full pipe.
            StreamReader errReader = new StreamReader(ps.getErrorStream());
            StreamReader retReader = new StreamReader(ps.getInputStream());
            Thread threadError = new Thread(errReader);
            Thread threadResult = new Thread(retReader);
            threadError.start();
            threadResult.start();

            int exitVal = ps.waitFor();
            threadError.join();
            threadResult.join();
            String error = errReader.result;
            result = retReader.result;

            // Stderr text or a nonzero exit code is only logged. ctx.error stays null, and the
            // listener still receives the stdout text as a normal response.
            if (error.length() > 0 || exitVal != 0) {
                PluginLogger.error("emcVNX task execute command error with value:" + exitVal + "\t Error string:"
                        + error + "\n\t Result string:" + result);
            }

            // This is set before the listener call, so a Throwable thrown by onResponse itself is
            // logged but does not cause a second callback.
            answered = true;
            command.listener.onResponse(result, ctx);

        } catch (IOException e1) {
            PluginLogger.error("emcVNX task execute command error with error message:" + e1.getMessage());
            ctx.error = new Exception(e1.getMessage());
            command.listener.onResponse(result, ctx);
        } catch (InterruptedException e2) {
            PluginLogger.error("emcVNX task execute command error with error message:" + e2.getMessage());
            ctx.error = new Exception(e2.getMessage());
            command.listener.onResponse(result, ctx);
        } catch (Throwable e) {
            PluginLogger.error("emcVNX task execute command error with error message:" + e.getMessage());
            if (answered) {
                return;
            }
            ctx.error = new Exception(e.getMessage());
            command.listener.onResponse(result, ctx);
        }
    }

    public class StreamReader implements Runnable {
        String result = "";
        InputStream in;

        public StreamReader(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            // getline records that a line has already been appended, so CRLF goes only between
            // lines. For example, output "a\nb\n" becomes "a\r\nb". If reading fails, result keeps
            // its empty default.
            boolean getline = false;
            StringBuffer buf = new StringBuffer();
            String line = null;

            BufferedReader im = new BufferedReader(new InputStreamReader(in));

            try {
                while ((line = im.readLine()) != null) {
                    if (getline) {
                        buf.append("\r\n");
                    }
                    buf.append(line);
                    getline = true;
                }

                result = buf.toString();
            }

            catch (IOException e) {
                PluginLogger.error("emcVNX task error: StreamReader " + e.getMessage());
            }
        }
    }
}
