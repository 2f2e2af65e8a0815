package tasks;

import com.meltevex.stagepro.LocalStreamServer;
import com.meltevex.stagepro.MainActivity;
import com.meltevex.stagepro.WifiTvServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one HTTP connection of a server, chosen by opcode, then closes the socket. Opcode 7
 * expects a LocalStreamServer; any other value a WifiTvServer.
 */
public final class ServerTask implements Runnable {
    public final Object owner;
    public final Socket socket;
    public final int opcode;

    public ServerTask(Object owner, int opcode, Socket socket) {
        this.opcode = opcode;
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            // A client that sends nothing does not hold a worker for long.
            this.socket.setSoTimeout(15000);
            BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            String range = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            OutputStream out = new BufferedOutputStream(this.socket.getOutputStream());
            if (requestLine.length < 2 || !"GET".equals(requestLine[0])) {
                MainActivity.writeHttpResponse(out, "405 Method Not Allowed", "text/plain", "", new byte[0]);
            } else {
                switch (this.opcode) {
                    case 7:
                        LocalStreamServer.runServeRequest((LocalStreamServer) this.owner, requestLine[1], range, out);
                        break;
                    default:
                        WifiTvServer.runServeRequest((WifiTvServer) this.owner, requestLine[1], out);
                }
            }
            out.flush();
        } catch (Exception e) {
            // The client went away or sent what cannot be answered; the socket is closed below.
        } finally {
            try {
                this.socket.close();
            } catch (IOException ignore) {}
        }
    }
}
