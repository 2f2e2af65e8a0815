package com.meltevex.stagepro;

import android.content.Context;

import tasks.ServerTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public final class WifiTvServer extends Thread {
    public final Context context;
    public final PlayerState state;
    public final ServerSocket serverSocket;
    public final int port;
    public final ExecutorService workers;
    public volatile boolean running = true;

    public WifiTvServer(Context context, PlayerState state) throws IOException  {
        this.context = context.getApplicationContext();
        this.state = state;
        ServerSocket socket;
        // Prefer the fixed port; fall back to any free port.
        try {
            // The two-argument ServerSocket binds on all interfaces, not only loopback.
            socket = new ServerSocket(8899, 32);
        } catch (Exception e) {
            socket = new ServerSocket(0, 32);
        }
        this.serverSocket = socket;
        // Read after binding, so it holds the fallback port when 8899 was taken.
        this.port = this.serverSocket.getLocalPort();
        this.workers = MainActivity.createSmallHttpPool("JKarWifiTvWorker", 12);
        this.setDaemon(true);
        this.setName("JKarWifiTvServer");
    }

    public final boolean isAccepting() {
        return this.running && this.serverSocket != null && !this.serverSocket.isClosed();
    }

    public final void stopServer() {
        // Cleared first so the accept failure caused by close() ends the run loop instead of being
        // retried.
        this.running = false;

        try {
            if (this.serverSocket != null && !this.serverSocket.isClosed()) {
                // Closing the socket unblocks the thread waiting in accept().
                this.serverSocket.close();
            }
        } catch (Exception e) {}

        // Interrupts running workers and drops queued connections.
        this.workers.shutdownNow();
    }

    @Override
    public final void run() {
        while(this.running) {
            final ServerSocket server = this.serverSocket;
            if (server == null || server.isClosed()) {
                return;
            }

            try {
                final Socket client = this.serverSocket.accept();
                try {
                    this.workers.execute(new ServerTask(this, 9, client));
                } catch (final RejectedExecutionException e) {
                    // Sent when the 12-worker pool rejects the task.
                    MainActivity.sendServiceUnavailable(client);
                }
            } catch (final Exception e) {
                if (this.running) {
                    continue;
                }
                return;
            }
        }
    }
}
