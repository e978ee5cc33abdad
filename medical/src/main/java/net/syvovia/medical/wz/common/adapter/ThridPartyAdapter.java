/*
 * Renders a list of form cells in a RecyclerView, where each cell's name picks one of six
 * sub-layouts inside a single row layout and the cell's data fills it. onBindViewHolder hides
 * every sub-layout, then shows and fills only the one matching the cell. User input (typed text,
 * picked entries, spinner choices, button taps) is passed straight to the hosting DocSignActivity
 * together with the row position, so the context must be that activity. MyViewHolder caches the
 * row's views and keeps per-row state (a text watcher and the current second-level choice lists)
 * that listeners read later.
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
import net.syvovia.medical.wz.activity.doctor.DocSignActivity;
import net.syvovia.medical.wz.bean.other.thirdparty.NAction;
import net.syvovia.medical.wz.bean.other.thirdparty.NCellInfo;
import net.syvovia.medical.wz.common.overide.SignDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;

/**
 * Every row inflates the same layout, and bind decides which of its sub-layouts is visible. Row
 * count comes from the cell list.
 */
public class ThridPartyAdapter extends RecyclerView.Adapter<ThridPartyAdapter.MyViewHolder> {

    /**
     * Layout resource inflated for each row. It must contain every view id that MyViewHolder looks
     * up.
     */
    private int resourceId;

    /**
     * Cell list held by reference. getItemCount and binding read it directly, so it must not
     * change size without the adapter being notified.
     */
    private List<NCellInfo> cells;

    /**
     * Used for inflation and, by cast, as both the Activity that owns the pick dialogs and the
     * DocSignActivity that receives updates. Anything else fails at the first cast.
     */
    private Context context;

    public ThridPartyAdapter(List<NCellInfo> cells, int resourceId, Context context, String signCellDetailsResult) {
        this.cells = cells;
        this.resourceId = resourceId;
        this.context = context;
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView can attach the row itself. The viewType
     * argument is ignored because every row shares one layout.
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(resourceId, viewGroup, false);
        return new MyViewHolder(view);
    }

