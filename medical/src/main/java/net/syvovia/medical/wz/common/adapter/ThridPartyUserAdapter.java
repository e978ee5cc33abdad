/*
 * Binds a list of NCellInfo form rows into a RecyclerView, where every row inflates one layout
 * holding six sections and the cell's name picks the single section to show: a label pair, a text
 * field, a single pick dialog, two linked spinners, two linked pick dialogs, or a centered submit
 * button. Each value the user types or picks, and the first option of each pick list at bind time,
 * is pushed to the hosting UserSignActivity through its update methods together with the row
 * position. The button hands a url and a json string to that activity's submit. The context passed
 * in must therefore be a UserSignActivity. Holders are recycled, so each bind first hides every
 * section and replaces the per-row state the holder keeps.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.thinkcool.circletextimageview.CircleTextImageView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.user.UserSignActivity;
import net.syvovia.medical.wz.bean.other.thirdparty.NAction;
import net.syvovia.medical.wz.bean.other.thirdparty.NCellInfo;
import net.syvovia.medical.wz.common.overide.SignDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;

public class ThridPartyUserAdapter extends RecyclerView.Adapter<ThridPartyUserAdapter.MyViewHolder> {

    /**
     * Rows to show, kept by reference rather than copied; getItemCount and onBindViewHolder read
     * it directly, so a caller that changes the list must notify the adapter.
     */
    private List<NCellInfo> cells;
    /**
     * Layout inflated for every row whatever its cell type, so it must contain every id the holder
     * looks up, or the bind code meets null views.
     */
    private int resourceId;
    /**
     * Used to inflate rows and cast to Activity for dialogs and to UserSignActivity for every
     * update call; any other kind of context fails with a ClassCastException at the first such
     * call.
     */
    private Context context;

    public ThridPartyUserAdapter(List<NCellInfo> cells, int resourceId, Context context,String path) {
        this.cells = cells;
        this.resourceId = resourceId;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; there is one view
        // type, so all rows share this layout.
        View view = LayoutInflater.from(context).inflate(resourceId,parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        NCellInfo cell = cells.get(position);

        // A recycled holder may still show another row's section, so all six are hidden and the
        // divider restored first; a row whose data fails a check below returns early and stays
        // blank apart from the divider.
        holder.NLabelCell.setVisibility(View.GONE);
        holder.NLabelMultiPickCell.setVisibility(View.GONE);
        holder.NCenterButtonCell.setVisibility(View.GONE);
        holder.NLabelPickCell.setVisibility(View.GONE);
        holder.NLabelTextCell.setVisibility(View.GONE);
        holder.NIconMultiPickCell.setVisibility(View.GONE);
        holder.line.setVisibility(View.VISIBLE);
        // A null cell or a null name leaves the row blank.
        if (cell == null) return;
        if(cell.getName() == null)return;

        // Names not matched by a case fall to the empty default and leave the row blank.
        switch (cell.getName()) {
            case "NLabelCell":
                String NLabelCell_leftLabel = cell.getLeftLabel();
                int NLabelCell_leftLabelNail = cell.getLeftLabelNail();
                String NLabelCell_rightLabel = cell.getRightLabel();

                // Both labels are required; if either is empty the section stays hidden.
                if (CommonUtil.empty(NLabelCell_leftLabel) || CommonUtil.empty(NLabelCell_rightLabel))return;
                holder.NLabelCell_leftLabel.setText(NLabelCell_leftLabel);
                holder.NLabelCell_rightLable.setText(NLabelCell_rightLabel);
                // A nail value of 1 shows the marker and 0 hides it while keeping its space; any
                // other value leaves the visibility the recycled view already had.
                if (NLabelCell_leftLabelNail == 1)
                    holder.NLabelCell_leftLabelNail.setVisibility(View.VISIBLE);
                if (NLabelCell_leftLabelNail == 0)
                    holder.NLabelCell_leftLabelNail.setVisibility(View.INVISIBLE);
                holder.NLabelCell.setVisibility(View.VISIBLE);
                break;
            case "NLabelTextCell":
                String NLabelTextCell_leftLable = cell.getLeftLabel();
                int NLabelTextCell_leftLabelNail = cell.getLeftLabelNail();

                // The hint text comes from the data map under "placeHolder" and is read with
                // toString, so a non-string value is shown in its string form.
                Object object = cell.getData().get("placeHolder");
                if (object==null)return;

                String NLabelTextCell_rightLable = cell.getData().get("placeHolder").toString();
                if (CommonUtil.empty(NLabelTextCell_leftLable) || CommonUtil.empty(NLabelTextCell_rightLable)) return;

                holder.NLabelTextCell_leftLable.setText(NLabelTextCell_leftLable);
                holder.NLabelTextCell_rightLable.setHint(NLabelTextCell_rightLable);

                if (NLabelTextCell_leftLabelNail == 1)
                    holder.NLabelTextCell_leftLabelNail.setVisibility(View.VISIBLE);
                // Unlike the plain label row, this row uses GONE, so a hidden marker takes no
                // space.
                if (NLabelTextCell_leftLabelNail == 0)
                    holder.NLabelTextCell_leftLabelNail.setVisibility(View.GONE);
                //editText 文本变化监听
                if (holder.NLabelTextCell_watcher != null)
                    holder.NLabelTextCell_rightLable.removeTextChangedListener(holder.NLabelTextCell_watcher);
                // The old watcher is already detached, so clearing the recycled field here does
                // not report an empty string for the row the holder showed before.
                holder.NLabelTextCell_rightLable.setText("");
                // The new watcher captures this bind's position and reports the full text after
                // each edit; typing "ab" calls updateNLabelTextCell twice, with "a" and then "ab".
                holder.NLabelTextCell_watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ((UserSignActivity) context).updateNLabelTextCell(s.toString(),position);
                    }
                };
                holder.NLabelTextCell_rightLable.addTextChangedListener(holder.NLabelTextCell_watcher);
                holder.NLabelTextCell.setVisibility(View.VISIBLE);
                break;
            case "NLabelPickCell":
                String NLabelPickCell_leftLable = cell.getLeftLabel();
                int NLabelPickCell_leftLabelNail = cell.getLeftLabelNail();

                // Raw list copied into a String array below, so its elements must be Strings; an
                // empty or null list, or an empty label, leaves the row blank.
                final List pickComponentData0 = cell.getComponentData0();
                if (CommonUtil.empty(NLabelPickCell_leftLable)||
                        pickComponentData0 == null||pickComponentData0.size()==0) return;

                holder.NLabelPickCell_leftLable.setText(NLabelPickCell_leftLable);
                if (NLabelPickCell_leftLabelNail == 1)
                    holder.NLabelPickCell_leftLabelNail.setVisibility(View.VISIBLE);
                if (NLabelPickCell_leftLabelNail == 0)
                    holder.NLabelPickCell_leftLabelNail.setVisibility(View.INVISIBLE);

                final NAction nAction = cell.getAction();

                // The first option is both shown and reported at bind time, so every bind resets
                // this row's value to option 0, even after an earlier pick.
                String[] NLabelPickCell_agency = new String[pickComponentData0.size()];
                pickComponentData0.toArray(NLabelPickCell_agency);
                //默认选中上列表中第一个值
                holder.NLabelPickCell_rightLable.setText(NLabelPickCell_agency[0]);
                //更新POST值
                ((UserSignActivity) context).updateNLabelPickCell(NLabelPickCell_agency[0],position);
                // The array is rebuilt from the list on each click, so the dialog shows the list's
                // current contents.
                holder.NLabelPickCell_rightLable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] NLabelPickCell_agencyDialog = new String[pickComponentData0.size()];
                        pickComponentData0.toArray(NLabelPickCell_agencyDialog);

                        // The dialog's item index position1 indexes the same list, so it maps
                        // straight to the chosen label.
                        SignDialog mSelectDialog = new SignDialog((Activity)context, R.style.transparentFrameWindowStyle,
                                new SignDialog.SelectDialogListener(){
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int position1, long arg3) {
                                        String[] NLabelPickCell_agency = new String[pickComponentData0.size()];
                                        pickComponentData0.toArray(NLabelPickCell_agency);
                                        holder.NLabelPickCell_rightLable.setText(NLabelPickCell_agency[position1]);
                                        //更新POST值
                                        ((UserSignActivity) context).updateNLabelPickCell(NLabelPickCell_agency[position1],position);

                                        //pick级联
                                        if(nAction != null&&nAction.isHavingValue()) {
                                            Map<String, Object> nActionData = nAction.getData();
                                            // Action data maps each option label to a json string
                                            // meant for another row; a label without an entry
                                            // yields null, which is still passed on.
                                            String NLabelPickCell_agency_reletedJson = (String) nActionData.get(NLabelPickCell_agency[position1]);

                                            // The row index must be stored as a Double under
                                            // "row"; DecimalFormat "0" turns it into a
                                            // whole-number string, e.g. 4.0 gives "4" and so row
                                            // 4.
                                            DecimalFormat df = new DecimalFormat( "0" );
                                            Double row_d = (Double)nActionData.get("row");
                                            int row = Integer.parseInt(df.format(row_d));

                                            //更新
                                            ((UserSignActivity) context).updateNLabelCell(NLabelPickCell_agency_reletedJson,row);

                                        }
                                    }
                                }, NLabelPickCell_agencyDialog);
                        // The dialog is shown only while the activity is not finishing, since a
                        // window cannot be added for an activity that is going away.
                        if (!((Activity) context).isFinishing())
                            mSelectDialog.show();

                    }
                });
                // The section is made visible only after every check and listener setup has run.
                holder.NLabelPickCell.setVisibility(View.VISIBLE);

                break;
            case "NLabelMultiPickCell":
                String NLabelMultiPickCell_leftLable = cell.getLeftLabel();
                int NLabelMultiPickCell_leftLabelNail = cell.getLeftLabelNail();

                // These are final because the spinner listeners below read them after bind
                // returns.
                final List multiPickComponentData0 = cell.getComponentData0();
                final List<String> componentData1 = cell.getComponentData1();
                final Map multiPickData = cell.getData();

                // Both lists and the data map are required; if any is missing or empty the row
                // stays blank.
                if(CommonUtil.empty(NLabelMultiPickCell_leftLable)||
                        multiPickData == null||multiPickComponentData0 == null
                        ||multiPickComponentData0.size() == 0||
                        componentData1 == null|| componentData1.size() == 0)return;

                holder.NLabelMultiPickCell_leftLable.setText(NLabelMultiPickCell_leftLable);
                if (NLabelMultiPickCell_leftLabelNail == 1){
                    holder.NLabelMultiPickCell_leftLabelNail.setVisibility(View.VISIBLE);
                }
                if (NLabelMultiPickCell_leftLabelNail == 0)
                    holder.NLabelMultiPickCell_leftLabelNail.setVisibility(View.INVISIBLE);

                // The agency spinner is filled from componentData0 and set to its first entry.
                String[] NLabelMultiPickCell_agency = new String[multiPickComponentData0.size()];
                multiPickComponentData0.toArray(NLabelMultiPickCell_agency);
                SpinnerAdapter NLabelMultiPickCell_home_agency_adapter =
                        new SpinnerAdapter(context, android.R.layout.simple_spinner_item, NLabelMultiPickCell_agency);
                holder.NLabelMultiPickCell_home_agency.setAdapter(NLabelMultiPickCell_home_agency_adapter);
                holder.NLabelMultiPickCell_home_agency.setSelection(0);

                // The street spinner starts from componentData1, which is independent of the
                // agency map until an agency selection replaces it.
                String[] NLabelMultiPickCell_street = new String[componentData1.size()];
                componentData1.toArray(NLabelMultiPickCell_street);
                // The holder keeps this row's street list. The street listener turns a spinner
                // index into a value through it, so it must always hold the list the street
                // spinner is showing, in the same order.
                holder.NLabelMultiPickCell_streets = componentData1;
                SpinnerAdapter NLabelMultiPickCell_home_street_adapter =
                        new SpinnerAdapter(context,android.R.layout.simple_spinner_item, NLabelMultiPickCell_street);

                holder.NLabelMultiPickCell_home_street.setAdapter(NLabelMultiPickCell_home_street_adapter);
                holder.NLabelMultiPickCell_home_street.setSelection(0);

                // position1 indexes componentData0, the same list the agency spinner's adapter was
                // built from.
                holder.NLabelMultiPickCell_home_agency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position1, long id) {
                        //NMultiPickCell 收集POST值
                        String[] multiPickComponentData0Array = new String[multiPickComponentData0.size()];
                        multiPickComponentData0.toArray(multiPickComponentData0Array);

                        //更新POST值
                        ((UserSignActivity) context).updateNLabelMultiPickCell(
                                multiPickComponentData0Array[position1],position,0);

                        // The data map is keyed by agency label. A missing or empty entry leaves
                        // the street spinner and the row's street list as they were.
                        Object doctors_j = multiPickData.get(multiPickComponentData0Array[position1]);
                        if(doctors_j == null)return;

                        String doctors = doctors_j.toString();
                        if (CommonUtil.empty(doctors)) return;

                        // A value such as "A,B" is passed with "," to Common.transStringToList;
                        // the resulting list becomes both the row's street list and the new street
                        // adapter, selected at 0.
                        List<String> doc1 = Common.transStringToList(doctors, ",");
                        holder.NLabelMultiPickCell_streets = doc1;
                        String[] spinnerDoctors = new String[doc1.size()];
                        doc1.toArray(spinnerDoctors);

                        SpinnerAdapter adapter2 = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, spinnerDoctors);

                        holder.NLabelMultiPickCell_home_street.setAdapter(adapter2);
                        holder.NLabelMultiPickCell_home_street.setSelection(0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                holder.NLabelMultiPickCell_home_street.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position2, long id) {

                        // position2 indexes the row's street list, not the spinner's own adapter. Both hold the
                        // same list only because they are always replaced together.
                        String[] doctorClone = new String[holder.NLabelMultiPickCell_streets.size()];
                        holder.NLabelMultiPickCell_streets.toArray(doctorClone);

                        //更新POST值
                        ((UserSignActivity) context).updateNLabelMultiPickCell(doctorClone[position2],position,1);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                holder.NLabelMultiPickCell.setVisibility(View.VISIBLE);

                break;
            case "NIconMultiPickCell":
                String NIconMultiPickCell_leftLable = cell.getLeftLabel();
                int NIconMultiPickCell_leftLabelNail = cell.getLeftLabelNail();

                // These locals are captured by the listeners below, so they must stay effectively
                // final.
                List multiPickComponentData0_Icon = cell.getComponentData0();
                List<String> componentData1_Icon = cell.getComponentData1();
                Map multiPickData_Icon =  cell.getData();

                if(CommonUtil.empty(NIconMultiPickCell_leftLable)||
                        multiPickData_Icon == null||multiPickComponentData0_Icon == null
                        ||multiPickComponentData0_Icon.size() == 0||
                        componentData1_Icon == null|| componentData1_Icon.size() == 0)return;

                holder.NIconMultiPickCell_leftLable.setText(NIconMultiPickCell_leftLable);
                if (NIconMultiPickCell_leftLabelNail == 1){
                    holder.NIconMultiPickCell_leftLabelNail.setVisibility(View.VISIBLE);
                }
                if (NIconMultiPickCell_leftLabelNail == 0)
                    holder.NIconMultiPickCell_leftLabelNail.setVisibility(View.INVISIBLE);

                String[] NIconMultiPickCell_agency = new String[multiPickComponentData0_Icon.size()];
                multiPickComponentData0_Icon.toArray(NIconMultiPickCell_agency);
                // The first agency is shown and reported with slot 0 at every bind, like the
                // single pick row.
                holder.NIconMultiPickCell_agency.setText(NIconMultiPickCell_agency[0]);
                //更新POST值
                ((UserSignActivity) context).updateNIconMultiPickCell(NIconMultiPickCell_agency[0],position,0);
                // Clicking the agency text opens a dialog over componentData0; a pick updates the
                // text, reports slot 0 and looks up that agency's doctor string in the data map.
                holder.NIconMultiPickCell_agency.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] NIconMultiPickCell_agencyDialog = new String[multiPickComponentData0_Icon.size()];
                        multiPickComponentData0_Icon.toArray(NIconMultiPickCell_agencyDialog);

                        SignDialog mSelectDialog = new SignDialog((Activity)context, R.style.transparentFrameWindowStyle,
                                new SignDialog.SelectDialogListener(){
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int position1, long arg3) {
                                        // position1 indexes the same list the dialog was built
                                        // from.
                                        String[] agencyClone = new String[multiPickComponentData0_Icon.size()];
                                        multiPickComponentData0_Icon.toArray(agencyClone);

                                        holder.NIconMultiPickCell_agency.setText(agencyClone[position1]);
                                        //更新POST值
                                        ((UserSignActivity) context).updateNIconMultiPickCell(agencyClone[position1],position,0);

                                        //update doc
                                        Object doctors_j = multiPickData_Icon.get(agencyClone[position1]);
                                        if(doctors_j == null)return;

                                        String doctors = doctors_j.toString();
                                        if (CommonUtil.empty(doctors)) return;

                                        List<String> doc = Common.transStringToList(doctors, ",");
                                        // The row's doctor list is only set here,
                                        // after an agency is picked in the dialog. The doctor text
                                        // already shown is left unchanged.
                                        holder.NIconMultiPickCell_docs = doc;
                                    }
                                }, NIconMultiPickCell_agencyDialog);

                        if (!((Activity) context).isFinishing())
                            mSelectDialog.show();
                    }
                });

                String[] NIconMultiPickCell_doc = new String[componentData1_Icon.size()];
                componentData1_Icon.toArray(NIconMultiPickCell_doc);
                // The initial doctor comes from componentData1, but the doctor dialog offers the row's doctor list.
                // The two lists are unrelated until an agency has been picked.
                holder.NIconMultiPickCell_docs = null;
                holder.NIconMultiPickCell_doc.setText(NIconMultiPickCell_doc[0]);
                //更新POST值
                ((UserSignActivity) context).updateNIconMultiPickCell(NIconMultiPickCell_doc[0],position,1);
                // Before an agency has been picked the doctor list is null, so the click does
                // nothing; afterwards the dialog offers the doctors of the last picked agency.
                holder.NIconMultiPickCell_doc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(holder.NIconMultiPickCell_docs == null|| holder.NIconMultiPickCell_docs.size() == 0)return;
                        String[] NIconMultiPickCell_docDialog = new String[holder.NIconMultiPickCell_docs.size()];
                        holder.NIconMultiPickCell_docs.toArray(NIconMultiPickCell_docDialog);

                        SignDialog mSelectDialog = new SignDialog((Activity)context, R.style.transparentFrameWindowStyle,
                                new SignDialog.SelectDialogListener(){
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int position1, long arg3) {
                                        // The holder's list is read again on the pick; a later
                                        // agency pick could have replaced it while the dialog was
                                        // open.
                                        String[] doctorClone = new String[holder.NIconMultiPickCell_docs.size()];
                                        holder.NIconMultiPickCell_docs.toArray(doctorClone);

                                        holder.NIconMultiPickCell_doc.setText(doctorClone[position1]);
                                        //更新POST值
                                        ((UserSignActivity) context).updateNIconMultiPickCell(doctorClone[position1],position,1);

                                    }
                                }, NIconMultiPickCell_docDialog);

                        if (!((Activity) context).isFinishing())
                            mSelectDialog.show();
                    }
                });
                holder.NIconMultiPickCell.setVisibility(View.VISIBLE);

                break;
            case "NCenterButtonCell":
                // The button caption comes from the cell's left label; both it and an action are
                // required.
                String btnLabel = cell.getLeftLabel();
                final NAction btnAction = cell.getAction();
                if(CommonUtil.empty(btnLabel)||btnAction == null)return;

                final Map dataAction = btnAction.getData();
                // An action whose data map is null or empty leaves the row blank.
                if(dataAction == null || dataAction.size() == 0)return;
                holder.NCenterButtonCell_btnexit.setText(btnLabel);
                holder.NCenterButtonCell.setVisibility(View.VISIBLE);

                //单独隐藏最后一条横线
                holder.line.setVisibility(View.GONE);

                holder.NCenterButtonCell_btnexit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both values are read when the button is clicked, not at bind time, and
                        // must be Strings; if either is empty the click is ignored.
                        String json = (String)dataAction.get("json");
                        String url = (String)dataAction.get("url");

                        if (CommonUtil.empty(json)||CommonUtil.empty(url))return;
                        ((UserSignActivity) context).submit(url,json);
                    }
                });

                break;
            default:
        }
    }

    /**
     * Shows a SignDialog listing the given strings; item clicks are not handled, so picking an
     * entry reports nothing.
     */
    public void showDialog(String[] agency){
        SignDialog mSelectDialog = new SignDialog((Activity)context, R.style.transparentFrameWindowStyle,
                new SignDialog.SelectDialogListener(){
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                    }
                }, agency);

        // Same guard as the row dialogs: nothing is shown once the activity is finishing.
        if (!((Activity) context).isFinishing())
            mSelectDialog.show();
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size, so a null list fails here.
        return cells.size();
    }

    /**
     * Holds the views of all six sections plus per-row state that has to survive between bind and
     * later user events.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout NLabelCell;
        private TextView NLabelCell_leftLabelNail;
        private TextView NLabelCell_leftLabel;
        private TextView NLabelCell_rightLable;
        private LinearLayout NLabelPickCell;
        private TextView NLabelPickCell_leftLabelNail;
        private TextView NLabelPickCell_leftLable;
        private TextView NLabelPickCell_rightLable;
        private LinearLayout NLabelMultiPickCell;
        private TextView NLabelMultiPickCell_leftLabelNail;
        private TextView NLabelMultiPickCell_leftLable;
        private Spinner NLabelMultiPickCell_home_agency;
        private Spinner NLabelMultiPickCell_home_street;
        private LinearLayout NLabelTextCell;
        private TextView NLabelTextCell_leftLabelNail;
        private TextView NLabelTextCell_leftLable;
        private EditText NLabelTextCell_rightLable;
        private LinearLayout NCenterButtonCell;
        private Button NCenterButtonCell_btnexit;
        private LinearLayout NIconMultiPickCell;
        private TextView NIconMultiPickCell_leftLabelNail;
        private TextView NIconMultiPickCell_leftLable;
        private TextView NIconMultiPickCell_agency;
        private CircleTextImageView NIconMultiPickCell_icon;
        private TextView NIconMultiPickCell_doc;
        private TextView line;
        /**
         * The watcher currently attached to the text field, kept so the next bind can remove it
         * before attaching a new one.
         */
        private TextWatcher NLabelTextCell_watcher;
        /**
         * Street list the street spinner's listener indexes into; it is replaced on every bind and
         * on each agency selection.
         */
        private List<String> NLabelMultiPickCell_streets;
        /**
         * Doctor list offered by the doctor dialog; null means no agency has been picked since the
         * last bind.
         */
        private List<String> NIconMultiPickCell_docs;

        /**
         * Looks up every view once; all ids must exist in the inflated layout, whatever cell the
         * row will show.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            NLabelCell = (LinearLayout) itemView.findViewById(R.id.ll_NLabelCell);
            NLabelCell_leftLabelNail = (TextView) itemView.findViewById(R.id.NLabelCell_leftLabelNail);
            NLabelCell_leftLabel = (TextView) itemView.findViewById(R.id.NLabelCell_leftLabel);
            NLabelCell_rightLable = (TextView) itemView.findViewById(R.id.NLabelCell_rightLable);

            NLabelPickCell = (LinearLayout) itemView.findViewById(R.id.ll_NLabelPickCell);
            NLabelPickCell_leftLabelNail = (TextView) itemView.findViewById(R.id.NLabelPickCell_leftLabelNail);
            NLabelPickCell_leftLable = (TextView) itemView.findViewById(R.id.NLabelPickCell_leftLable);
            NLabelPickCell_rightLable = (TextView) itemView.findViewById(R.id.NLabelPickCell_rightLable);

            NLabelMultiPickCell = (LinearLayout) itemView.findViewById(R.id.ll_NLabelMultiPickCell);
            NLabelMultiPickCell_leftLabelNail = (TextView) itemView.findViewById(R.id.NLabelMultiPickCell_leftLabelNail);
            NLabelMultiPickCell_leftLable = (TextView) itemView.findViewById(R.id.NLabelMultiPickCell_leftLable);
            NLabelMultiPickCell_home_agency = (Spinner) itemView.findViewById(R.id.NLabelMultiPickCell_home_agency);
            NLabelMultiPickCell_home_street = (Spinner) itemView.findViewById(R.id.NLabelMultiPickCell_home_street);

            NLabelTextCell = (LinearLayout) itemView.findViewById(R.id.ll_NLabelTextCell);
            NLabelTextCell_leftLabelNail = (TextView) itemView.findViewById(R.id.NLabelTextCell_leftLabelNail);
            NLabelTextCell_leftLable = (TextView) itemView.findViewById(R.id.NLabelTextCell_leftLable);
            NLabelTextCell_rightLable = (EditText) itemView.findViewById(R.id.NLabelTextCell_rightLable);

            NCenterButtonCell = (LinearLayout)itemView.findViewById(R.id.ll_NCenterButtonCell);
            NCenterButtonCell_btnexit = (Button) itemView.findViewById(R.id.NCenterButtonCell_btnexit);

            NIconMultiPickCell = (LinearLayout)itemView.findViewById(R.id.ll_NIconMultiPickCell);
            NIconMultiPickCell_leftLabelNail = (TextView) itemView.findViewById(R.id.NIconMultiPickCell_leftLabelNail);
            NIconMultiPickCell_leftLable = (TextView) itemView.findViewById(R.id.NIconMultiPickCell_leftLable);
            NIconMultiPickCell_agency = (TextView) itemView.findViewById(R.id.NIconMultiPickCell_agency);
            NIconMultiPickCell_icon = (CircleTextImageView) itemView.findViewById(R.id.NIconMultiPickCell_icon);
            NIconMultiPickCell_doc = (TextView)itemView.findViewById(R.id.NIconMultiPickCell_doc);

            // Divider under the row; bind shows it for every cell except the centered button.
            line = (TextView)itemView.findViewById(R.id.tv_line);

        }

    }
}
