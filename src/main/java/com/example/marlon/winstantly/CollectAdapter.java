/*
 * Adapts a list of SinglePayoutCollect entries to rows inflated from single_collect. Each row
 * shows the date as given and the amount parsed from its string and formatted as US dollars. Row
 * views are recycled, and their two TextViews are cached in a MyViewHolder stored as the view's
 * tag.
 */
package com.example.marlon.winstantly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

class CollectAdapter extends BaseAdapter
{
    Context context;
    ArrayList<SinglePayoutCollect> codeList;
    int pos;

    CollectAdapter(Context context, ArrayList<SinglePayoutCollect> codes)
    {
        this.context  =   context;
        this.codeList =   codes;
    }

    @Override
    public int getCount()
    {
        return codeList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return codeList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The ID is the position itself, so it shifts if entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyViewHolder holder;
        pos = position;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attachToRoot false lets the ListView attach the row itself while the
            // parent's layout params are still applied.
            convertView = inflater.inflate(R.layout.single_collect, parent, false);
            holder  =   new MyViewHolder(convertView);
            convertView.setTag(holder);
        }
        else { holder = (MyViewHolder) convertView.getTag(); }

        //Set up the dollar and cents
        Locale locale = new Locale("en", "US");
        NumberFormat ccFormatter = NumberFormat.getCurrencyInstance(locale);

        //Set page contents and data here...
        holder.date.setText(codeList.get(pos).date);
        // amount is a string that must parse as a double, e.g. "12.5" shows as "$12.50"; other
        // text throws NumberFormatException.
        holder.amount.setText(ccFormatter.format(Double.parseDouble(codeList.get(pos).amount)));

        return convertView;
    }

    class MyViewHolder
    {
        /**UI references initialization**/
        TextView date, amount;

        MyViewHolder(View v)
        {
            date    =   (TextView)v.findViewById(R.id.tvCollectDate);
            amount  =   (TextView)v.findViewById(R.id.tvCollectAmount);
        }
    }
}
