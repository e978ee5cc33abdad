/*
 * Gates a server-side recording control behind a created flag and the main thread. Start, pause,
 * resume, stop and layout calls are forwarded to a bridge, and its result code is returned. Before
 * the flag is set and after destroy, each of these calls and any handler change return 6 without
 * reaching the bridge. A handler passed in is wrapped in a JNI handler object before the bridge
 * receives it, and destroy releases that wrapper.
 */
package tb.sccengine.scc;

import tb.sccengine.scc.thread.MainThreadGuard;
import tb.sccengine.scc.bridge.SccSvrRecordBridge;
import tb.sccengine.scc.core.svrrecord.ISccSvrRecordEvHandlerJNI;
import tb.sccengine.scc.core.svrrecord.SccSvrRecordEvHandlerJNIImpl;

public final class SccSvrRecordKitImpl implements SccSvrRecordKit {
    private ISccSvrRecordEvHandlerJNI handlerJni;
    private SccSvrRecordBridge bridge = new SccSvrRecordBridge();
    boolean mbCreateEngine = false;

    public SccSvrRecordKitImpl() {
    }

    /**
     * Returns 8 if the engine is already created; otherwise it sets the flag and returns 0. Unlike
     * the screen-share kit, it takes no context.
     */
    private int createEngine() {
        if (this.mbCreateEngine) {
            return 8;
        }
        this.mbCreateEngine = true;
        return 0;
    }

    public final synchronized int destroy() {
        if (!this.mbCreateEngine) {
            return 6;
        }
        // Runs while the flag is still true, because setSccSvrRecordHandler returns 6 and releases
        // nothing once the flag is false. This call also requires the main thread.
        setSccSvrRecordHandler(null);
        this.mbCreateEngine = false;
        return 0;
    }

    @Override
    public final int setSccSvrRecordHandler(ISccSvrRecordEvHandler eventHandler) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        // Null destroys the JNI wrapper and passes null to the bridge; a non-null handler is
        // wrapped anew, and any held wrapper is destroyed first.
        if (eventHandler == null) {
            ISccSvrRecordEvHandlerJNI iSccSvrRecordEvHandlerJNI = this.handlerJni;
            if (iSccSvrRecordEvHandlerJNI != null) {
                ((SccSvrRecordEvHandlerJNIImpl) iSccSvrRecordEvHandlerJNI).destroyRes();
            }
            this.handlerJni = null;
        } else {
            if (this.handlerJni != null) {
                ((SccSvrRecordEvHandlerJNIImpl) this.handlerJni).destroyRes();
            }
            this.handlerJni = new SccSvrRecordEvHandlerJNIImpl(eventHandler);
        }
        this.bridge.setSccSvrRecordHandler(this.handlerJni);
        return 0;
    }

    @Override
    public final int start(String server, int channel) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        // The server and channel are passed through unchecked, and the bridge's code is returned
        // as is.
        return this.bridge.start(server, channel);
    }

    @Override
    public final int pause() {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        return this.bridge.pause();
    }

    @Override
    public final int resume() {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        return this.bridge.resume();
    }

    @Override
    public final int stop() {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        return this.bridge.stop();
    }

    @Override
    public final int setLayout(String nMode) {
        MainThreadGuard.checkMainThread();
        if (!this.mbCreateEngine) {
            return 6;
        }
        return this.bridge.setLayout(nMode);
    }
}
