/*
 * Binds an ArrayList of MyUser records to rows of the single_user layout for a list view. Rows are
 * reused: a new row gets a MyViewHolder stored in its tag, and a recycled row takes its holder
 * back from there. Credit and winnings strings are parsed and shown as en-US currency.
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

class UserListAdapter extends BaseAdapter {

    Context context;
    ArrayList<MyUser> codeList;
    /**
     * Overwritten on every getView call, so it only holds the position most recently bound.
     */
    int pos;
    String userID;
    Locale locale = new Locale("en", "US");
    NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

    UserListAdapter(Context context, ArrayList<MyUser> codeList, String userID) {
        this.context = context;
        this.codeList = codeList;
        this.userID = userID;
    }

    @Override
    public int getCount() {
        return codeList.size();
    }

    @Override
    public Object getItem(int i) {
        return codeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids move when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        pos = position;
        MyViewHolder holder;
        View row = convertView;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // created once.
        if(row==null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.single_user, parent, false);
            holder = new MyViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (MyViewHolder)row.getTag();
        }
        holder.username.setText(codeList.get(pos).username);
        holder.account_number.setText(codeList.get(pos).account_number);
        holder.email.setText(codeList.get(pos).email);
        // Credit and winnings must be numeric strings; e.g. "7.5" shows as "$7.50", while other
        // text throws NumberFormatException out of getView.
        holder.credit.setText(currencyFormatter.format(Double.parseDouble(codeList.get(pos).credit)));
        holder.winnings.setText(currencyFormatter.format(Double.parseDouble(codeList.get(pos).winnings)));
        holder.last_active.setText(codeList.get(pos).last_activity);

        return row;

    }

    /**
     * Caches the row's six view lookups so a recycled row skips findViewById.
     */
    class MyViewHolder{
        TextView username, account_number, email, credit, winnings, last_active;

        MyViewHolder(View v){
            username = (TextView)v.findViewById(R.id.tvListUsername);
            account_number = (TextView)v.findViewById(R.id.tvListAccountNumber);
            email = (TextView)v.findViewById(R.id.tvListEmailAddress);
            credit = (TextView)v.findViewById(R.id.tvListCredit);
            winnings = (TextView)v.findViewById(R.id.tvListWinnings);
            last_active = (TextView)v.findViewById(R.id.tvListLastActive);
        }
    }
}
