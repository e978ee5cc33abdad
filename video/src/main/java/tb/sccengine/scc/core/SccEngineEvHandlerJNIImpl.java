/*
 * Relays native engine events to the app's ISccEngineEvHandler on the Android main thread. Each
 * callback returns at once when no app handler was given. On the main looper it calls straight
 * through; otherwise it wraps the call in a Runnable posted through mMainHandler. Join and
 * disconnect events pass through _onJoinRoom and _onDisconnectRoom, which notify an optional
 * internal listener before the app handler. After destroyRes, events arriving off the main thread
 * are dropped, while events arriving on the main thread still reach the handler.
 */
package tb.sccengine.scc.core;

import android.os.Handler;
import android.os.Looper;

import tb.sccengine.scc.ISccEngineEvHandler;

public class SccEngineEvHandlerJNIImpl implements ISccEngineEvHandlerJNI {

	/**
	 * Target of every callback; when it is null each callback, including onMessage, returns
	 * without doing anything.
	 */
	ISccEngineEvHandler                             mSccEngineEvHandler = null;
	IDisconnectRoomListener mDisconnectRoomListener = null;
	IJoinRoomListener       mJoinRoomListener = null;
	/**
	 * Bound to the main looper so posted Runnables run on the UI thread; destroyRes sets it to
	 * null, after which _post does nothing.
	 */
	Handler                                         mMainHandler = new Handler(Looper.getMainLooper());
	
	public SccEngineEvHandlerJNIImpl(ISccEngineEvHandler scc_engine_ev_handler) 
	{
		this.mSccEngineEvHandler = scc_engine_ev_handler;
	}
	
	/**
	 * Clears both listeners, then removeCallbacksAndMessages(null) discards every Runnable still
	 * queued so no pending event reaches a handler after teardown; mMainHandler must be non-null
	 * on entry.
	 */
	public void destroyRes()
	{
		this.mDisconnectRoomListener = null;
		this.mJoinRoomListener       = null;
	
		mMainHandler.removeCallbacksAndMessages(null);
		mMainHandler = null;
	}
	
	public void setOnDisconnectRoomListener(IDisconnectRoomListener disconnect_room_listener)
	{
		this.mDisconnectRoomListener = disconnect_room_listener;
	}
	
