/*
 * When a join succeeds (result 0), stores the uid the server gave this user in the engine, where
 * it decides mirroring and what removing a canvas stops.
 */
package tb.sccengine.scc;

import tb.sccengine.scc.core.SccEngineEvHandlerJNIImpl.IJoinRoomListener;

final class JoinRoomListener implements IJoinRoomListener
{
	//sccEngine对象
	final SccEngine engine;
	
	/**
	 * 
	 * @param tbsccEngine tbsccEngine对象
	 */
    JoinRoomListener(SccEngine tbsccEngine) {
        engine = tbsccEngine;
    }
    
    /**
     * Join room 回调，成功时记录自己的uid
     */
	@Override
	public final void onJoinRoom(int uid, int iRet) {
		if (iRet == 0) {
			engine.mSelfUid = uid;
		}
	}
    
}