    /**
     * Holders are recycled, so the method first returns the row to a neutral state (all six
     * sub-layouts gone, divider visible). It then enables one sub-layout based on the cell name.
     * When required data is missing, the case breaks early and the row stays blank apart from the
     * divider.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        NCellInfo info = cells.get(position);

        //隐藏所有
        holder.NLabelCell.setVisibility(View.GONE);
        holder.NLabelMultiPickCell.setVisibility(View.GONE);
        holder.NCenterButtonCell.setVisibility(View.GONE);
        holder.NLabelPickCell.setVisibility(View.GONE);
        holder.NLabelTextCell.setVisibility(View.GONE);
        holder.NIconMultiPickCell.setVisibility(View.GONE);
        // Restored because the centre-button case hides the divider, and a recycled holder would
        // otherwise keep it hidden.
        holder.line.setVisibility(View.VISIBLE);

        // A null cell or nameless cell, like any name no case matches, leaves a blank row with
        // only the divider.
        if (info == null || info.getName() == null) {
            return;
        }

        switch (info.getName()) {

            //1、显示出NLabelCell组件并设置其相关内容
            case "NLabelCell":
                String NLabelCell_leftLabel = info.getLeftLabel();
                int NLabelCell_leftLabelNail = info.getLeftLabelNail();
                String NLabelCell_rightLable = info.getRightLabel();
                if (CommonUtil.empty(NLabelCell_leftLabel) || CommonUtil.empty(NLabelCell_rightLable)) {
                    break;
                }
                holder.NLabelCell_leftLabel.setText(NLabelCell_leftLabel);
                holder.NLabelCell_rightLable.setText(NLabelCell_rightLable);

                // Nail 1 shows the marker and 0 makes it INVISIBLE so the label keeps its place.
                // Any other value leaves whatever visibility the holder already had.
                if (NLabelCell_leftLabelNail == 1)
                    holder.NLabelCell_leftLabelNail.setVisibility(View.VISIBLE);
                if (NLabelCell_leftLabelNail == 0)
                    holder.NLabelCell_leftLabelNail.setVisibility(View.INVISIBLE);

                holder.NLabelCell.setVisibility(View.VISIBLE);
                break;

            //2、显示出NLabelTextCell组件并设置其相关内容
            case "NLabelTextCell":
                String NLabelTextCell_leftLable = info.getLeftLabel();
                int NLabelTextCell_leftLabelNail = info.getLeftLabelNail();
                // The hint text comes from the data map's "placeHolder" entry rather than from the
                // right label.
                if (info.getData().get("placeHolder") == null) {
                    break;
                }
                String NLabelTextCell_rightLable = info.getData().get("placeHolder").toString();
                if (CommonUtil.empty(NLabelTextCell_leftLable) || CommonUtil.empty(NLabelTextCell_rightLable)) {
                    break;
                }
                holder.NLabelTextCell_leftLable.setText(NLabelTextCell_leftLable);
                // The previous watcher is detached before the field is cleared. Otherwise,
                // clearing the text would fire afterTextChanged and report an empty value to the
                // activity under the old row's position.
                if (holder.textWatcher != null) {
                    holder.NLabelTextCell_rightLable.removeTextChangedListener(holder.textWatcher);
                }
                // The field is emptied on every bind, so only the hint is shown when a row scrolls
                // back into view.
                holder.NLabelTextCell_rightLable.setText("");
                holder.NLabelTextCell_rightLable.setHint(NLabelTextCell_rightLable);
                if (NLabelTextCell_leftLabelNail == 1)
                    holder.NLabelTextCell_leftLabelNail.setVisibility(View.VISIBLE);
                // Unlike the other cells, this one uses GONE for 0, which collapses the marker's
                // space.
                if (NLabelTextCell_leftLabelNail == 0)
                    holder.NLabelTextCell_leftLabelNail.setVisibility(View.GONE);


                // A new watcher is created for each bind so it captures the current position. It
                // is kept on the holder so the next bind can remove it.
                holder.textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Each edit sends the whole current text to the activity for this row.
                    @Override
                    public void afterTextChanged(Editable s) {
                        ((DocSignActivity) context).updateNLabelTextCell(s.toString(), position);

                    }
                };
                holder.NLabelTextCell_rightLable.addTextChangedListener(holder.textWatcher);
                holder.NLabelTextCell.setVisibility(View.VISIBLE);
                break;

            //3、显示出NLabelPickCell组件并设置其相关内容
            case "NLabelPickCell":
                String NLabelPickCell_leftLable = info.getLeftLabel();
                int NLabelPickCell_leftLabelNail = info.getLeftLabelNail();
                // The choice list must be non-empty, because the first entry is shown as the
                // default right away.
                final List<String> pickComponentData0 = info.getComponentData0();

                if (CommonUtil.empty(NLabelPickCell_leftLable) || pickComponentData0 == null || pickComponentData0.size() == 0) {
                    break;
                }

                holder.NLabelPickCell_leftLable.setText(NLabelPickCell_leftLable);

                if (NLabelPickCell_leftLabelNail == 1)
                    holder.NLabelPickCell_leftLabelNail.setVisibility(View.VISIBLE);
                if (NLabelPickCell_leftLabelNail == 0)
                    holder.NLabelPickCell_leftLabelNail.setVisibility(View.INVISIBLE);

                final NAction nAction = info.getAction();
                // The first choice is displayed and reported to the activity during bind, so every
                // rebind resets the stored choice for this row to entry 0.
                String[] pickComponents = new String[pickComponentData0.size()];
                pickComponentData0.toArray(pickComponents);
                holder.NLabelPickCell_rightLable.setText(pickComponents[0]);
                ((DocSignActivity) context).updateNLabelPickCell(pickComponents[0], position);
                holder.NLabelPickCell_rightLable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The array is rebuilt from the captured list at click time, and the
                        // dialog receives it as its items.
                        String[] pickComponents = new String[pickComponentData0.size()];
                        pickComponentData0.toArray(pickComponents);
                        SignDialog selectDialog = new SignDialog((Activity) context, R.style.transparentFrameWindowStyle, new SignDialog.SelectDialogListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                                // position1 indexes the same list the dialog was built from, so
                                // the text shown and the value reported always match the tapped
                                // entry.
                                String[] pickComponents = new String[pickComponentData0.size()];
                                pickComponentData0.toArray(pickComponents);
                                holder.NLabelPickCell_rightLable.setText(pickComponents[position1]);
                                ((DocSignActivity) context).updateNLabelPickCell(pickComponents[position1], position);
                                // With an action that has values, the chosen text is also a key
                                // into the action's map. Its string value is pushed into the
                                // NLabelCell at the row given by the map's "row" entry.
                                if (nAction != null && nAction.isHavingValue()) {
                                    Map<String, Object> map = nAction.getData();
                                    String key = pickComponents[position1];
                                    String value = (String) map.get(key);
                                    Double row = (Double) map.get("row");

                                    // The "0" pattern turns the Double into an integer string for
                                    // parseInt. For example, row 4.0 becomes "4" and then 4. A
                                    // fractional value is rounded by DecimalFormat's default
                                    // half-even mode, so 2.5 becomes "2".
                                    DecimalFormat decimalFormat = new DecimalFormat("0");

                                    ((DocSignActivity) context).updateNLabelCell(value, Integer.parseInt(decimalFormat.format(row)));
                                }
                            }
                        }, pickComponents);
                        // The dialog is shown only while the activity is not finishing, so no
                        // window is added to an activity that is going away.
                        if (!((Activity) context).isFinishing()) {
                            selectDialog.show();
                        }
                    }
                });
                holder.NLabelPickCell.setVisibility(View.VISIBLE);
                break;

            //4、显示出NLabelMultiPickCell组件并设置其相关内容
            case "NLabelMultiPickCell":
                String NLabelMultiPickCell_leftLable = info.getLeftLabel();
                int NLabelMultiPickCell_leftLabelNail = info.getLeftLabelNail();
                final List<String> multiPickComponentData0 = info.getComponentData0();
                final List<String> componentData1 = info.getComponentData1();
                final Map<String, Object> data = info.getData();

                // Both spinners need non-empty lists, and the data map is needed to find the
                // second spinner's list for each first-level choice.
                if (CommonUtil.empty(NLabelMultiPickCell_leftLable) || data == null || multiPickComponentData0 == null || multiPickComponentData0.size() == 0 || componentData1 == null || componentData1.size() == 0) {
                    break;
                }

                holder.NLabelMultiPickCell_leftLable.setText(NLabelMultiPickCell_leftLable);

                if (NLabelMultiPickCell_leftLabelNail == 1)
                    holder.NLabelMultiPickCell_leftLabelNail.setVisibility(View.VISIBLE);
                if (NLabelMultiPickCell_leftLabelNail == 0)
                    holder.NLabelMultiPickCell_leftLabelNail.setVisibility(View.INVISIBLE);


                // The first spinner lists the first-level choices and starts on entry 0.
                String[] multiPickComponents = new String[multiPickComponentData0.size()];
                multiPickComponentData0.toArray(multiPickComponents);
                SpinnerAdapter agencyAdapter = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, multiPickComponents);
                holder.NLabelMultiPickCell_home_agency.setAdapter(agencyAdapter);
                holder.NLabelMultiPickCell_home_agency.setSelection(0);


                String[] spinner1Items = new String[componentData1.size()];
                componentData1.toArray(spinner1Items);
                // Until the user changes the first spinner, the second spinner shows
                // componentData1. The holder's list is set to that same list so the second
                // spinner's listener indexes what is on screen.
                holder.spinner1 = componentData1;
                SpinnerAdapter streetAdapter = new SpinnerAdapter(context, android.R.layout.simple_spinner_item, spinner1Items);
                holder.NLabelMultiPickCell_home_street.setAdapter(streetAdapter);
                holder.NLabelMultiPickCell_home_street.setSelection(0);

                holder.NLabelMultiPickCell_home_agency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        // Each selection reports the first-level choice as part 0 for this row. It
                        // then looks up that choice in the data map to rebuild the second spinner.
                        String[] multiPickComponents = new String[multiPickComponentData0.size()];
                        multiPickComponentData0.toArray(multiPickComponents);

                        ((DocSignActivity) context).updateNLabelMultiPickCell(multiPickComponents[pos], position, 0);
                        // With no map entry, or an empty string, the method returns before
                        // touching the second spinner, which keeps its previous list and
                        // selection.
                        Object value = data.get(multiPickComponents[pos]);
                        if (value == null) {
                            return;
                        }

                        String st = value.toString();

                        if (CommonUtil.empty(st)) {
                            return;
                        }

                        // The map value is a comma-separated string turned into the new list. For
                        // example, "x,y" yields a second spinner with x and y.
                        List<String> spinner1 = Common.transStringToList(st, ",");

                        // The second spinner's listener indexes this holder's field, so it must
                        // always hold the list that spinner is showing.
                        holder.spinner1 = spinner1;

                        String[] items = new String[spinner1.size()];
                        spinner1.toArray(items);
                        SpinnerAdapter streetAdapter = new SpinnerAdapter(ThridPartyAdapter.this.context, android.R.layout.simple_spinner_item, items);
                        holder.NLabelMultiPickCell_home_street.setAdapter(streetAdapter);
                        // A new adapter is set and the selection moved back to 0, so a first-level
                        // change always restarts the second-level choice at its first entry.
                        holder.NLabelMultiPickCell_home_street.setSelection(0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                holder.NLabelMultiPickCell_home_street.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Reads the holder's list instead of a captured one, because the first
                        // spinner's listener may have replaced the list after this listener was
                        // set.
                        String[] items = new String[holder.spinner1.size()];
                        holder.spinner1.toArray(items);
                        ((DocSignActivity) context).updateNLabelMultiPickCell(items[pos], position, 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> view) {
                    }
                });
                holder.NLabelMultiPickCell.setVisibility(View.VISIBLE);
                break;

            //5、显示出NIconMultiPickCell组件并设置其相关内容
            case "NIconMultiPickCell":
                String NIconMultiPickCell_leftLable = info.getLeftLabel();
                int NIconMultiPickCell_leftLabelNail = info.getLeftLabelNail();
                final List<String> multiPickComponentData0_Icon = info.getComponentData0();
                final List<String> componentData1_Icon = info.getComponentData1();
                final Map<String, Object> data_Icon = info.getData();

                // The same preconditions as the spinner cell apply, but here both levels are
                // chosen through dialogs opened from text views.
                if (CommonUtil.empty(NIconMultiPickCell_leftLable) || data_Icon == null || multiPickComponentData0_Icon == null || multiPickComponentData0_Icon.size() == 0 || componentData1_Icon == null || componentData1_Icon.size() == 0) {
                    break;
                }

                holder.NIconMultiPickCell_leftLable.setText(NIconMultiPickCell_leftLable);

                if (NIconMultiPickCell_leftLabelNail == 1)
                    holder.NIconMultiPickCell_leftLabelNail.setVisibility(View.VISIBLE);
                if (NIconMultiPickCell_leftLabelNail == 0)
                    holder.NIconMultiPickCell_leftLabelNail.setVisibility(View.INVISIBLE);
                String[] multiPickComponents_Icon = new String[multiPickComponentData0_Icon.size()];
                multiPickComponentData0_Icon.toArray(multiPickComponents_Icon);
                // Shows the first agency and reports it as part 0 during bind, so every rebind
                // resets this row's stored agency to the first entry.
                holder.NIconMultiPickCell_agency.setText(multiPickComponents_Icon[0]);    //显示签字单位的内容
                ((DocSignActivity) context).updateNIconMultiPickCell(multiPickComponents_Icon[0], position, 0);

                holder.NIconMultiPickCell_agency.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] multiPickComponents_Icon1 = new String[multiPickComponentData0_Icon.size()];
                        multiPickComponentData0_Icon.toArray(multiPickComponents_Icon1);
                        SignDialog selectDialog = new SignDialog((Activity) context, R.style.transparentFrameWindowStyle, new SignDialog.SelectDialogListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {

                                // Choosing an agency updates its text and reports part 0. If the
                                // data map holds a non-empty comma-separated string for it, that
                                // string becomes the holder's doc list. The doc text on screen is
                                // left unchanged until the user picks from the new list.
                                String[] multiPickComponents_Icon = new String[multiPickComponentData0_Icon.size()];
                                multiPickComponentData0_Icon.toArray(multiPickComponents_Icon);

                                holder.NIconMultiPickCell_agency.setText(multiPickComponents_Icon[position1]);

                                ((DocSignActivity) context).updateNIconMultiPickCell(multiPickComponents_Icon[position1], position, 0);
                                Object value = data_Icon.get(multiPickComponents_Icon[position1]);
                                if (value == null) {
                                    return;
                                }

                                String st = value.toString();

                                if (CommonUtil.empty(st)) {
                                    return;
                                }
                                List<String> doc = Common.transStringToList(st, ",");

                                holder.doc1 = doc;
                            }
                        }, multiPickComponents_Icon1);
                        if (!((Activity) context).isFinishing()) {
                            selectDialog.show();
                        }
                    }
                });

                // Cleared on every bind, so the doc picker stays inactive until an agency with a
                // doc list has been chosen in this binding.
                holder.doc1 = null;
                String[] doc1Items = new String[componentData1_Icon.size()];
                componentData1_Icon.toArray(doc1Items);

                // The initial doc text and its part 1 report come from componentData1, not from
                // any agency's list.
                holder.NIconMultiPickCell_doc.setText(doc1Items[0]);
                ((DocSignActivity) context).updateNIconMultiPickCell(doc1Items[0], position, 1);
                holder.NIconMultiPickCell_doc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the doc does nothing until an agency choice has filled doc1.
                        if (holder.doc1 == null || holder.doc1.size() == 0) {
                            return;
                        }
                        String[] doc1Items = new String[holder.doc1.size()];
                        holder.doc1.toArray(doc1Items);
                        SignDialog selectDialog = new SignDialog((Activity) context, R.style.transparentFrameWindowStyle, new SignDialog.SelectDialogListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                                // Reads doc1 again at tap time. The agency dialog cannot be open
                                // at the same moment, so this is the same list the dialog was
                                // built from.
                                String[] doc1Items = new String[holder.doc1.size()];
                                holder.doc1.toArray(doc1Items);
                                holder.NIconMultiPickCell_doc.setText(doc1Items[position1]);
                                ((DocSignActivity) context).updateNIconMultiPickCell(doc1Items[position1], position, 1);
                            }
                        }, doc1Items);
                        if (!((Activity) context).isFinishing()) {
                            selectDialog.show();
                        }
                    }
                });
                holder.NIconMultiPickCell.setVisibility(View.VISIBLE);
                break;

            //6、显示出NCenterButtonCell组件并设置其内容
            case "NCenterButtonCell":
                String NCenterButtonCell_leftLable = info.getLeftLabel();
                final NAction action = info.getAction();
                // The button needs a label and an action with a non-empty data map. Otherwise the
                // row stays blank.
                if (CommonUtil.empty(NCenterButtonCell_leftLable) || action == null) {
                    break;
                }
                final Map<String, Object> dataAction = action.getData();
                if (dataAction == null || dataAction.size() == 0) {
                    break;
                }
                holder.NCenterButtonCell_btnexit.setText(NCenterButtonCell_leftLable);
                holder.NCenterButtonCell.setVisibility(View.VISIBLE);
                // The divider is hidden only for this cell type, which is why every bind starts by
                // making it visible again.
                holder.line.setVisibility(View.GONE);
                holder.NCenterButtonCell_btnexit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request body and target are read when the button is clicked. Both
                        // must be non-empty strings before the activity's submit is called.
                        String json = (String) dataAction.get("json");
                        String url = (String) dataAction.get("url");
                        if (CommonUtil.empty(json) || CommonUtil.empty(url)) {
                            return;
                        }
                        ((DocSignActivity) context).submit(url, json);
                    }
                });
                break;
        }

    }

    /**
     * Shows a selection dialog for the given items, with a listener that ignores the choice. Like
     * the other dialogs, it is skipped while the activity is finishing.
     */
    public void showDialog(String[] items) {
        SignDialog selectDialog = new SignDialog((Activity) context, R.style.transparentFrameWindowStyle, new SignDialog.SelectDialogListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {

            }
        }, items);