	public void setOnJoinRoomListener(IJoinRoomListener join_room_listener)
	{
		this.mJoinRoomListener = join_room_listener;
	}
	
	
	/**
	 * Both paths go through _onJoinRoom, so any join listener is notified before the app handler
	 * within the same main-thread turn.
	 */
	@Override
	public void onJoinRoom(long midList, int uid, int resault_code)
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}

		if (_isMainThread()) 
		{
			_onJoinRoom(midList, uid, resault_code);
			return;
		}
		
		 // The Runnable captures midList, uid and the result code and delivers them later; if
		 // destroyRes has already run, _post drops this event.
		 this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		    	 _onJoinRoom(midList, uid, resault_code);
		     } 
		    }); 
	}

	@Override
	public void onRoomReady() 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onRoomReady();
			return;
		}
		
		 this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onRoomReady();
		     } 
		    }); 
	}

	@Override
	public void onLeaveRoom(int resault_code) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onLeaveRoom(resault_code);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onLeaveRoom(resault_code);
		     } 
		    }); 
	}

	@Override
	public void onUserJoin(int uid, String display, String customName)
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserJoin(uid, display, customName);
			return;
		}
		 
		// Runnables posted to the main looper run in the order they were queued, so events posted
		// from one thread keep their order for the handler.
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserJoin(uid, display, customName);
		     } 
		    }); 
	}
	
	@Override
	public void onUserInfo(int uid, String display, String customName)
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserInfo(uid, display, customName);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserInfo(uid, display, customName);
		     } 
		    }); 
	}

	@Override
	public void onUserLeave(int uid, int error) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserLeave(uid, error);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserLeave(uid, error);
		     } 
		    });
		
	}

	@Override
	public void onUserAudioStart(int uid) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserAudioStart(uid);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserAudioStart(uid);
		     } 
		    });
		
	}

	@Override
	public void onUserAudioStop(int uid) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserAudioStop(uid);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserAudioStop(uid);
		     } 
		    });
		
	}

	@Override
	public void onUserVideoStart(int uid, String sub_pt) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserVideoStart(uid,sub_pt);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserVideoStart(uid,sub_pt);
		     } 
		    });
		
	}

	@Override
	public void onUserVideoStop(int uid, String sub_pt) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserVideoStop(uid,sub_pt);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserVideoStop(uid,sub_pt);
		     } 
		    });
		
	}

	@Override
	public void onRecordVolumeIndication(final int volume) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onRecordVolumeIndication(volume);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onRecordVolumeIndication(volume);
		     } 
		});
	}

	@Override
	public void onPlaybackVolumeIndication(final int volume) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onPlaybackVolumeIndication(volume);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onPlaybackVolumeIndication(volume);
		     } 
		});
		
	}

	@Override
	public void onUserAudioVolumeIndication(final int uid, final int volume) 
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		if (_isMainThread()) 
		{
			this.mSccEngineEvHandler.onUserAudioVolumeIndication(uid, volume);
			return;
		}
		 
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		         mSccEngineEvHandler.onUserAudioVolumeIndication(uid, volume);
		     } 
		});
	
	}

	/**
	 * Unlike the other callbacks there is no main-thread check or post here, so the handler
	 * receives the message on whatever thread the native side calls from.
	 */
	@Override
	public void onMessage(int srcUserId, byte[] message, int type) {
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		this.mSccEngineEvHandler.onMessage(srcUserId, message, type);
	}
	
	@Override
	public void onDisconnect(final int code)
	{
		if(mSccEngineEvHandler == null)
		{
			return;
		}
		
		// Both paths go through _onDisconnectRoom, so any disconnect listener runs before the app
		// handler.
		if (_isMainThread())
		{
			this._onDisconnectRoom(code);
			return;
		}
		
		this._post(new Runnable() { 
		     @Override 
		     public void run() { 
		    	 _onDisconnectRoom(code);
		     } 
		 });
	}
	
	/**
	 * The listener gets only uid and the result code; midList goes only to the app handler. When
	 * reached through onJoinRoom this runs on the main thread.
	 */
	final void _onJoinRoom(long midList, int uid, int resault_code)
	{
		if(this.mJoinRoomListener != null)
		{
			this.mJoinRoomListener.onJoinRoom(uid, resault_code);
		}
		
		this.mSccEngineEvHandler.onJoinRoom(midList, uid, resault_code);		
	}
	
	/**
	 * Same ordering as _onJoinRoom: the optional listener first, then the app handler, both with
	 * the same code.
	 */
	final void _onDisconnectRoom(int code)
	{
		if(this.mDisconnectRoomListener != null)
		{
			this.mDisconnectRoomListener.onDisconnect(code);
		}
		
		this.mSccEngineEvHandler.onDisconnect(code);
	}
	
	/**
	 * Looper.myLooper() returns null on a thread that never prepared a looper, so such threads
	 * compare unequal and take the post path.
	 */
	private boolean _isMainThread() 
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}

	/**
	 * Reads the field once so the null check and the post use the same reference; with a null
	 * handler the runnable is silently dropped.
	 */
	private void _post(Runnable runnable)
	{
		Handler handler = mMainHandler;
		if (handler != null)
		{
			handler.post(runnable);
		}
	}

	/**
	 * Told of each join result before the app handler.
	 */
	public interface IJoinRoomListener
	{
		/**
		 * When reached through onJoinRoom this is called on the main thread.
		 */
		void onJoinRoom(int uid, int iRet);
	}

	/**
	 * Told of each disconnect before the app handler.
	 */
	public interface IDisconnectRoomListener
	{
		/**
		 * When reached through onDisconnect this is called on the main thread, with the same code
		 * the app handler then receives.
		 */
		void onDisconnect(int reason);
	}
}
