/*
 * Binds a list of SingleBetHistory records to rows inflated from single_bet_history, reusing each
 * row's TextViews through a holder stored in the view's tag. Amount and winnings arrive as
 * strings, are parsed to doubles and are shown as US currency; positive winnings also color that
 * cell green instead of the dark default. The adapter keeps the caller's list rather than a copy
 * of it, so later additions appear after notifyDataSetChanged.
 */
package com.example.marlon.winstantly;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

class BetHistoryAdapter extends BaseAdapter
{
    Context context;
    ArrayList<SingleBetHistory> codeList;
    int pos;

    BetHistoryAdapter(Context context, ArrayList<SingleBetHistory> codes)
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
        // The ID is just the position, so it changes when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyViewHolder holder;
        // getView stores the requested index in the pos field and reads every value through it, so
        // pos only means something during this call.
        pos = position;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder attached; otherwise the holder saved in the tag is reused and findViewById is
        // skipped.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.single_bet_history, parent, false);
            holder  =   new MyViewHolder(convertView);
            convertView.setTag(holder);
        }
        else { holder = (MyViewHolder) convertView.getTag(); }

        //Set up the dollar and cents
        Locale locale = new Locale("en", "US");
        NumberFormat ccFormatter = NumberFormat.getCurrencyInstance(locale);

        // Both colors are set on every call because a recycled row may still carry an earlier
        // item's color; winnings of "0" or "-5" get the dark color, and a non-numeric string makes
        // parseDouble throw.
        if (Double.parseDouble(codeList.get(pos).winnings) > 0) { holder.winnings.setBackgroundColor(Color.parseColor("#2ecc71")); }
        else { holder.winnings.setBackgroundColor(Color.parseColor("#2c3e50")); }

        //Set page contents and data here...
        holder.type.setText(codeList.get(pos).type);
        holder.numbers.setText(codeList.get(pos).numbers);
        // The en-US currency format turns "2.5" into "$2.50".
        holder.amount.setText(ccFormatter.format(Double.parseDouble(codeList.get(pos).amount)));
        holder.result.setText(codeList.get(pos).result);
        holder.winnings.setText(ccFormatter.format(Double.parseDouble(codeList.get(pos).winnings)));
        holder.bet_date.setText(codeList.get(pos).bet_date);

        return convertView;
    }

    class MyViewHolder
    {
        /**UI references initialization**/
        TextView type, numbers, amount, result, winnings, bet_date;

        MyViewHolder(View v)
        {
            type            = (TextView)v.findViewById(R.id.tvbhType);
            numbers         = (TextView)v.findViewById(R.id.tvbhNumbers);
            amount          = (TextView)v.findViewById(R.id.tvbhAmount);
            result          = (TextView)v.findViewById(R.id.tvbhResult);
            winnings        = (TextView)v.findViewById(R.id.tvbhWinnings);
            bet_date        = (TextView)v.findViewById(R.id.tvbhDate);
        }
    }
}
