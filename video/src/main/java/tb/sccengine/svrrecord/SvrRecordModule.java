/*
 * Tracks which uids are in the room and the smallest of them, so the local client can tell whether
 * it holds the lowest uid. A successful join adds the local uid and onUserJoin adds others. The
 * minimum is first computed in onRoomReady and then kept up to date on joins and leaves. Leaving
 * or disconnecting resets all state, and uid 0 stands for none.
 */
package tb.sccengine.svrrecord;

import java.util.ArrayList;
import java.util.List;

public class SvrRecordModule
{
    private int        mlocalUid   = 0;
    private List<Integer> mlistUerInfo= new ArrayList<>(1);
    /**
     * 0 means no minimum is known yet.
     */
    private int        mMinUid     = 0;
    private boolean    mbRoomReady = false;

    public void onJoinRoom(int uid,int errCode)
    {
        //加入成功
        if(errCode == 0)
        {
            mlocalUid = uid;
            mlistUerInfo.add(mlocalUid);
        }
    }

    //房间就绪
    public void onRoomReady()
    {
        mbRoomReady = true;

        // Joins before readiness are only collected; the minimum is computed here. Example: list
        // [7, 3, 9] gives 3.
        for (int user:mlistUerInfo)
        {
            if(mMinUid == 0 || user < mMinUid)
            {
                mMinUid = user;
            }
        }
    }


    public void onLeaveRoom()
    {
        _clearData();
    }

    public void onDisconnect()
    {
        _clearData();
    }


    //另一个 user加入
    public void onUserJoin(int uid)
    {
        mlistUerInfo.add(uid);

        if(mbRoomReady)
        {
            if(mMinUid == 0)
            {
                mMinUid = uid;
            }
            else if(uid < mMinUid)
            {
                mMinUid = uid;
            }
        }
    }

    public void onUserLeave(int uid)
    {
        for (int user:mlistUerInfo)
        {
            if(user == uid)
            {
                // The Integer cast removes by value, not index. The break stops iteration right
                // after the list changes.
                mlistUerInfo.remove((Integer) user);
                break;
            }
        }

        // Example: users [3, 7, 9] with minimum 3; 3 leaves and the rescan gives 7.
        if(uid == mMinUid)
        {
            //重新寻找最小的uid
            mMinUid = 0;
            for (int user:mlistUerInfo)
            {
                if(mMinUid == 0 || user < mMinUid)
                {
                    mMinUid = user;
                }
            }
        }
    }

    //uid最小的人是自己
    public boolean  uidMinimumIsMe()
    {
        // False while no minimum is known, such as before onRoomReady.
        return mMinUid != 0 && mMinUid == mlocalUid;
    }

    private void _clearData()
    {
        mbRoomReady = false;
        mlistUerInfo.clear();
        mMinUid = 0;
        mlocalUid = 0;
    }

}
