package app.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Vector;

import message.AppLog;
import quote.QuoteSession;
import app.quote4.SyncQueue;

/**
 * Reads packets on this thread and hands them to a separate dispatcher thread through
 * messageQueue. Each packet takes one of the 30 pre-filled vectors, and the dispatcher returns one
 * after each message, so at most 30 packets wait for dispatch.
 */
public class TcpReceiveThread extends Thread {

    SyncQueue freeBuffers;
    SyncQueue messageQueue;
    DataInputStream input;
    Socket socket = new Socket();
    TcpConnectController connectController;
    AppLog messageHandler;
    private boolean running = false;
    private volatile boolean refreshPending = false;

    public TcpReceiveThread(Socket socket) {
        //init the dispatcher thread here
        running = false;
        MessageDispatcher dispatcherTask = new MessageDispatcher();
        Thread dispatcher = new Thread(dispatcherTask);
        freeBuffers = new SyncQueue();
        this.socket = socket;
        // running must be true before dispatcher.start(), or the dispatcher loop would exit at
        // once. The dispatcher starts here, before this thread's own start().
        running = true;
        //initialize the free buffers and message queue
        for (int i = 0; i < 30; ++i) {
            Vector buffer = new Vector();
            freeBuffers.put(buffer);
        }
        messageQueue = new SyncQueue();
        dispatcherTask.setMessageQueue(messageQueue);
        dispatcherTask.setFreeBuffers(freeBuffers);
        dispatcher.start();
    }

    /**
     * A packet is a header line whose first comma-separated field is the body length in bytes,
     * followed by that many UTF-8 bytes split into lines. Example: header "7,x\n" then body
     * "abc\ndef" gives lines = ["7,x\n", "abc", "def"].
     */
    public boolean readPacket(Vector lines) throws EOFException {
        String head = readLine();
        // The stream ended (or failed) on a socket this side has not closed: the server closed it.
        if (head == null && !socket.isClosed()) {
            throw new EOFException();
        }
        // A blank header, or the end of a stream this side closed, returns false and leaves lines empty.
        if ((head == null) || (head.trim().equals(""))) {
            return false;
        }
        lines.add(head);
        String length = head.split(",")[0];
        try {
            byte[] bytes = readBytes(Integer.valueOf(length).intValue());
            String result = null;
            try {
                result = new String(bytes, "UTF-8");
                result.split("\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            String[] rspLines = result.split("\n");
            for (int i = 0; i < rspLines.length; i++)
                lines.add(rspLines[i]);
        } catch (Exception e) {
            e.printStackTrace();
            lines.clear();
            if (socket.isClosed()) {
                return false;
            }
            throw new EOFException();
        }
        return true;
    }

    /**
     * Loops because read may return fewer bytes than requested. The initial buffer is capped at 8
     * KB, so a large declared length is not allocated up front. Example: 20000 bytes arrive in
     * reads of at most 8192, 8192 and 3616.
     */
    private byte[] readBytes(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int count = this.input.read(chunk, 0, Math.min(chunk.length, remaining));
            // The stream ended before the declared length arrived.
            if (count < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    public void destroy() {
        running = false;
    }

    /**
     * Returns the line including its trailing '\n'. Returns null at end of stream or on any error,
     * and bytes read before an end without a newline are dropped.
     */
    public String readLine() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte b;
            while (true) {
                b = (byte) this.input.read();
                if (b == -1) {
                    break;
                }
                baos.write(b);
                if (b == '\n') {
                    byte[] bytes = baos.toByteArray();
                    String result = new String(bytes, "UTF-8");
                    baos.flush();
                    baos.close();
                    return result;
                }
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public void receiveOne() throws EOFException {
        Vector buffer;
        try {
            buffer = (Vector) freeBuffers.take();
            readPacket(buffer);
            // A blank header leaves buffer empty, so nothing is queued.
            if (buffer.size() == 0) {
                freeBuffers.put(buffer);
                return;
            }
            messageQueue.put(buffer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void requestRefresh(boolean refresh) {
        if (refresh) {
            refreshPending = true;
        }
    }

    public void setMessageHandler(AppLog messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void setConnectController(TcpConnectController connectController) {
        this.connectController = connectController;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * The input stream is opened here, on this thread, at first run. That step, the end of a
     * stream the server closed, and a packet that cannot be read whole throw IOException.
     */
    @Override
    public void run() {
        try {
            if (this.input == null) this.input = new DataInputStream(this.socket.getInputStream());

            while (running) {
                this.receiveOne();
            }
        } catch (IOException e) {
            if (connectController != null) {
                System.err.println("IQ Client receives network exception");
                e.printStackTrace();
                connectController.onConnectionError(System.currentTimeMillis());
            }

        } finally {
            running = false;
            // wake the dispatcher so it sees running is false and exits
            messageQueue.put(null);
        }
    }

    class MessageDispatcher implements Runnable {
        SyncQueue freeBuffers;
        SyncQueue messageQueue;

        public void setMessageQueue(SyncQueue messageQueue) {
            this.messageQueue = messageQueue;
        }

        public void setFreeBuffers(SyncQueue freeBuffers) {
            this.freeBuffers = freeBuffers;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Vector packet = (Vector) messageQueue.take();
                    //wake up when there's a new ArrayList to be read
                    if (packet == null) {
                        freeBuffers.put(new Vector());
                        continue;
                    }
                    messageHandler.handleMessage(packet);
                    // A fresh vector replaces the one just handled, so the handler may keep the
                    // one it was given.
                    freeBuffers.put(new Vector());
                    // A refresh request is served after the next message is handled, not at the
                    // moment it is made.
                    if (refreshPending) {
                        refreshPending = false;
                        QuoteSession.getInstance().refresh();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
