/*
 * Shows a live list of statistics in a RecyclerView, one row per key. The constructor sets up an
 * empty list, a linear layout manager and the adapter, so the update methods can be called right
 * after construction. updateData overwrites the value of an existing key or appends a new row, and
 * notifies the adapter about that one position. removeData deletes the first row with a key and
 * refreshes the whole list. Rows show only the value; the key serves only to find the row.
 */
package tb.sccengine;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class StatsModule {
    private Context mContext;
    private RecyclerView mRVStats;
    private ArrayList<StatsData> mListStats;
    private StatsAdapter madapter;


    public StatsModule(Context context, RecyclerView rvStats) {
        mContext = context;
        mRVStats = rvStats;
        _createStats();
    }

    /**
     * The loop leaves nIndex at the matching row or, if there is none, at the list size, so new
     * keys always go to the end. With rows [RoomID, Uid], updating "Uid" changes row 1, and a new
     * key "SystemCpu" is inserted at 2.
     */
    public void updateData(String key, String value) {
        boolean isUpdated = false;
        int nIndex = 0;
        for (StatsData statsData : mListStats) {
            if (statsData.key.equals(key)) {
                statsData.value = value;
                isUpdated = true;
                break;
            }
            nIndex ++;
        }

        if (!isUpdated) {
            mListStats.add(nIndex, new StatsData(key, value));
            madapter.notifyItemInserted(nIndex);
        } else {
            madapter.notifyItemChanged(nIndex);
        }
    }


    /**
     * Stops after the first match so the list is not changed further while it is being looped
     * over; an unknown key does nothing.
     */
    public void removeData(String key) {
        for (StatsData statsData : mListStats) {
            if (statsData.key.equals(key)) {
                mListStats.remove(statsData);
                madapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void _createStats() {
        mListStats = new ArrayList<>();
        mRVStats.setLayoutManager(new LinearLayoutManager(mContext));
        madapter = new StatsAdapter();
        mRVStats.setAdapter(madapter);
    }

    public class StatsData {
        /**
         * Shared key names for callers of updateData and removeData; the last four are Chinese
         * labels for audio and video receive and send.
         */
        public final static String KeyRoomID = "RoomID";
        public final static String KeyUid = "Uid";
        public final static String KeySystemCpu = "SystemCpu";
        public final static String KeyReceiveAudio =  "语音接收";
        public final static String KeySentAudio =    "语音发送";
        public final static String KeyReceiveVideo = "视频接收";
        public final static String KeySentVideo =    "视频发送";
        String key;
        String value;
        public StatsData(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.reycleitem_stats, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Only the value is bound; any label has to be part of the value string.
            holder.tvStatusValue.setText(mListStats.get(position).value);
        }

        @Override
        public int getItemCount() {
            return mListStats.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvStatusValue;

            public MyViewHolder(View itemView) {
                super(itemView);
                tvStatusValue = (TextView) itemView.findViewById(R.id.tv_status_value);
            }
        }
    }
}
