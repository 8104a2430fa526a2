package unnamed;

import java.io.InputStream;

// Gets the guide server's reply to a request
public interface ResponseListener {
    // Either an error
    void onError(Exception exception, int code, Slot slot);
    // or the reply's data
    void onData(InputStream in, long length, Slot slot);
}
