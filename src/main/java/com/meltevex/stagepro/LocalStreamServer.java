package com.meltevex.stagepro;

import android.content.Context;

import tasks.ServerTask;

import java.io.IOException;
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
    public volatile boolean running = true;

    public LocalStreamServer(Context context) throws IOException {
        // 32 hex chars from a random UUID with the dashes removed.
        this.token = UUID.randomUUID().toString().replace("-", "");
        this.context = context.getApplicationContext();
        // Port 0 picks a free ephemeral port on loopback only, with a backlog of 32. The actual
        // port is read back below.
        this.serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        this.port = this.serverSocket.getLocalPort();
        this.workers = MainActivity.createSmallHttpPool("JKarStreamWorker", 8);
        // Daemon, so this thread does not keep the process alive.
        this.setDaemon(true);
        this.setName("JKarSafStreamServer");
    }

    @Override
    public final void run() {
        while(this.running) {
            final ServerSocket server2 = this.serverSocket;
            if (server2 == null || server2.isClosed()) {
                break;
            }

            try {
                final Socket client = this.serverSocket.accept();
                try {
                    this.workers.execute(new ServerTask(this, 7, client));
                } catch (final RejectedExecutionException e) {
                    // When the 8-worker pool refuses the task, the client is answered here instead
                    // of being dropped.
                    MainActivity.sendServiceUnavailable(client);
                }
            } catch (final Exception e) {
                // Accept errors are retried while running. Once running is false, the loop ends.
                if (this.running) {
                    continue;
                }
                break;
            }
        }
    }
}
