package tb.sccengine.scc;

import android.view.ViewGroup;

/**
 * <p>
 * 屏幕共享接口，由 SccEngine.getInterface(4) 取得。
 * </p>
 * 每个调用返回 0 表示成功，6 表示引擎未创建，500 未找到视图，600 视图已添加或无对应画布。
 */
public interface SccScreenShareKit {

    int setSccScreenShareHandler(ISccScreenShareEvHandler eventHandler);

    int addOrUpdateCanvas(ViewGroup container, int uid, int renderMode, String cacheKey);

    int removeCanvas(ViewGroup container);

    int subscribeScreenShare(int audioPlusId, boolean isMainStream);

    int unsubscribeScreenShare(int audioPlusId);
}
