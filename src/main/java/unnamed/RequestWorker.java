package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

// 多线程类，主要用来，获取数据并处理
public class RequestWorker implements Runnable, ServiceCatalog {
    private Thread thread;
    private Vector queue = new Vector();
    private volatile Slot current;
    private volatile boolean stopped;
    private ProgramGuideStore settings;

    public RequestWorker(ProgramGuideStore settings) {
        this.settings = settings;
        stopped = false;
    }

    /**
     * Starts the worker thread on first use. A true flag drops the pending slots and the current
     * one before adding.
     */
    public void enqueue(Slot slot, boolean flag) {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        synchronized (queue) {
            if (flag) {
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
     * Wakes a waiting worker so it sees stopped and returns. A request already running still
     * finishes first.
     */
    public void stop() {
        stopped = true;
        synchronized (queue) {
            queue.removeAllElements();
            queue.notify();
        }
    }

    /**
     * After one successful POST, flag stays true and every later request goes straight to POST.
     */
    public void run() {
        // 一旦POST请求成功，之后只使用POST
        boolean flag = false;
        // 运行线程
        while (true) {
            if (stopped) {
                return;
            }
            // 设置当前的当前的需要完成任务
            current = null;
            synchronized (queue) {
                // 如果队列为空，则阻塞
                if (queue.size() == 0) {
                    try {
                        // The queue can still be empty after waking, since stop() clears it before
                        // notifying, so its size is checked again.
                        queue.wait();
                    } catch (Exception exception) {

                    }
                }
                // 如果存在任务的数量，则将第一个任务拿出任务，并执行
                if (queue.size() > 0) {
                    current = (Slot) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
            }
            if (current != null) {
                // pid is added only when index is 1, e.g. version 3 and count 5 give "&pid=3_5".
                String s2 = "cvr=1.075_s60&sda=" + settings.stateKey();
                if (current.type == 1) {
                    s2 = s2 + "&pid=" + settings.version + "_" + current.programId;
                }
                InputStream in = null;
                HttpConnection httpConnection = null;
                try {
                    // GET is tried first. If there is no stream or the code is not 200, it falls
                    // back to POST on the same URL, with the query moved into the body.
                    if (flag == false) {
                        String s = "http://" + "guide.example" + "/" + "listings" + "/" + "data";
                        httpConnection = (HttpConnection) Connector
                                .open(s + "?" + s2, (int) Connector.READ, true);
                        httpConnection.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
                        httpConnection.setRequestMethod("GET");
                        in = ((InputConnection) httpConnection).openInputStream();
                    }
                    if ((in == null) || (httpConnection.getResponseCode() != 200)) {
                        try {
                            in.close();
                        } catch (Exception ee) {
                        }
                        if (httpConnection != null) {
                            ((Connection)httpConnection).close();
                        }
                        httpConnection = (HttpConnection) Connector
                                .open("http://" + "guide.example" + "/" + "listings" + "/" + "data",
                                        (int) Connector.READ_WRITE, true);
                        httpConnection.setRequestMethod("POST");
                        byte data[] = s2.getBytes();
                        httpConnection.setRequestProperty("User-Agent", System
                                .getProperty("microedition.platform"));
                        httpConnection.setRequestProperty("Content-Length",
                                String.valueOf(data.length));
                        httpConnection.setRequestProperty("Accept",
                                "text/plain,text/html,application/octet-stream,*/*");
                        OutputStream outputStream = ((OutputConnection) httpConnection).openOutputStream();
                        try {
                            outputStream.write(data);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        in = ((InputConnection) httpConnection).openInputStream();
                        if ((in != null) && (httpConnection.getResponseCode() == 200)) {
                            flag = true;
                        }
                    }
                    if ((in != null) && (httpConnection.getResponseCode() == 200)) {
                        // 响应开头两个字节为26、187时开始新的会话
                        int i = in.read();
                        int j = in.read();
                        // Both bytes are consumed whether or not they match, so onData always
                        // reads from the third byte.
                        if (i == 26 && j == 187) {
                            settings.startNewSession();
                        }
                        // 尝试获取内容并将其传递给ResponseListener监听器的onData方法
                        current.listener.onData(in, ((ContentConnection)httpConnection).getLength(), current);
                    } else {
                        // A non-200 reply is reported with a null exception and the HTTP status
                        // code.
                        current.listener.onError(null, httpConnection.getResponseCode(), current);
                    }
                } catch (Exception exception2) {
                    // clearQueue() on another thread may set current to null mid-request, hence
                    // this check. Exceptions report code 0.
                    if (current != null) {
                        current.listener.onError(exception2, 0, current);
                    }
                } finally {
                    // Both closes are attempted even if opening failed, and any error, including a
                    // null stream, is ignored.
                    try {
                        in.close();
                    } catch (Exception ee) {
                    }
                    try {
                        ((Connection)httpConnection).close();
                    } catch (Exception ee) {
                    }
                }
            }
        }
    }
}
