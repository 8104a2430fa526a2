package unnamed;

import java.io.InputStream;

// 服务器响应的回调接口
public interface ResponseListener {
    // 响应一些错误
    void onError(Exception exception, int code, Slot slot);
    // 或者响应数据
    void onData(InputStream in, long length, Slot slot);
}