        if (!((Activity) context).isFinishing()) {
            selectDialog.show();
        }
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    /**
     * Holds every view of all six sub-layouts, because one layout serves every cell type. Only the
     * views of the visible sub-layout are meaningful after a bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout NLabelCell;
        private TextView NLabelCell_leftLabelNail;
        private TextView NLabelCell_leftLabel;
        private TextView NLabelCell_rightLable;

        private LinearLayout NLabelMultiPickCell;
        private TextView NLabelMultiPickCell_leftLabelNail;
        private TextView NLabelMultiPickCell_leftLable;
        private Spinner NLabelMultiPickCell_home_agency;
        private Spinner NLabelMultiPickCell_home_street;

        private LinearLayout NCenterButtonCell;
        private Button NCenterButtonCell_btnexit;

        private LinearLayout NIconMultiPickCell;
        private TextView NIconMultiPickCell_leftLabelNail;
        private TextView NIconMultiPickCell_leftLable;
        private TextView NIconMultiPickCell_agency;
        private CircleTextImageView NIconMultiPickCell_icon;
        private TextView NIconMultiPickCell_doc;

        private LinearLayout NLabelPickCell;
        private TextView NLabelPickCell_leftLabelNail;
        private TextView NLabelPickCell_leftLable;
        private TextView NLabelPickCell_rightLable;

        private LinearLayout NLabelTextCell;
        private TextView NLabelTextCell_leftLabelNail;
        private TextView NLabelTextCell_leftLable;
        private EditText NLabelTextCell_rightLable;

        private TextView line;

        /**
         * The watcher currently attached to the text field, kept so the next bind can detach it
         * before reusing the field.
         */
        private TextWatcher textWatcher;
        /**
         * The list the second spinner currently shows. Its listener indexes this list, so it must
         * be replaced whenever that spinner gets a new adapter.
         */
        private List<String> spinner1;
        /**
         * Doc choices for the chosen agency. It is null after each bind until an agency with a doc
         * list is picked.
         */
        private List<String> doc1;

