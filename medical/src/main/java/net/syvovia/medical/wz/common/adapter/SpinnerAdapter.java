/*
 * Spinner adapter that draws both the closed selection and the dropdown rows with one custom
 * layout: centered black 10sp text, with a fixed hint. Both views read the items array passed to
 * the constructor.
 */
package net.syvovia.medical.wz.common.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.syvovia.medical.wz.R;

public class SpinnerAdapter extends ArrayAdapter<String> {

    private String[] items;
    Context context;

    public SpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        this.items = items;
        this.context = context;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {

        // Reuses a recycled row when one is offered; the inflated layout must contain
        // android.R.id.text1.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_spinner_item, parent, false);
        }

        TextView textView = convertView.findViewById(android.R.id.text1);
        // The hint shows only when the item text is empty.
        textView.setHint("县/区");
        textView.setText(items[position]);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        // With one argument, setTextSize uses scaled pixels (sp).
        textView.setTextSize(10);

        return convertView;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Same styling as the dropdown, so the closed spinner looks like its rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_spinner_item, parent, false);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setHint("县/区");
        textView.setText(items[position]);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(10);

        return convertView;
    }

}
