/*
 * Exposes the room engine as one shared object that forwards calls to a native bridge and owns the
 * views that show video. create must run first, with an Application context; before it and after
 * destroy, guarded methods return 6, false or null. Each canvas wraps a ViewGroup in a VideoCanvas
 * holding a renderer on the shared EGL context and a native render handle, kept either in a
 * preview list or in a camera list keyed by uid. The event handler wrapper gets join and
 * disconnect listeners that set mSelfUid and call _clearData back here. Leaving or disconnecting
 * clears camera and screen-share canvases, while previews stay until removePreviewCanvas or
 * destroy.
 */
package tb.sccengine.scc;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import tb.sccengine.scc.thread.MainThreadGuard;
import tb.sccengine.scc.bridge.SccEngineBridge;
import tb.sccengine.scc.core.ISccEngineEvHandlerJNI;
import tb.sccengine.scc.core.ISccEngineMediaStatsObserverJNI;
import tb.sccengine.scc.core.SccEngineEvHandlerJNIImpl;
import tb.sccengine.scc.core.SccEngineMediaStatsObserverJNImpl;
import tb.sccengine.scc.macros.SccEngineOptionType;

public final class SccEngine {
    
    /**
     * Created eagerly when the class loads, and shareInstance hands out this one object, so the
     * canvas lists and flags are shared by every caller.
     */
    private static SccEngine sSccEngine = new SccEngine();
    
    /**
     * Created in create and released in destroy, only after the preview renderers initialised on
     * it have been released.
     */
    private EglBase mRootEglBase;// EGL渲染上下文，所有视频流共用
    private Context mContext;// 上下文
    private SccEngineBridge mSccEngineBridge;// Jni交互实现
    private ISccEngineEvHandlerJNI mSccEngineJNIEvHandlerImplJNI;// 房间事件回调
    private ISccEngineMediaStatsObserverJNI mSccEngineMediaStatsObserverImlJNI;// 流状态回调
    private AudioManager mAudioManager;// 系统音频
    /**
     * Checked by every guarded method. It becomes true only at the end of create's Application
     * branch, even when the native create returns an error, and false only as the last step of
     * destroy.
     */
    private boolean mbCreateEngine;// Create标识 true对应create状态
    /**
     * Canvases for camera streams, including the user's own. The list is null until create and
     * again after destroy, and holds at most one entry per container, matched by reference.
     */
    private List<VideoCanvas> mCanvasList;
    /**
     * Local preview canvases with the same lifetime as mCanvasList, but _clearData leaves them in
     * place.
     */
    private List<VideoCanvas> mCanvasPreviewList;
    /**
     * Package-private so JoinRoomListener can write it. It is 0 until a successful join and again
     * after _clearData, and canvas uids are compared against it to choose mirroring and what
     * removal stops.
     */
    int mSelfUid;// 房间进入后服务器返回的自己的uid
    /**
     * Both kits exist from construction but are flagged as created only by create; getInterface
     * hands them out as types 4 and 7.
     */
    private SccScreenShareKitImpl mSccScreenShareImpl = null;
    private SccSvrRecordKitImpl mSccSvrRecordImpl = null;
    /**
     * Mirror flag applied to every preview renderer and to the canvas for the user's own uid; it
     * is changed only through setOption.
     */
    private boolean mbLocalVideoPreviewMirror;
    

    /**
     * Returns the same instance whether or not create has run.
     */
    public static SccEngine shareInstance() {
        return sSccEngine;
    }

    /**
     * Builds the bridge and kits but does no native work; the native engine starts only in create.
     */
    private SccEngine() {
        mbCreateEngine = false;
        mbLocalVideoPreviewMirror = false;
        mCanvasList = null;
        mCanvasPreviewList = null;
        mSelfUid = 0;
        mSccEngineBridge = new SccEngineBridge();
        mSccScreenShareImpl = new SccScreenShareKitImpl();
        mSccSvrRecordImpl = new SccSvrRecordKitImpl();
    }