        /**
         * Looks up each view once per holder, so binding does not repeat the findViewById
         * searches.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            NLabelCell = itemView.findViewById(R.id.ll_NLabelCell);
            NLabelCell_leftLabelNail = itemView.findViewById(R.id.NLabelCell_leftLabelNail);
            NLabelCell_leftLabel = itemView.findViewById(R.id.NLabelCell_leftLabel);
            NLabelCell_rightLable = itemView.findViewById(R.id.NLabelCell_rightLable);

            NLabelPickCell = itemView.findViewById(R.id.ll_NLabelPickCell);
            NLabelPickCell_leftLabelNail = itemView.findViewById(R.id.NLabelPickCell_leftLabelNail);
            NLabelPickCell_leftLable = itemView.findViewById(R.id.NLabelPickCell_leftLable);
            NLabelPickCell_rightLable = itemView.findViewById(R.id.NLabelPickCell_rightLable);

            NLabelMultiPickCell = itemView.findViewById(R.id.ll_NLabelMultiPickCell);
            NLabelMultiPickCell_leftLabelNail = itemView.findViewById(R.id.NLabelMultiPickCell_leftLabelNail);
            NLabelMultiPickCell_leftLable = itemView.findViewById(R.id.NLabelMultiPickCell_leftLable);
            NLabelMultiPickCell_home_agency = itemView.findViewById(R.id.NLabelMultiPickCell_home_agency);
            NLabelMultiPickCell_home_street = itemView.findViewById(R.id.NLabelMultiPickCell_home_street);

            NLabelTextCell = itemView.findViewById(R.id.ll_NLabelTextCell);
            NLabelTextCell_leftLabelNail = itemView.findViewById(R.id.NLabelTextCell_leftLabelNail);
            NLabelTextCell_leftLable = itemView.findViewById(R.id.NLabelTextCell_leftLable);
            NLabelTextCell_rightLable = itemView.findViewById(R.id.NLabelTextCell_rightLable);

            NCenterButtonCell = itemView.findViewById(R.id.ll_NCenterButtonCell);
            NCenterButtonCell_btnexit = itemView.findViewById(R.id.NCenterButtonCell_btnexit);

            NIconMultiPickCell = itemView.findViewById(R.id.ll_NIconMultiPickCell);
            NIconMultiPickCell_leftLabelNail = itemView.findViewById(R.id.NIconMultiPickCell_leftLabelNail);
            NIconMultiPickCell_leftLable = itemView.findViewById(R.id.NIconMultiPickCell_leftLable);
            NIconMultiPickCell_agency = itemView.findViewById(R.id.NIconMultiPickCell_agency);
            NIconMultiPickCell_icon = itemView.findViewById(R.id.NIconMultiPickCell_icon);
            NIconMultiPickCell_doc = itemView.findViewById(R.id.NIconMultiPickCell_doc);
            line = itemView.findViewById(R.id.tv_line);
        }
    }
}
