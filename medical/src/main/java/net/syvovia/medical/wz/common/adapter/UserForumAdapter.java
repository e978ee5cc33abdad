/*
 * Turns a list of forum notes into RecyclerView cards: onCreateViewHolder inflates the caller's
 * layout, MyViewHolder looks up its child views once, and onBindViewHolder fills the text and
 * picks an image layout from how many image paths the note has. Images are fetched with Glide from
 * a download endpoint under HttpUtil.BASE_URL. An optional OnItemClickListener receives the
 * clicked card and its current position.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.thinkcool.circletextimageview.CircleTextImageView;

import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.bbs.Note;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.http.HttpUtil;

public class UserForumAdapter extends RecyclerView.Adapter<UserForumAdapter.MyViewHolder> {

    /**
     * Layout inflated for every card; it must contain each view id MyViewHolder looks up, since
     * onBindViewHolder writes to the text and image views without null checks.
     */
    private int resourceId;
    /**
     * Held by reference, so rows follow later edits to the caller's list once the RecyclerView is
     * notified; getItemCount reads its size directly.
     */
    private List<Note> notes;
    private Context context;
    //定义点击事件
    private OnItemClickListener onItemClickListener;

    /**
     * Only takes effect for cards bound after the call, because onBindViewHolder attaches the
     * click handler while binding.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public UserForumAdapter(int resourceId, Context context, List<Note> noteList) {
        this.context = context;
        this.resourceId = resourceId;
        this.notes = noteList;
    }

    //创建并返回ViewHolder
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false keeps the root's layout params while leaving the
        // attach step to RecyclerView.
        View view = LayoutInflater.from(context).inflate(resourceId,parent,false);
        return new MyViewHolder(view);
    }



    //绑定RecyclerView内的Item的视图
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        if (onItemClickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than capturing position, so a card
                    // moved since binding still reports where it now sits.
                    int pos = holder.getLayoutPosition();
                    onItemClickListener.onItemClick(holder.itemView,pos);
                }
            });
        }
        // Shows the title when CommonUtil.empty reports it as non-empty, otherwise the content. One of the
        // two branches always sets the text, so a recycled card never keeps the previous note's
        // text.
        Note note = notes.get(position);
        if (CommonUtil.empty(note.getTitle())){
            holder.content.setText(note.getContent());
        }
        if (!CommonUtil.empty(note.getTitle())){
            holder.content.setText(note.getTitle());
        }

        //卡片都有的 显不显要看image
        List<String> images = note.getUrlOfImage();
        // A null list and an empty one are handled alike: both image areas are hidden.
        if (images ==null){
            holder.moreOne.setVisibility(View.GONE);
            holder.onlyOne.setVisibility(View.GONE);
        }else {
            // Each case sets the visibility of every image view it uses, so a recycled card does
            // not keep the previous note's image layout.
            switch (images.size()){
                case 0:
                    holder.moreOne.setVisibility(View.GONE);
                    holder.onlyOne.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.moreOne.setVisibility(View.GONE);
                    holder.onlyOne.setVisibility(View.VISIBLE);
                    // Keeps the second '/'-separated piece of the stored path, e.g. "dir/a.png"
                    // gives "a.png"; a path without '/' throws ArrayIndexOutOfBoundsException
                    // here.
                    String onlyOneUrl = images.get(0).split("/")[1];
                    // The same file name goes into both the imageUrl and filename query
                    // parameters; fitCenter scales the picture to fit the view.
                    Glide.with(context).load(HttpUtil.BASE_URL+"NoteDownloadImageJson?imageUrl="+onlyOneUrl+"&filename="+onlyOneUrl).fitCenter().into(holder.onlyOne);
                    break;
                // Two images use the multi-image row with the third slot hidden.
                case 2:
                    holder.moreOne.setVisibility(View.VISIBLE);
                    holder.onlyOne.setVisibility(View.GONE);
                    holder.one.setVisibility(View.VISIBLE);
                    holder.two.setVisibility(View.VISIBLE);
                    holder.three.setVisibility(View.GONE);
                    String oneUrl = images.get(0).split("/")[1];
                    Glide.with(context).load(HttpUtil.BASE_URL+"NoteDownloadImageJson?imageUrl="+oneUrl+"&filename="+oneUrl).fitCenter().into(holder.one);
                    String twoUrl = images.get(1).split("/")[1];
                    Glide.with(context).load(HttpUtil.BASE_URL+"NoteDownloadImageJson?imageUrl="+twoUrl+"&filename="+twoUrl).fitCenter().into(holder.two);
                    break;
                // Three or more images fill all three slots from the first three paths; any
                // further paths are not shown.
                default:
                    holder.moreOne.setVisibility(View.VISIBLE);
                    holder.onlyOne.setVisibility(View.GONE);
                    holder.one.setVisibility(View.VISIBLE);
                    holder.two.setVisibility(View.VISIBLE);
                    holder.three.setVisibility(View.VISIBLE);
                    String threeOneUrl = images.get(0).split("/")[1];
                    Glide.with(context).load(HttpUtil.BASE_URL+"NoteDownloadImageJson?imageUrl="+threeOneUrl+"&filename="+threeOneUrl).fitCenter().into(holder.one);
                    String threeTwoUrl = images.get(1).split("/")[1];
                    Glide.with(context).load(HttpUtil.BASE_URL+"NoteDownloadImageJson?imageUrl="+threeTwoUrl+"&filename="+threeTwoUrl).fitCenter().into(holder.two);
                    String threeThreeUrl = images.get(2).split("/")[1];
                    Glide.with(context).load(HttpUtil.BASE_URL+"NoteDownloadImageJson?imageUrl="+threeThreeUrl+"&filename="+threeThreeUrl).fitCenter().into(holder.three);
            }
        }
    }



    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Finds each child view once per inflated card so binding does not repeat findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        CircleTextImageView headImage;
        TextView name;
        TextView date;
        TextView content;
        TextView share;
        TextView talk;
        TextView good;
        LinearLayout moreOne;
        /**
         * Used alone for a single image, while one, two and three are shown together with moreOne
         * for two or more images.
         */
        ImageView onlyOne;
        ImageView one;
        ImageView two;
        ImageView three;

        MyViewHolder(View view){
            super(view);
            headImage = view.findViewById(R.id.tl_head_image);
            name = view.findViewById(R.id.tv_name);
            date = view.findViewById(R.id.tl_date);
            content = view.findViewById(R.id.tv_content);
            share = view.findViewById(R.id.tv_share);
            talk = view.findViewById(R.id.tv_talk);
            good = view.findViewById(R.id.tv_good);
            moreOne = view.findViewById(R.id.ll_more_one);
            onlyOne = view.findViewById(R.id.iv_only_one);
            one = view.findViewById(R.id.iv_one);
            two = view.findViewById(R.id.iv_two);
            three = view.findViewById(R.id.iv_three);

        }
    }
}