    /**
     * 
     * <p>
     * 创建引擎实例。
     * </p>
     * 
     * 本函数创建SccEngine 引擎，应用程序最多可以创建和维持一个SccEngine 引擎实例。 后续所有 API 都是对 SccEngine 引擎实例的操作。
     * 
     * 
     * @param context
     *            SDK 运行上下文，必须为 Application。
     * @param strExtra
     *            此区域用于设置 SDK 配置参数。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int create(Context context, String strExtra) {
        MainThreadGuard.checkMainThread();
        // 8 is returned when the engine is already created, and the earlier instance is left
        // untouched.
        int result = 8;
        if (mbCreateEngine) {
            return result;
        }
        // A context that is not an Application throws IllegalArgumentException instead of
        // returning an error code.
        if (Application.class.isInstance(context)) {
            mCanvasList = new ArrayList<VideoCanvas>();
            mCanvasPreviewList = new ArrayList<VideoCanvas>();
            mContext = context;
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // One EGL context serves the whole engine; every renderer made by the canvas methods
            // is initialised on it.
            mRootEglBase = EglBase.create();
            // The caller gets the native result, but the kit setup below and mbCreateEngine = true
            // happen whatever that value is.
            result = mSccEngineBridge.create(mContext, strExtra);
            // For the one device brand matched here, the shared EGL context is passed to the
            // native side as the hardware video option.
            if (SccEngineBridge.getDeviceBrand().contains("zx2000")) {
                mSccEngineBridge.setOption(SccEngineOptionType.kOptionVideoHwOptions, mRootEglBase.getEglBaseContext());
            }
            // 初始化屏幕共享
            if (!Application.class.isInstance(context)) {
                throw new IllegalArgumentException(
                        "SccScreenShareKitImpl create ,context should use ApplicationContext");
            }
            // Kit fields are filled only if the kit is not already flagged as created.
            if (!mSccScreenShareImpl.mbCreateEngine) {
                mSccScreenShareImpl.mCanvasList = new ArrayList<>();
                mSccScreenShareImpl.mContext = context;
                mSccScreenShareImpl.mbCreateEngine = true;
            }
            // 初始化录制
            if (!mSccSvrRecordImpl.mbCreateEngine) {
                mSccSvrRecordImpl.mbCreateEngine = true;
            }
            mbCreateEngine = true;
        } else {
            throw new IllegalArgumentException(
                    "Scc create ,context should use ApplicationContext");
        }
        return result;
    }

    /**
     * 
     * <p>
     * 设置SccEngine引擎⺟事件回调实例。
     * </p>
     * SDK用此函数设置事件回调实例处理事件，此函数需要在创建引擎实例后，使用引擎实例调用其它方法之前调用， 已设置回调对象时再次传入新对象不会替换原对象。
     * <p>
     * 注意：建议在立即调用此函数后，使用 joinRoom 函数进入房间。 如果在房间内重新设置回调对象，应在调用此函数的前后调用leaveRoom()和joinRoom()函数。
     * 
     * @param sccEngineEvHandler
     *            上层应用继承自 ISccEngineEvHandler的事件回调实例对象。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int setEngineHandler(ISccEngineEvHandler sccEngineEvHandler) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // Passing null releases the existing wrapper and leaves none, so events stop reaching the
        // application.
        if (null == sccEngineEvHandler) {
            if (mSccEngineJNIEvHandlerImplJNI != null) {
                ((SccEngineEvHandlerJNIImpl) mSccEngineJNIEvHandlerImplJNI).destroyRes();
            }
            mSccEngineJNIEvHandlerImplJNI = null;
        } else {
            // A wrapper is built only when none exists. After handler A is set, passing handler B
            // keeps A's wrapper, so B is not called unless null is passed first.
            if (null == mSccEngineJNIEvHandlerImplJNI) {
                // The wrapper also reports join and disconnect events to this engine, so it can
                // record the user's own uid and clear canvases.
                mSccEngineJNIEvHandlerImplJNI = new SccEngineEvHandlerJNIImpl(sccEngineEvHandler);
                ((SccEngineEvHandlerJNIImpl) mSccEngineJNIEvHandlerImplJNI)
                        .setOnDisconnectRoomListener(new DisconnectRoomListener(this));
                ((SccEngineEvHandlerJNIImpl) mSccEngineJNIEvHandlerImplJNI)
                        .setOnJoinRoomListener(new JoinRoomListener(this));
            }
        }
        // The bridge always receives the current wrapper, which is null after a null handler; this
        // method returns 0 without looking at the bridge's result.
        mSccEngineBridge.setEngineHandler(mSccEngineJNIEvHandlerImplJNI);
        return 0;
    }

    /**
     * 
     * <p>
     * 销毁SccEngine引擎实例。
     * </p>
     * 在应用程序退出时调用此函数，释放SccEngine引擎的资源。
     * <p>
     * 注意： 当进入房间后该方法销毁SccEngine，需要在外部调用leaveRoom()成功后（收到onLeaveRoom回调）才能调用destory()，否则回造成异常。
     * </p>
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final synchronized int destroy() {
        // Synchronized on the instance. Preview canvases are released first, while the bridge and
        // EGL context still exist. Camera canvases are not released here, only dropped with the
        // list, so leaveRoom must have completed beforehand for _clearData to have emptied
        // mCanvasList.
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        for (VideoCanvas canvas : mCanvasPreviewList) {
            if (0 != canvas.renderHandle) {
                // stopPreview runs once for each preview canvas that still has a handle, and it
                // stops the engine-wide preview, not just this view.
                stopPreview();
                // The view is detached before the renderer is released, and the native preview
                // canvas is removed before its render handle is destroyed.
                canvas.container.removeView(canvas.renderer);
                canvas.renderer.release();
                mSccEngineBridge.removePreviewCanvas(canvas.renderHandle);
                mSccEngineBridge.destroyRender(canvas.renderHandle);
                canvas.renderHandle = 0;
            }
        }
        mCanvasPreviewList.clear();
        mSccScreenShareImpl.destroy();
        mSccSvrRecordImpl.destroy();
        mCanvasList = null;
        mCanvasPreviewList = null;
        // Released only after the preview renderers that used it are gone.
        mRootEglBase.release();
        mRootEglBase = null;
        mContext = null;
        // Observer and handler are detached from the bridge before their wrappers release their
        // resources.
        mSccEngineBridge.setStatsObserver(null);
        mSccEngineBridge.setEngineHandler(null);
        if (mSccEngineJNIEvHandlerImplJNI != null) {
            ((SccEngineEvHandlerJNIImpl) mSccEngineJNIEvHandlerImplJNI).destroyRes();
        }
        if (mSccEngineMediaStatsObserverImlJNI != null) {
            ((SccEngineMediaStatsObserverJNImpl) mSccEngineMediaStatsObserverImlJNI).destroyRes();
        }
        // Native destroy comes after all Java-side cleanup, and its result is what destroy
        // returns.
        int result = mSccEngineBridge.destroy();
        mSccEngineJNIEvHandlerImplJNI = null;
        mSccEngineMediaStatsObserverImlJNI = null;
        mAudioManager = null;
        // Cleared last, so guarded methods return 6 again and create may be called anew.
        mbCreateEngine = false;
        return result;
    }

    /**
     * 
     * <p>
     * 获取 SDK 当前版本号。
     * </p>
     * SDK 版本号为格式为{major}.{minor}.{patch} ，其中： {major}：主版本号。 {minor}：次版本升级号，当 某个版本在原有版本基础上， 增加了大量的新功能和性能提升则累进
     * {minor} 编号。
     * {patch}：补丁更新版本。主要用于纠正之前版本中出现的问题，比如 bug 修复、性能改进等。
     * 
     * @return 返回 SDK 当前版本号
     */
    public final String getVersion() {
        // Unguarded, so it works before create.
        return mSccEngineBridge.getVersion();
    }

