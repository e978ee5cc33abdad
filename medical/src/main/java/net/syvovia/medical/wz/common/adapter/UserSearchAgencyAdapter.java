/*
 * Binds a list of Agency records to RecyclerView rows showing name, phone and address, plus a
 * round placeholder icon chosen from the row position. The icon is looked up by name among the
 * app's mipmap resources and handed to the view as an android.resource Uri. A click listener set
 * through setMonItemClickListener is attached during binding and reports the row's current
 * position.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.thinkcool.circletextimageview.CircleTextImageView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.Agency;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;

public class UserSearchAgencyAdapter extends RecyclerView.Adapter<UserSearchAgencyAdapter.MyViewHolder>{
    private int resourceId;
    private List<Agency> agencies;
    private Context context;
    private Job job;
    private OnItemClickListener mOnItemClickListener;

    public UserSearchAgencyAdapter(Context context, int resourceId, List<Agency> agencies, Job job) {
        this.context = context;
        this.resourceId = resourceId;
        this.agencies = agencies;
        this.job = job;
    }

    public void setMonItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    //创建并返回ViewHolder
    @NonNull
    @Override
    public UserSearchAgencyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId,parent,false);
        return new UserSearchAgencyAdapter.MyViewHolder(view);
    }


    //绑定RecyclerView内的Item的视图
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull UserSearchAgencyAdapter.MyViewHolder holder, int position) {
        Agency agency = agencies.get(position);
        // A null entry leaves the row exactly as its previous binding left it, listener included.
        if (agency!=null){
            if (mOnItemClickListener !=null){
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read when the click happens, so it stays correct after items
                        // move.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView,pos);
                    }
                });
            }
            holder.tvAddress.setText(agency.getAddress());
            holder.tvPhone.setText(agency.getPhone());
            holder.tvName.setText(agency.getName());

            Resources r = context.getResources();

            // Picks N for icon_h_N from the 1-based position, wrapping every 5: position 3 gives
            // 4, and position 6 gives 7-5=2.
            int icon = position % 5 + 1;
            // Values 2 and 5 are folded down, so only icon_h_1, icon_h_3 and icon_h_4 are used:
            // positions 0 to 4 give 1, 1, 3, 4, 4 and the pattern repeats every five rows.
            if (icon==2||icon==5) {
                icon = icon - 1;
            }
            // getIdentifier returns 0 when no mipmap of that name exists, and the resource-name
            // lookups below then throw Resources.NotFoundException, so those icons must be
            // present.
            int id = context.getResources().getIdentifier("icon_h_" + icon, "mipmap", context.getPackageName());
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + r.getResourcePackageName(id)
                    + "/" + r.getResourceTypeName(id) + "/" + r.getResourceEntryName(id));
            holder.ciDefaultIcon.setImageURI(uri);
        }
    }

    @Override
    public int getItemCount() {
        // Counts null entries too; they occupy a row that binding skips.
        return this.agencies.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        private TextView tvName,tvPhone,tvAddress;
        private CircleTextImageView ciDefaultIcon;
        MyViewHolder(View view){
            super(view);
            ciDefaultIcon = view.findViewById(R.id.ciDefaultIcon);
            tvName = view.findViewById(R.id.tv_name);
            tvPhone = view.findViewById(R.id.tv_phone);
            tvAddress = view.findViewById(R.id.tv_address);
        }
    }
}
