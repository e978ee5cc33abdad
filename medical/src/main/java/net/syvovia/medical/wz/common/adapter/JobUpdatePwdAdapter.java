/*
 * Supplies the three password fields of the user password-change screen: old, new, and new again,
 * with hints set by position. When category is 0, every text change goes to
 * UserRevisePasswordActivity.getUpdateDate with the row position and current text. That makes the
 * activity the holder of the entered values, so in that case the context must be that activity.
 * Any other category leaves edits unreported.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.user.UserRevisePasswordActivity;

public class JobUpdatePwdAdapter extends RecyclerView.Adapter<JobUpdatePwdAdapter.MyHolderView> {
    private Context context;
    private int resourceId;
    /**
     * Only 0 turns on forwarding of edits to the activity.
     */
    private int category;

    public JobUpdatePwdAdapter(Context context, int resourceId, int category) {
        this.context = context;
        this.resourceId = resourceId;
        this.category = category;
    }

    @NonNull
    @Override
    public MyHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);

        return new MyHolderView(view);
    }

    /**
     * Hides the side icon, sets the hint for rows 0–2, and attaches a watcher that captures the
     * position bound here.
     */
    @Override
    public void onBindViewHolder(@NonNull final MyHolderView holder, @SuppressLint("RecyclerView") final int position) {
        holder.tvInformationName.setVisibility(View.GONE);


        switch (position) {
            case 0:
                holder.tvInformation.setHint("请输入旧密码");
                break;
            case 1:
                holder.tvInformation.setHint("请输入新密码");
                break;
            case 2:
                holder.tvInformation.setHint("请再次输入新密码");
                break;
        }

        if (holder.tvInformation.getEditText() != null) {
            holder.tvInformation.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // The cast throws ClassCastException if category is 0 and context is not
                    // UserRevisePasswordActivity.
                    if (category == 0) {
                        ((UserRevisePasswordActivity) context).getUpdateDate(position, s.toString());
                    }
                }
            });
        }

    }

    /**
     * Fixed at three, matching the switch cases 0–2.
     */
    @Override
    public int getItemCount() {
        return 3;
    }


    class MyHolderView extends RecyclerView.ViewHolder {
        TextInputLayout tvInformation;
        ImageView tvInformationName;

        private MyHolderView(@NonNull View itemView) {
            super(itemView);
            tvInformation = (TextInputLayout) itemView.findViewById(R.id.adtvInformation);
            tvInformationName = (ImageView) itemView.findViewById(R.id.adtvInformationName);


        }
    }

}
