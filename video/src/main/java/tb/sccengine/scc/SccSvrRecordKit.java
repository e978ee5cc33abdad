package tb.sccengine.scc;

/**
 * <p>
 * 服务端录制接口，由 SccEngine.getInterface(7) 取得。
 * </p>
 * 每个调用返回 0 表示成功，6 表示引擎未创建，其它为桥接层的错误码。
 */
public interface SccSvrRecordKit {

    int setSccSvrRecordHandler(ISccSvrRecordEvHandler eventHandler);

    /**
     * @param server  录制服务器地址，null 使用房间默认
     * @param channel 录制通道
     */
    int start(String server, int channel);

    int pause();

    int resume();

    int stop();

    /**
     * @param nMode 录制画面布局（JSON）
     */
    int setLayout(String nMode);
}
