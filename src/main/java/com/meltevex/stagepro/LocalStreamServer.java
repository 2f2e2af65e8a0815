package com.meltevex.stagepro;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import tasks.ServerTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class LocalStreamServer extends Thread {
    public final Context context;
    public final ServerSocket serverSocket;
    public final int port;
    public final String token;
    public final ExecutorService workers;
    /**
     * Cleared to end the accept loop. It is volatile so the loop thread sees the change.
     */
    public volatile boolean running = true;

    public LocalStreamServer(Context context) throws IOException {
        // A UUID without dashes, 32 hex characters. Every request path must start with it.
        this.token = UUID.randomUUID().toString().replace("-", "");
        this.context = context.getApplicationContext();
        this.serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        this.port = this.serverSocket.getLocalPort();
        this.workers = MainActivity.createSmallHttpPool("JKarStreamWorker", 8);
        // A daemon thread, so it does not keep the process alive.
        this.setDaemon(true);
        this.setName("JKarSafStreamServer");
    }

    @Override
    public final void run() {
        while(this.running) {
            final ServerSocket server = this.serverSocket;
            if (server == null || server.isClosed()) {
                break;
            }

            try {
                // Blocks until a client connects. Closing the server socket makes this throw.
                final Socket client = this.serverSocket.accept();
                try {
                    this.workers.execute(new ServerTask(this, 7, client));
                } catch (final RejectedExecutionException e) {
                    MainActivity.sendServiceUnavailable(client);
                }
            } catch (final Exception e) {
                // An accept error while running is skipped and accepting resumes. Once running is
                // cleared, the thread ends.
                if (this.running) {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * GET /{token}/{document id}: a document of the linked folder, whole or, for a Range of
     * bytes=a-b or bytes=a-, just those bytes. A wrong token gets 403, a document that can't be
     * opened 404.
     */
    public static void runServeRequest(LocalStreamServer server, String path, String range, OutputStream out) throws IOException {
        // For example, token abc gives prefix /abc/, and /abc/primary%3AMusic%2Fa.mp3 decodes to
        // the document id primary:Music/a.mp3.
        String prefix = "/" + server.token + "/";
        if (!path.startsWith(prefix)) {
            MainActivity.writeHttpResponse(out, "403 Forbidden", "text/plain", "", new byte[0]);
            return;
        }
        Uri document = null;
        ParcelFileDescriptor file = null;
        try {
            document = DocumentsContract.buildDocumentUriUsingTree(MainActivity.getLinkedFolder(server.context),
                    Uri.decode(path.substring(prefix.length())));
            file = server.context.getContentResolver().openFileDescriptor(document, "r");
        } catch (Exception e) {
            // No folder linked, or no such document: answered 404 below.
        }
        if (file == null) {
            MainActivity.writeHttpResponse(out, "404 Not Found", "text/plain", "", new byte[0]);
            return;
        }
        // AutoCloseInputStream closes the descriptor when the stream closes, so try-with-resources
        // releases both.
        try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file)) {
            long length = file.getStatSize();
            long start = 0;
            // end is inclusive; for an empty document it is -1.
            long end = length - 1;
            String status = "200 OK";
            String headers = "Accept-Ranges: bytes\r\n";
            if (range != null && range.startsWith("bytes=")) {
                // Only one range is read. bytes=100-199 gives start 100 and end 199; bytes=100-
                // keeps end at length-1; an end past the file is clamped. An empty or non-numeric
                // start, as in bytes=-500, throws NumberFormatException to the caller.
                String[] bounds = range.substring(6).split("-", 2);
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(bounds[1].trim()));
                // For example, start 5000 on a 4000-byte file leaves end 3999 < start, so the
                // reply is 416 with the total length.
                if (start > end) {
                    MainActivity.writeHttpHead(out, "416 Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */" + length + "\r\n");
                    return;
                }
                status = "206 Partial Content";
                headers += "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
            }
            // The MIME type comes from the provider, or application/octet-stream if it is unknown.
            String type = server.context.getContentResolver().getType(document);
            MainActivity.writeHttpHead(out, status, type != null ? type : "application/octet-stream", end - start + 1, headers);
            // Seeks through the file channel, so the skipped bytes are never read.
            in.getChannel().position(start);
            byte[] buffer = new byte[64 * 1024];
            // Copies in 64 KiB chunks, never more than the bytes left in the range. Reaching end
            // of file stops the loop early.
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }
}
