/*
 * Runs queued guide requests one at a time on a single background thread and passes each reply to
 * the listener held by its Slot. enqueue and clearQueue are called from other threads and share
 * the queue with run through the queue's own monitor, which is also what run waits on when idle.
 * For each Slot, run builds a query from the store's state key (plus version and program id for
 * type 1). It tries a GET with the query in the URL and falls back to a POST with the query as the
 * body. A 200 reply goes to onData after its first two bytes are checked; anything else goes to
 * onError.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Worker thread that fetches the queued requests from the guide server and hands on the replies
public class RequestWorker implements Runnable, ServiceCatalog {
    /**
     * Created by the first enqueue and never reset, so each instance has at most one worker; an
     * enqueue after stop only adds to the queue.
     */
    private Thread thread;
    /**
     * FIFO of Slot objects; every read and write happens inside synchronized(queue), the same
     * monitor run waits on.
     */
    private Vector queue = new Vector();
    /**
     * The Slot being served, set by run and set to null by clearQueue and at the top of each loop.
     */
    private volatile Slot current;
    /**
     * Checked only at the top of the loop, so a request already under way runs to its end before
     * the thread returns.
     */
    private volatile boolean stopped;
    private ProgramGuideStore store;

    public RequestWorker(ProgramGuideStore store) {
        this.store = store;
        stopped = false;
    }

    /**
     * Starts the worker thread on first use. With replace set, the pending slots and the current
     * one are dropped before adding.
     */
    public void enqueue(Slot slot, boolean replace) {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        // Clearing, adding and notifying under one lock keeps run from taking a Slot between the
        // clear and the add.
        synchronized (queue) {
            if (replace) {
                clearQueue();
            }
            queue.addElement(slot);
            queue.notify();
        }
    }

    public void clearQueue() {
        synchronized (queue) {
            current = null;
            queue.removeAllElements();
        }
    }

    /**
     * The flag is set before notify, so a worker woken from wait finds an empty queue, takes
     * nothing, loops and returns.
     */
    public void stop() {
        stopped = true;
        synchronized (queue) {
            queue.removeAllElements();
            queue.notify();
        }
    }

    /**
     * After one successful POST, postOnly stays true and every later request goes straight to POST.
     */
    public void run() {
        // Local to the worker thread, so it persists across requests.
        boolean postOnly = false;
        while (true) {
            if (stopped) {
                return;
            }
            // Clear the current request before taking the next
            current = null;
            synchronized (queue) {
                // Wait while the queue is empty
                if (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (Exception exception) {

                    }
                }
                // Take the first request off the queue
                if (queue.size() > 0) {
                    current = (Slot) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            if (current != null) {
                // pid is added only when type is 1, e.g. version 3 and programId 5 give "&pid=3_5".
                String query = "cvr=1.075_s60&sda=" + store.stateKey();
                if (current.type == 1) {
                    query = query + "&pid=" + store.version + "_" + current.programId;
                }
                InputStream in = null;
                HttpConnection httpConnection = null;
                try {
                    // While postOnly is false, the GET with the query string is tried first.
                    if (!postOnly) {
                        String url = "http://" + "guide.example" + "/" + "listings" + "/" + "data";
                        httpConnection = (HttpConnection) Connector
                                .open(url + "?" + query, Connector.READ, true);
                        httpConnection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
                        httpConnection.setRequestMethod("GET");
                        in = httpConnection.openInputStream();
                    }
                    // Reached when the GET was skipped (in is null) or did not return 200; closing
                    // a null stream throws, and that exception is swallowed.
                    if ((in == null) || (httpConnection.getResponseCode() != 200)) {
                        try {
                            in.close();
                        } catch (Exception ee) {
                        }
                        if (httpConnection != null) {
                            httpConnection.close();
                        }
                        httpConnection = (HttpConnection) Connector
                                .open("http://" + "guide.example" + "/" + "listings" + "/" + "data",
                                        Connector.READ_WRITE, true);
                        httpConnection.setRequestMethod("POST");
                        // Content-Length is the byte count of this encoding of the query, not its
                        // character count.
                        byte data[] = query.getBytes();
                        httpConnection.setRequestProperty("User-Agent", System
                                .getProperty("microedition.platform"));
                        httpConnection.setRequestProperty("Content-Length",
                                String.valueOf(data.length));
                        httpConnection.setRequestProperty("Accept",
                                "text/plain,text/html,application/octet-stream,*/*");
                        OutputStream outputStream = httpConnection.openOutputStream();
                        try {
                            outputStream.write(data);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        in = httpConnection.openInputStream();
                        if ((in != null) && (httpConnection.getResponseCode() == 200)) {
                            postOnly = true;
                        }
                    }
                    // Exceptions from opening, writing or reading land in the catch below and
                    // reach onError with code 0.
                    if ((in != null) && (httpConnection.getResponseCode() == 200)) {
                        // A reply that starts with the bytes 26 and 187 starts a new session
                        int i = in.read();
                        // The two bytes are consumed in every case, so onData reads from the third
                        // byte; the length passed is getLength for the whole reply.
                        int j = in.read();
                        if (i == 26 && j == 187) {
                            store.startNewSession();
                        }
                        // Hand the rest of the reply to the request's listener
                        current.listener.onData(in, httpConnection.getLength(), current);
                    } else {
                        // A non-200 status reaches the listener with a null exception and the
                        // status code.
                        current.listener.onError(null, httpConnection.getResponseCode(), current);
                    }
                } catch (Exception exception2) {
                    if (current != null) {
                        current.listener.onError(exception2, 0, current);
                    }
                } finally {
                    // Each close is guarded on its own, so a null stream or connection cannot stop
                    // the other from closing.
                    try {
                        in.close();
                    } catch (Exception ee) {
                    }
                    try {
                        httpConnection.close();
                    } catch (Exception ee) {
                    }
                }
            }
        }
    }
}
