/*
 * Forwards the native disconnect event to the engine. Its _clearData then releases the camera and
 * screen-share canvases and resets the user's own uid.
 */
package tb.sccengine.scc;

import tb.sccengine.scc.core.SccEngineEvHandlerJNIImpl.IDisconnectRoomListener;

/**
 * 
 * <p>
 * 会话（房间）断开回调，断开时清理引擎中的画布数据。
 * </p>
 * 
 *
 */
final class DisconnectRoomListener implements IDisconnectRoomListener
{
	//sccEngine对象
	final SccEngine engine;
	
	/**
	 * 
	 * @param tbsccEngine tbsccEngine对象
	 */
    DisconnectRoomListener(SccEngine tbsccEngine) {
        engine = tbsccEngine;
    }
    
    /**
     * 断开会议回调，清理引擎数据
     */
	@Override
	public final void onDisconnect(int reason) {
		engine._clearData();
	}
    
}
