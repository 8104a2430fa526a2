package unnamed;

// 对响应结果的集中处理 接口
public interface ResultHandler {
    // 对处理结果做相应的动作
    void onResult(String jsonString, BaseScreen screen);
}