    /**
     * 
     * <p>
     * 获取接口服务对象。
     * <p>
     * 注意：所有使用该功能的前提是需要在调用joinRoom之后。尤其是功能的销毁逻辑要放在destroy之前。
     * <p>
     * 
     * @param sIctf
     *            接口类型：4 为屏幕共享，7 为服务端录制。
     * @return
     *         - 接口服务对象类实例：接口服务对象获取成功。
     *         - NULL：接口服务对象获取失败。
     */
    public final Object getInterface(int sIctf) {
        MainThreadGuard.checkMainThread();
        // Null is returned before create and for any type other than 4 or 7; otherwise the same
        // kit object comes back on every call.
        Object obj = null;
        if (!mbCreateEngine) {
            return obj;
        }
        switch (sIctf) {
            case 4:// 共享服务相关操作
                obj = mSccScreenShareImpl;
                break;
            case 7:// 录制服务相关操作
                obj = mSccSvrRecordImpl;
                break;
            default:
                break;
        }
        return obj;
    }

    /**
     * 配置渲染层引擎日志
     * 
     * @param sLogLevel
     *            -日志等级
     *            - 0：默认值，输出 ERROR、WARNING、INFO、DEBUG 日志。
     *            - 1：建议配置，建议设置此级别。输出 ERROR、WARNING、INFO 日志。
     *            - 2：输出 ERROR、WARNING 日志。
     *            - 3：输出 ERROR 日志。
     *            - 4：不输出日志。
     * @return
     *         -0：调用成功
     *         -其它：调用失败
     */
    public final int setLogLevel(int sLogLevel) {
        // Unguarded, so the log level can be set before create.
        return mSccEngineBridge.setLogLevel(sLogLevel);
    }

