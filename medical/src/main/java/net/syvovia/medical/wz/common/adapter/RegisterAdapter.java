/*
 * Inflates one row layout for each of nine positions and fills in its hint and icon by position.
 * Each bind clears the row's text and attaches a fresh TextWatcher, which reports every edit to
 * the hosting activity as a (position, text) pair. The holder keeps the watcher it was given so
 * that the next bind can detach it first; otherwise one recycled row would report under several
 * positions.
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
import net.syvovia.medical.wz.activity.RegisterUserActivity;

/**
 * A fixed nine-row registration form where the position alone decides which field a row is. Rows
 * 3, 4, 7 and 8 are hidden.
 */
public class RegisterAdapter extends RecyclerView.Adapter<RegisterAdapter.MyHolderView> {

    private int resourceId;
    /**
     * Must be a RegisterUserActivity, because the watcher casts it on the first edit and any other
     * context throws ClassCastException.
     */
    private Context context;

    public RegisterAdapter(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }

    @NonNull
    @Override
    public MyHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(resourceId, parent, false);
        return new MyHolderView(view);
    }

    /**
     * The bind-time position is deliberately used inside the text watcher, and lint's warning
     * about that is suppressed.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull final MyHolderView holder, int position) {

        // The position-to-field mapping must match the indexes
        // RegisterUserActivity.getRegisterDate expects.
        holder.tvInformation.setVisibility(View.VISIBLE);
        // Visibility is reset before the switch because a holder recycled from a hidden row would
        // otherwise stay GONE at a visible position.
        holder.tvInformationName.setVisibility(View.VISIBLE);
        switch (position) {
            case 0:
                holder.tvInformation.setHint("请输入用户名");
                holder.tvInformationName.setImageResource(R.drawable.ic_person_update);
                break;

            case 1:
                holder.tvInformation.setHint("请输入密码");
                holder.tvInformationName.setImageResource(R.drawable.ic_password_update);
                break;
            case 2:
                holder.tvInformation.setHint("请再次输入密码");
                holder.tvInformationName.setImageResource(R.drawable.ic_password_update);
                break;
            // Hidden rows still get a hint and icon, so making a row visible again only needs the
            // visibility lines removed.
            case 3:
                holder.tvInformation.setVisibility(View.GONE);
                holder.tvInformationName.setVisibility(View.GONE);
                holder.tvInformation.setHint("请输入昵称");
                holder.tvInformationName.setImageResource(R.drawable.ic_nickname_update);
                break;
            case 4:
                holder.tvInformation.setVisibility(View.GONE);
                holder.tvInformationName.setVisibility(View.GONE);
                holder.tvInformation.setHint("请输入邮箱");
                holder.tvInformationName.setImageResource(R.drawable.ic_mail_update);
                break;
            case 5:
                holder.tvInformation.setHint("请输入手机号");
                holder.tvInformationName.setImageResource(R.drawable.ic_phone_update);
                break;
            case 6:
                holder.tvInformation.setHint("请输入身份证号码");
                holder.tvInformationName.setImageResource(R.drawable.ic_idcard_update);
                break;
            case 7:
                holder.tvInformation.setVisibility(View.GONE);
                holder.tvInformationName.setVisibility(View.GONE);
                holder.tvInformation.setHint("请输入家庭住址");
                holder.tvInformationName.setImageResource(R.drawable.ic_address_update);
                break;
            case 8:
                holder.tvInformation.setVisibility(View.GONE);
                holder.tvInformationName.setVisibility(View.GONE);
                holder.tvInformation.setHint("请输入个人简介");
                holder.tvInformationName.setImageResource(R.drawable.ic_profile_update);
                break;
        }
        // A layout whose TextInputLayout holds no EditText gets no watcher, so its value is never
        // reported.
        if (holder.tvInformation.getEditText() == null) return;
        // The old watcher is removed before setText("") runs. Otherwise the clear would fire it
        // and report an empty string under the position this holder was last bound to.
        if (holder.watcher != null) {
            holder.tvInformation.getEditText().removeTextChangedListener(holder.watcher);
        }
        // Clearing runs before the new watcher is attached, so it is never reported. A row
        // scrolled away and back shows an empty field, while the activity keeps the last value it
        // was sent.
        holder.tvInformation.getEditText().setText("");
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 把值传递出去
                RegisterUserActivity registerUserActivity = (RegisterUserActivity) context;
                // Sends the field's full current text with its row position after every change.
                registerUserActivity.getRegisterDate(position, s.toString());
            }
        };
        holder.tvInformation.getEditText().addTextChangedListener(holder.watcher);
    }

    @Override
    public int getItemCount() {
        // Must stay equal to the number of cases handled above, 0 to 8.
        return 9;
    }

    /**
     * The watcher field is set only in onBindViewHolder and read on the next bind of the same
     * holder; it is null until the first bind.
     */
    class MyHolderView extends RecyclerView.ViewHolder {
        TextInputLayout tvInformation;
        ImageView tvInformationName;
        TextWatcher watcher;

        private MyHolderView(View view) {
            super(view);
            // adtvInformation must be a TextInputLayout in the inflated layout, or the assignment
            // throws ClassCastException.
            tvInformation = view.findViewById(R.id.adtvInformation);
            tvInformationName = view.findViewById(R.id.adtvInformationName);
        }
    }
}
