// Stand-in for the EMC VNX device: an SSH server on 127.0.0.1 that answers each command line with
// the reply its replies file holds for it, as the device's Control Station would.
// Usage: VnxDevice <port> <user> <password> <replies file>
package standin;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class VnxDevice {

    public static void main(String[] args) throws Exception {
        Map<String, String> replies = readReplies(args[3]);
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(Integer.parseInt(args[0]));
        // No file: the host key is made in memory at start.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> args[1].equals(user) && args[2].equals(password));
        server.setCommandFactory((channel, command) -> new Reply(command, replies.get(command)));
        server.start();
        System.out.println("VNX stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /**
     * A line "$ <command>" starts a command; the lines up to the next such line are its reply.
     */
    static Map<String, String> readReplies(String file) throws IOException {
        Map<String, String> replies = new HashMap<>();
        String command = null;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.startsWith("$ ")) {
                command = line.substring(2);
                replies.put(command, "");
            } else if (command != null) {
                replies.put(command, replies.get(command) + line + "\n");
            }
        }
        return replies;
    }

    static class Reply implements Command {
        private final String command;
        private final String reply;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        Reply(String command, String reply) {
            this.command = command;
            this.reply = reply;
        }

        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            OutputStream stream = reply == null ? err : out;
            stream.write((reply == null ? "unknown command: " + command + "\n" : reply).getBytes(StandardCharsets.UTF_8));
            stream.flush();
            exit.onExit(reply == null ? 127 : 0);
        }

        public void destroy(ChannelSession channel) {
        }
    }
}
