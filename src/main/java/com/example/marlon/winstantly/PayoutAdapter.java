/*
 * Adapts a list of SinglePayoutCollect records to single_payout rows, showing each record's date,
 * account number and amount as US-dollar currency. Rows are recycled through convertView, with a
 * MyViewHolder kept in the view tag so the three lookups run only when a row is first inflated.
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

class PayoutAdapter extends BaseAdapter {

    /**
     * Overwritten on each getView call, so it holds the last position drawn.
     */
    int pos;
    ArrayList<SinglePayoutCollect> codeList;
    Context context;

    PayoutAdapter(Context context, ArrayList<SinglePayoutCollect> codeList){
        this.context = context;
        this.codeList = codeList;
    }

    @Override
    public int getCount() {
        return codeList.size();
    }

    @Override
    public Object getItem(int position) {
        return codeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        this.pos = position;
        MyViewHolder holder;
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.single_payout, parent, false);
            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        }else
            holder = (MyViewHolder)convertView.getTag();
        // A new formatter is built for every row drawn.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en","US"));
        holder.date.setText(codeList.get(this.pos).date);
        holder.accountNumber.setText(codeList.get(this.pos).accountNumber);
        // The amount string is parsed as a double, e.g. "1234.5" becomes "$1,234.50"; a
        // non-numeric string throws NumberFormatException.
        String amount = format.format(Double.parseDouble(codeList.get(this.pos).amount));
        holder.amount.setText(amount);
        return convertView;
    }

    class MyViewHolder{
        TextView date,amount,accountNumber;
        MyViewHolder(View v){
            date = (TextView) v.findViewById(R.id.tvPayoutDate);
            amount = (TextView) v.findViewById(R.id.tvPayoutAmount);
            accountNumber = (TextView) v.findViewById(R.id.tvPayoutAccountNumber);
        }
    }
}
