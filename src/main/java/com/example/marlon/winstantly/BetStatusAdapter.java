/*
 * Fills rows from bet_status_layout with SingleBetStatus records. Type, numbers and systemNumber
 * are shown as they are, while bet and winnings are parsed from strings and formatted as US
 * currency. Rows are recycled through a MyViewHolder kept in each view's tag, so the five
 * TextViews are looked up only when a row is first inflated.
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

class BetStatusAdapter extends BaseAdapter
{
    Context context;
    ArrayList<SingleBetStatus> codeList;
    int pos;

    BetStatusAdapter(Context context, ArrayList<SingleBetStatus> codes)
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
        // The position doubles as the ID, so it is not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyViewHolder holder;
        pos = position;

        // A new row is inflated only when the list has no recycled view to offer; the holder set
        // as its tag is what the else branch later reads back.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bet_status_layout, parent, false);
            holder  =   new MyViewHolder(convertView);
            convertView.setTag(holder);
        }
        else { holder = (MyViewHolder) convertView.getTag(); }

        //Set up the dollar and cents
        Locale locale = new Locale("en", "US");
        NumberFormat ccFormatter = NumberFormat.getCurrencyInstance(locale);

        //Set page contents and data here...
        holder.type.setText(codeList.get(pos).type);
        holder.numbers.setText(codeList.get(pos).numbers);
        // bet must parse as a double, e.g. "5" shows as "$5.00"; a non-numeric value throws
        // NumberFormatException.
        holder.bet.setText(ccFormatter.format(Double.parseDouble(codeList.get(pos).bet)));
        holder.systemNumber.setText(codeList.get(pos).systemNumber);
        holder.winnings.setText(ccFormatter.format(Double.parseDouble(codeList.get(pos).winnings)));

        return convertView;
    }

    class MyViewHolder
    {
        /**UI references initialization**/
        TextView type, numbers, bet, systemNumber, winnings;

        MyViewHolder(View v)
        {
            type            = (TextView)v.findViewById(R.id.tvbsType);
            numbers         = (TextView)v.findViewById(R.id.tvbsNumbers);
            bet             = (TextView)v.findViewById(R.id.tvbsBet);
            systemNumber    = (TextView)v.findViewById(R.id.tvbsSystemNumber);
            winnings        = (TextView)v.findViewById(R.id.tvbsWinnings);
        }
    }
}
