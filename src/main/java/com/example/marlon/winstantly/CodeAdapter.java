/*
 * Shows queued bets (SingleCode items) in rows from listview_layout and, when a non-null button
 * string is passed, lets each row's delete button remove its item after a Yes/No confirmation.
 * After a delete it recounts total from the remaining numeric amounts and writes it into the
 * saleTotal TextView the caller supplied, so the adapter and the owning screen share both the list
 * and that label. Amounts that parse as numbers are shown as US currency; any other amount text is
 * shown unchanged.
 */
package com.example.marlon.winstantly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

class CodeAdapter extends BaseAdapter
{
    Context context;
    ArrayList<SingleCode> codeList;
    /**
     * Only whether this is null matters: any non-null value shows the delete buttons, and null
     * hides them.
     */
    String showButton;
    TextView saleTotal;
    /**
     * Starts as the caller's value but is replaced by a full recount after each delete.
     */
    double total;
    int pos;

    CodeAdapter(Context context, ArrayList<SingleCode> codes, String button, TextView saleTotal, double total)
    {
        this.context  =   context;
        this.codeList =   codes;
        this.showButton = button;
        this.saleTotal = saleTotal;
        this.total = total;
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
    public View getView(final int delPos, View convertView, ViewGroup parent)
    {
        MyViewHolder holder;
        // delPos is final so the click listeners below capture the position this row was bound to.
        pos = delPos;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_layout, parent, false);
            holder  =   new MyViewHolder(convertView);
            convertView.setTag(holder);
        }
        else { holder = (MyViewHolder) convertView.getTag(); }

        //Set up the dollar and cents
        Locale locale = new Locale("en", "US");
        NumberFormat ccFormatter = NumberFormat.getCurrencyInstance(locale);

        //Set page contents and data here...
        holder.gameType.setText(codeList.get(pos).gameType);

        // isNumeric guards the parse, e.g. "3" shows as "$3.00", while a non-numeric label is
        // shown word for word.
        if (isNumeric(codeList.get(pos).amount)) { holder.amount.setText(ccFormatter.format(Double.parseDouble(codeList.get(pos).amount))); }
        else { holder.amount.setText(codeList.get(pos).amount); }
        holder.number.setText(codeList.get(pos).number);

        //Event when you want to delete a queued bet
        if (showButton != null)
        {
            holder.delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Alert!");

                    builder.setMessage("Do you want delete this item?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                public void onClick(final DialogInterface dialog, final int id)
                                {
                                    // Removes by the captured position; the notify calls then make
                                    // the list redraw with the shifted positions.
                                    codeList.remove(delPos);
                                    notifyDataSetChanged();
                                    notifyDataSetInvalidated();
                                    // The total is reset and recounted instead of reduced by the
                                    // removed amount, so non-numeric amounts never enter the sum;
                                    // e.g. remaining amounts "2", "3.5" and "x" give 5.5.
                                    total = 0.0;

                                    //Recomputes the sales total from the remaining items with a numeric amount...
                                    for (SingleCode code : codeList) { if (isNumeric(code.amount)) { total += Double.parseDouble(code.amount); } }
                                    saleTotal.setTextColor(Color.parseColor("#5dca60"));
                                    saleTotal.setBackgroundColor(Color.parseColor("#ffffff"));

                                    // The total is joined as a raw double, not through the
                                    // currency formatter, so 5.5 shows as "Sale Total: $5.5".
                                    saleTotal.setText("Sale Total: $" + total);
                                }
                            })

                            .setNegativeButton("No", new DialogInterface.OnClickListener()
                            {
                                public void onClick(final DialogInterface dialog, final int id)
                                {
                                    // No only closes the dialog; the list and the total stay as
                                    // they were.
                                    dialog.cancel();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        else { holder.delete.setVisibility(View.GONE); }

        return convertView;
    }

    /**
     * Returns true exactly when Double.parseDouble accepts the string, so values such as "1e3" or
     * "NaN" count as numeric; a null string raises NullPointerException, which this catch does not
     * cover.
     */
    public static boolean isNumeric(String string)
    {
        try { Double.parseDouble(string); }
        catch (NumberFormatException nfe) { return false; }
        return true;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    class MyViewHolder
    {
        /**UI references initialization**/
        TextView gameType, number, amount;
        Button delete;

        MyViewHolder(View v)
        {
            gameType  =   (TextView)v.findViewById(R.id.tvGameType);
            number    =   (TextView)v.findViewById(R.id.tvNumber);
            amount    =   (TextView)v.findViewById(R.id.tvAmount);
            // Every row has this button; getView hides it when showButton is null.
            delete    =   (Button)v.findViewById(R.id.btnDelete);
        }
    }
}
