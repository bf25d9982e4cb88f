/*
 * Turns a list of Option entries into settings-style rows for a ListView. Each row has a title,
 * either a text value or an on/off switch, and an optional arrow icon. Rows are recycled through a
 * ViewHolder kept as the view's tag. A switch writes its new state back into the same Option, so a
 * caller reading dataSource afterwards sees "1" or "0".
 */
package com.torlalix.aitixing.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.torlalix.aitixing.R;
import com.torlalix.aitixing.model.Option;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter {
    private ArrayList<Option> aData;
    private Context mContext;

    public OptionsAdapter(ArrayList<Option> data, Context con) {
        aData = data;
        mContext = con;
    }

    /**
     * Replaces the backing list and redraws every row; callers use this to refresh after editing
     * an Option in place.
     */
    public void setDataSource(ArrayList<Option> data){
        aData = data;
        notifyDataSetChanged();
    }

    public ArrayList<Option> dataSource(){ return aData; }

    @Override
    public int getCount() {

        return aData.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views are looked up once. Otherwise the lookups saved in the tag are reused.
        if (convertView == null) {

            convertView = LayoutInflater.from(mContext).inflate(R.layout.new_item,
                    parent, false);
            holder = new ViewHolder();
            holder.valueWrap = convertView.findViewById(R.id.value_wrap);
            holder.titleView = convertView
                    .findViewById(R.id.title);
            holder.valueView = convertView
                    .findViewById(R.id.value);
            holder.switchButton = convertView.findViewById(R.id.switch_button);
            holder.more = convertView.findViewById(R.id.more);
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        Option option = aData.get(position);
        holder.titleView.setText(option.getTitle());

        String value = option.getValue();
        String placeholder = option.getPlaceholder();
        Log.d("XXX", "title:" + option.getTitle() + " value:" + value+"placeholder:" + placeholder);
        // Shows the value when it is set, else the placeholder, else nothing. The text is cleared
        // first so a recycled row never keeps the previous entry's value; for example, value ""
        // with placeholder "0次" shows "0次".
        if(value != null && !TextUtils.isEmpty(value)) {
            holder.valueView.setText(value);
        } else {
            holder.valueView.setText("");
            if(placeholder != null && !TextUtils.isEmpty(placeholder)) {
                holder.valueView.setText(placeholder);
            }
        }

        if(option.isMore()) {
            holder.more.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space reserved in the row layout.
            holder.more.setVisibility(View.INVISIBLE);
        }

       // A boolean option hides the text area but keeps its space, and shows a switch that is
       // checked only when the value is exactly "1".
       if(option.isBool()) {
           holder.valueWrap.setVisibility(View.INVISIBLE);
           holder.switchButton.setVisibility(View.VISIBLE);
           holder.switchButton.setChecked(aData.get(position).getValue().equals("1") ? true: false);
           // Stores "1" or "0" both in the hidden value text and in the Option at this position.
           holder.switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                   if(isChecked) {
                       holder.valueView.setText("1");
                       aData.get(position).setValue("1");
                   } else {
                       holder.valueView.setText("0");
                       aData.get(position).setValue("0");
                   }
               }
           });
        } else {
           holder.valueWrap.setVisibility(View.VISIBLE);
           holder.switchButton.setVisibility(View.GONE);
       }

        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
        TextView valueView;
        SwitchButton switchButton;
        LinearLayout valueWrap;
        ImageView more;
    }
}