    /**
     * 
     * <p>
     * 加入房间。
     * </p>
     * 本方法可以让您根据房间信息加入当前房间，实现多用户通信。
     * 
     * @param strRoomId
     *            需加入的房间号。
     * @param strDisplayName
     *            用户显示名称。
     * @param iRole
     *            指定用户角色。
     * @param strToken
     *            Token。
     * @param strExtra
     *            扩展参数。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int joinRoom(String strRoomId, String strDisplayName, int iRole,
            String strToken, String strExtra) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // The user's own uid is not known yet; it is stored later, when the join callback reports
        // result 0.
        int result = mSccEngineBridge.joinRoom(strRoomId, strDisplayName, iRole, strToken, strExtra);
        return result;
    }

    /**
     * 
     * <p>
     * 离开房间。
     * </p>
     * 该方法用于离开当前房间。
     * 
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int leaveRoom() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        int result = mSccEngineBridge.leaveRoom();
        // Canvases are cleared right after the bridge call whatever its result, so views are
        // released even when leaving fails.
        _clearData();
        return result;
    }

    /**
     * 
     * <p>
     * 重新加入房间。
     * </p>
     * 当会议断开后，可以调用此方法，重新加入原来的房间。
     * 
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     *         - 注意： 不能在未加入房间的时候调用此方法。
     */
    public final int rejoinRoom() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // Delegates without touching canvases, so canvases cleared by a disconnect must be added
        // again.
        return mSccEngineBridge.rejoinRoom();
    }

    /**
     * 
     * <p>
     * 修改用户显示名称。
     * </p>
     * 
     * @param strDisplayName
     *            新的显示名称。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int modifyDisplayName(String strDisplayName) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.modifyDisplayName(strDisplayName);
    }

    /**
     * 
     * <p>
     * 设置用户自定义数据。
     * </p>
     * 
     * @param userData
     *            用户自定义数据。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int sendExtendedUserData(String userData) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.sendExtendedUserData(userData);
    }

    /**
     * 
     * <p>
     * 获取视频设备数量。
     * </p>
     * 
     * @return
     *         - 视频设备数量。
     *         - 引擎未创建时返回 6。
     */
    public final int videodevicesCount() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.videodevicesCount();
    }

    /**
     * 
     * <p>
     * 切换摄像头。
     * </p>
     * 
     * @return true：切换成功。 false：切换失败。
     */
    public final boolean switchVideoDevice() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            // Returns false rather than an error code when the engine is not created.
            return false;
        }
        return mSccEngineBridge.switchVideoDevice();
    }

    /**
     * 
     * <p>
     * 开启本地采集，并创建本地视频通道
     * </P>
     * 本方法可以让您开启摄像头采集视频
     * 
     * @param sVideoProfile
     *            视频分辨率及码率，详见 ESccVideoFrameSize。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int startVideo(int sVideoProfile) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.startVideo(sVideoProfile);
    }

    /**
     * 
     * <p>
     * 关闭本地视频采集，并停止发布本地流。
     * <p>
     *
     *
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int stopVideo() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.stopVideo();
    }

    /**
     * 
     * <p>
     * 开启本地视频预览。
     * </p>
     * 本方法可以让您开启摄像头采集视频，并在本地视频预览视图中显示采集到的视频画面。
     * 
     * @param sVideoProfile
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int startPreview(int sVideoProfile) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.startPreview(sVideoProfile);
    }

    /**
     * 
     * <p>
     * 关闭本地视频预览，并停止采集。
     * </p>
     * 
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int stopPreview() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.stopPreview();
    }

    /**
     * 
     * <p>
     * 设置本地视频预览视图。
     * </p>
     * SDK会在指定的视图中显示摄像头的视频画面
     * 
     * @param view
     *            视图句柄。
     * @param sShowMode
     *            显示模式。
     * @return
     *         - 0：调用成功。
     *         - 600：该视图已添加。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int addOrUpdatePreviewCanvas(ViewGroup view, int sShowMode) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        int result;
        VideoCanvas newCanvas = null;
        VideoCanvas oldCanvas = null;
        // find exist canvas
        for (VideoCanvas canvas : mCanvasPreviewList) {
            // Containers are matched by reference. A container already registered is not updated:
            // 600 is returned and sShowMode is ignored.
            if (canvas.container == view) {
                oldCanvas = canvas;
                break;
            }
        }
        if (null == oldCanvas) {
            newCanvas = new VideoCanvas(this);
            // The renderer uses the Application context stored by create and is initialised on the
            // shared EGL context with no event listener.
            newCanvas.renderer = new SurfaceViewRenderer(mContext);
            newCanvas.container = view;
            newCanvas.renderer.init(mRootEglBase.getEglBaseContext(), null);
            // Media-overlay Z order places the preview surface above other SurfaceViews in the
            // window, such as remote video.
            newCanvas.renderer.setZOrderMediaOverlay(true);
            newCanvas.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            // The canvas is listed and attached before the bridge call. On failure it is unlisted,
            // detached and released.
            newCanvas.renderHandle = mSccEngineBridge.createRender(newCanvas.renderer);
            mCanvasPreviewList.add(newCanvas);
            // -1, -1 are MATCH_PARENT for width and height, so the renderer fills the container.
            view.addView(newCanvas.renderer, -1, -1);
            // A new preview picks up the current mirror setting; setOption updates previews that
            // already exist.
            newCanvas.renderer.setMirror(mbLocalVideoPreviewMirror);
            result = mSccEngineBridge.addOrUpdatePreviewCanvas(
                    newCanvas.renderHandle, sShowMode, "");
            if (0 != result) {
                // A zero handle from createRender is not passed to destroyRender, and the native
                // error code is what the caller gets back.
                if (0 != newCanvas.renderHandle) {
                    mSccEngineBridge.destroyRender(newCanvas.renderHandle);
                    newCanvas.renderHandle = 0;
                }
                mCanvasPreviewList.remove(newCanvas);
                view.removeView(newCanvas.renderer);
                newCanvas.renderer.release();
            } else {
                result = 0;
            }
        } else {
            result = 600;
        }
        return result;
    }

    /**
     * 
     * <p>
     * 移除本地视频预览。
     * </p>
     * 本方法可以让您将本地视频预览视图从视频流中移除并释放相关资源。
     * 
     * @param container
     *            视图控件。
     * @return
     *         - 0：调用成功。
     *         - 500：未找到该视图。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int removePreviewCanvas(ViewGroup container) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // 500 stays the result when no canvas matches, and also when the matching canvas already
        // has a zero handle.
        int result = 500;
        for (VideoCanvas canvas : mCanvasPreviewList) {
            if (canvas.container == container) {
                // The engine-wide preview is stopped for any matching container, even if other
                // preview canvases remain.
                stopPreview();
                if (canvas.renderer != null) {
                    container.removeView(canvas.renderer);
                }
                // With a zero handle the renderer is neither released nor removed natively, but
                // the canvas still leaves the list.
                if (0 != canvas.renderHandle) {
                    canvas.renderer.release();
                    result = mSccEngineBridge.removePreviewCanvas(canvas.renderHandle);
                    mSccEngineBridge.destroyRender(canvas.renderHandle);
                    canvas.renderHandle = 0;
                }
                // Removing inside the for-each works only because the loop breaks straight after;
                // another iteration would throw ConcurrentModificationException.
                mCanvasPreviewList.remove(canvas);
                break;
            }
        }
        return result;
    }

    /**
     * 
     * <p>
     * 订阅远方用户视频流。
     * </p>
     * 
     * @param sUid
     *            远方用户Uid ID。
     * @param eStreamType
     *            流类型
     * @param sStreamId
     *            远方用户流ID。
     * @return
     *         - 0：调用成功。 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int subscribeVideo(int sUid, int eStreamType, String sStreamId) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.subscribeVideo(sUid, eStreamType, sStreamId);
    }

    /**
     * 
     * <p>
     * 取消订阅远方用户视频。
     * </p>
     * 本方法可以让您取消已经订阅的远方视频流。
     * 
     * @param sUid
     *            远方用户 Uid ID。
     * @param sStreamId
     *            远方用户流ID。
     * @return - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int unsubscribeVideo(int sUid, String sStreamId) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.unsubscribeVideo(sUid, sStreamId);
    }

    /**
     * 
     * <p>
     * 设置远方视频流视图。
     * <p>
     * SDK会在指定的视图中显示远方用户视频画面
     * 
     * @param container
     *            视图控件。
     * @param sUid
     *            远方用户 Uid ID。
     * @param showMode
     *            显示模式。
     * @param streamId
     *            远端用户流ID。
     * @return
     *         - 0：调用成功。
     *         - 600：该视图已添加。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int addOrUpdateVideoCanvas(ViewGroup container, int sUid, int showMode,
            String streamId) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        int result;
        VideoCanvas newCanvas = null;
        VideoCanvas oldCanvas = null;
        // find exist canvas
        for (VideoCanvas canvas : mCanvasList) {
            // Same lookup as the preview path: one canvas per container, matched by reference,
            // otherwise 600 and nothing changes.
            if (canvas.container == container) {
                oldCanvas = canvas;
                break;
            }
        }
        if (null == oldCanvas) {
            newCanvas = new VideoCanvas(this);
            // uid and streamId are stored so removeVideoCanvas can stop or unsubscribe the right
            // stream.
            newCanvas.uid = sUid;
            newCanvas.streamId = streamId;
            newCanvas.renderer = new SurfaceViewRenderer(mContext);
            newCanvas.container = container;
            newCanvas.renderer.init(mRootEglBase.getEglBaseContext(), null);
            newCanvas.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            // Unlike preview renderers, these get no media-overlay Z order, so a preview surface
            // is drawn above them.
            newCanvas.renderHandle = mSccEngineBridge.createRender(newCanvas.renderer);
            mCanvasList.add(newCanvas);
            container.addView(newCanvas.renderer, -1, -1);
            // Only the user's own camera canvas is mirrored. Before a join mSelfUid is 0, so a
            // canvas added for uid 0 is treated as the user's own.
            if (mSelfUid == sUid) {
                newCanvas.renderer.setMirror(mbLocalVideoPreviewMirror);
            }
            result = mSccEngineBridge.addOrUpdateVideoCanvas(newCanvas.renderHandle, sUid,
                    showMode, "", streamId);
            // Same rollback as the preview path: the handle is destroyed if non-zero, the canvas
            // is unlisted, the view detached, the renderer released, and the native code returned.
            if (0 != result) {
                if (0 != newCanvas.renderHandle) {
                    mSccEngineBridge.destroyRender(newCanvas.renderHandle);
                    newCanvas.renderHandle = 0;
                }
                mCanvasList.remove(newCanvas);
                container.removeView(newCanvas.renderer);
                newCanvas.renderer.release();
            } else {
                result = 0;
            }
        } else {
            result = 600;
        }
        return result;
    }

    /**
     * 
     * <p>
     * 移除远端用户视频。
     * </p>
     * 本方法可以让您将远端用户视频视图从视频流中移除并释放相关资源。
     * 若该视图属于本人，会停止本地视频；否则取消订阅对应视频流。
     * 
     * @param container
     *            视图控件
     * @return
     *         - 0：调用成功。
     *         - 500：未找到该视图。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int removeVideoCanvas(ViewGroup container) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        int result = 500;
        for (VideoCanvas canvas : mCanvasList) {
            if (canvas.container == container) {
                // The user's own canvas stops local video publishing, while any other canvas
                // unsubscribes its stored stream. Results of these calls are ignored, and the
                // returned value comes from removeVideoCanvas.
                if (canvas.uid == mSelfUid) {
                    mSccEngineBridge.stopVideo();
                } else {
                    mSccEngineBridge.unsubscribeVideo(canvas.uid, canvas.streamId);
                }
                if (canvas.renderer != null) {
                    container.removeView(canvas.renderer);
                }
                // A zero handle leaves the result at 500, though the canvas is still dropped from
                // the list.
                if (0 != canvas.renderHandle) {
                    canvas.renderer.release();
                    result = mSccEngineBridge.removeVideoCanvas(canvas.renderHandle);
                    mSccEngineBridge.destroyRender(canvas.renderHandle);
                    canvas.renderHandle = 0;
                }
                // Removal during iteration is followed by break, as in removePreviewCanvas.
                mCanvasList.remove(canvas);
                break;
            }
        }
        return result;
    }

    /**
     * 
     * <p>
     * 设置扬声器状态。
     * 
     * @param enableSpeaker
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。错误码参见 ESccReturnValue。
     */
    public final int setLoudspeakerStatus(boolean enableSpeaker) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // Audio routing goes straight through AudioManager rather than the bridge, so the result
        // is always 0 once the engine is created.
        _setSpeakerPhoneOn(enableSpeaker);
        return 0;
    }

    /**
     * 
     * <p>
     * 获取扬声器状态。
     * </p>
     * 
     * @return true：扬声器开启。 false：扬声器未开启。
     */
    public final boolean loudspeakerStatus() {
        // Unguarded, but mAudioManager is set only by create and cleared by destroy, so a call
        // outside that window throws NullPointerException.
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * 
     * <p>
     * 开启本地音频采集，并开启发布本地流。
     * </P>
     * 
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int startAudio() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.startAudio();
    }

    /**
     * 
     * <p>
     * 关闭本地音频采集，并停止发布本地流。
     * <p>
     *
     *
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int stopAudio() {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.stopAudio();
    }

    /**
     * 
     * <p>
     * 订阅远方用户音频流。
     * </p>
     * 
     * @param sUid
     *            远方用户Uid ID
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int subscribeAudio(int sUid) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.subscribeAudio(sUid);
    }

    /**
     * 
     * <p>
     * 取消订阅远方用户音频。
     * <p>
     * 本方法可以让您取消已经订阅的远方用户音频流。
     * </p>
     * 
     * @param sUid
     *            远方用户音频 Uid ID。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。  错误码参见 ESccReturnValue。
     */
    public final int unsubscribeAudio(int sUid) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        return mSccEngineBridge.unsubscribeAudio(sUid);
    }

    /**
     *
     * <p>
     * 发送消息
     * </p>
     * @param uid
     * @param data
     * @param length
     * @return
     *          - 0：调用成功。
     *          - 其它：调用失败。
     */
    public final int sendMessage(int uid, byte[] data, int length) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // length is passed alongside the array as given; nothing here compares it with
        // data.length.
        return mSccEngineBridge.sendMessage(uid, data, length);
    }

    /**
     * 
     * <p>
     * 设置流的统计数据回调类实例，各种 kit 类的流的统计数据都使用这个类回调。
     * </p>
     * 
     * @param statsObserver
     *            上层应用继承自 ISccEngineMediaStatsObserver 的统计回调类实例。
     * @return
     *         - 0：调用成功。
     *         - 其它：调用失败。 错误码参见 ESccReturnValue。
     */
    public final int setStatsObserver(ISccEngineMediaStatsObserver statsObserver) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // Same scheme as setEngineHandler: null releases the wrapper, and a second non-null
        // observer is ignored while a wrapper exists.
        if (null == statsObserver) {
            if (mSccEngineMediaStatsObserverImlJNI != null) {
                ((SccEngineMediaStatsObserverJNImpl) mSccEngineMediaStatsObserverImlJNI)
                        .destroyRes();
            }
            mSccEngineMediaStatsObserverImlJNI = null;
        } else {
            if (null == mSccEngineMediaStatsObserverImlJNI) {
                mSccEngineMediaStatsObserverImlJNI = new SccEngineMediaStatsObserverJNImpl(
                        statsObserver);
            }
        }
        // Unlike setEngineHandler, this returns the bridge's own result.
        return mSccEngineBridge.setStatsObserver(mSccEngineMediaStatsObserverImlJNI);
    }

    /**
     * 
     * <p>
     * 为SccEngine引擎实例设置特定的参数。
     * </p>
     * 
     * @param eOpts
     *            选项参数。
     * @param v
     *            选项参数值。
     * @return
     *         - 0：调用成功。
     *         - 3：参数类型不符。
     *         - 5：不支持的选项。
     *         - 其它：调用失败。 错误码参见 ESccReturnValue。
     */
    public final int setOption(int eOpts, Object v) {
        MainThreadGuard.checkMainThread();
        if (!mbCreateEngine) {
            return 6;
        }
        // Each option accepts one boxed type. A wrong type returns 3 before the bridge is reached,
        // and unlisted options return 5.
        switch (eOpts) {
            // 字符串类型参数
            case SccEngineOptionType.kOptionServerURI:
            case SccEngineOptionType.kOptionLogServerURI:
            if (!(v instanceof String)) {
                return 3;
            }
                return mSccEngineBridge.setOption(eOpts, v);
            // 本地预览镜像
            case SccEngineOptionType.kOptionVideoPreviewMirror:
                if (!(v instanceof Integer)) {
                    return 3;
                }
                // Only 1 turns mirroring on, and any other integer turns it off; for example, 2
                // gives false. The cast cannot fail after the instanceof check.
                int mode = (Integer) v;
                boolean linLocalVideoPreviewMirror = false;
                if (1 == mode) {
                linLocalVideoPreviewMirror = true;
                }
                // An unchanged value returns 0 without touching any renderer.
                if (linLocalVideoPreviewMirror == mbLocalVideoPreviewMirror) {
                    return 0;
                }
                // Handled entirely in Java; this option never reaches the bridge.
                mbLocalVideoPreviewMirror = linLocalVideoPreviewMirror;
                // 本人预览流对象
                for (VideoCanvas canvas : mCanvasPreviewList) {
                    canvas.renderer.setMirror(mbLocalVideoPreviewMirror);
                }
                // 摄像头对象
                for (VideoCanvas canvas : mCanvasList) {
                    // Only the first canvas with the user's own uid is updated, because the break
                    // ends the search there.
                    if (mSelfUid == canvas.uid) {
                        canvas.renderer.setMirror(mbLocalVideoPreviewMirror);
                        break;
                    }
                }
                return 0;
            // 字节类型参数
            case SccEngineOptionType.kOptionServerTranscoding:
            case SccEngineOptionType.kOptionOnlyTwoParticipants:
            case SccEngineOptionType.kOptionEvaluateDevicePerformance:
            // A boxed Byte is required: Integer 1 returns 3, while (byte) 1 goes on to the bridge.
            if (!(v instanceof Byte)) {
                return 3;
            }
                return mSccEngineBridge.setOption(eOpts, v);
            default:
                return 5;
        }
    }

    /**
     * Deprecation warnings are suppressed for the AudioManager calls below.
     */
    @SuppressWarnings("deprecation")
    private void _setSpeakerPhoneOn(boolean on) {
        if (on) {
            // Speaker on: enables speakerphone if it is off, switches to MODE_NORMAL and writes
            // the music volume back at its current level with flags 0, so no volume UI appears.
            if (!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(true);
            }
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
        } else {
            // Speaker off: disables speakerphone, selects a call audio mode and raises the
            // voice-call volume to its maximum.
            if (mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(false);
            }
            // HONEYCOMB is API 11. From there on MODE_IN_COMMUNICATION is used, while older
            // releases use MODE_IN_CALL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
        }
    }

    /**
     * Package-private; called by leaveRoom and by DisconnectRoomListener. It releases camera and
     * screen-share canvases, leaves preview canvases alone, resets the audio mode and forgets the
     * user's own uid. mCanvasList must be non-null, which holds between create and destroy.
     */
    void _clearData() {
        for (VideoCanvas canvas : mCanvasList) {
            // Canvases whose handle is already 0 are dropped from the list without detaching their
            // view.
            if (0 != canvas.renderHandle) {
                canvas.container.removeView(canvas.renderer);
                canvas.renderer.release();
                mSccEngineBridge.destroyRender(canvas.renderHandle);
                canvas.renderHandle = 0;
            }
        }
        mCanvasList.clear();
        // 清理屏幕共享画布
        for (CanvasHolder canvas : mSccScreenShareImpl.mCanvasList) {
            // Entries without a render view are only dropped by the clear below; the others are
            // unsubscribed, stopped, removed natively and then detached.
            if (canvas.renderView != null) {
                mSccScreenShareImpl.bridge.unsubscribeScreenShare(canvas.uid);
                canvas.renderView.stopPlay();
                mSccScreenShareImpl.bridge.removeCanvas(canvas.renderView.getRender());
                canvas.container.removeView(canvas.renderView);
            }
        }
        mSccScreenShareImpl.mCanvasList.clear();
        // The mode returns to normal even if setLoudspeakerStatus(false) had selected a call mode.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        // Until the next successful join, a canvas for uid 0 counts as the user's own.
        mSelfUid = 0;
    }
}
