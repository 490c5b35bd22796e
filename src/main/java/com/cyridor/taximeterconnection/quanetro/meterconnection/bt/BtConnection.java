package com.cyridor.taximeterconnection.quanetro.meterconnection.bt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A line link to a meter over the streams of an open socket: a reader thread cuts the input into
 * frames at the line terminator and hands each complete one to handleFrame; a writer thread runs
 * the subclass's writer loop over the outgoing queue, whose poll waits up to 50 ms for a message.
 * Both run from start() until stop(). T is the kind of message the link parses.
 */
public abstract class BtConnection<T> {
    protected final WeakReference<Context> contextRef;
    protected final InputStream in;
    protected final OutputStream out;
    protected volatile boolean running;
    protected final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>() {
        @Override
        public byte[] poll() {
            try {
                return poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    };

    protected BtConnection(Context context, InputStream in, OutputStream out) {
        this.contextRef = new WeakReference<>(context);
        this.in = in;
        this.out = out;
    }

    protected abstract byte[] getLineTerminator();

    protected abstract boolean isFrameComplete(List<Byte> frame);

    protected abstract void handleFrame(List<Byte> frame);

    protected abstract Runnable createWriterLoop();

    /** Drops what was registered for the connection in the context. */
    public abstract void unregister(Context context);

    public synchronized void start() {
        if (running) return;
        running = true;
        new Thread(createWriterLoop(), "meter-writer").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "meter-reader").start();
    }

    public void stop() {
        running = false;
    }

    /** Queues a message for the writer loop. */
    public void send(byte[] message) {
        outgoing.add(message);
    }

    protected void write(byte[] data) {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            running = false;
        }
    }

    void readLoop() {
        byte[] terminator = getLineTerminator();
        List<Byte> frame = new ArrayList<>();
        try {
            int b;
            while (running && (b = in.read()) >= 0) {
                frame.add((byte) b);
                if (endsWith(frame, terminator)) {
                    List<Byte> line = new ArrayList<>(frame.subList(0, frame.size() - terminator.length));
                    frame.clear();
                    if (!line.isEmpty() && isFrameComplete(line)) handleFrame(line);
                }
            }
        } catch (IOException ignored) {
            // the link closed
        }
        running = false;
    }

    static boolean endsWith(List<Byte> frame, byte[] terminator) {
        int offset = frame.size() - terminator.length;
        if (offset < 0) return false;
        for (int i = 0; i < terminator.length; i++) {
            if (frame.get(offset + i) != terminator[i]) return false;
        }
        return true;
    }
}
