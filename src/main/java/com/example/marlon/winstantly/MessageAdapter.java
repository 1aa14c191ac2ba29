/*
 * Binds a list of SingleMessage items to rows inflated from single_message, showing each item's
 * date, sender and text. A newly inflated row gets a MyViewHolder stored as its tag. A recycled
 * row gets its holder back from the tag, so the three findViewById lookups run only once per row
 * view.
 */
package com.example.marlon.winstantly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class MessageAdapter extends BaseAdapter
{
    Context context;
    /**
     * Held by reference, so changes to this list show up once the list view asks for rows again.
     */
    ArrayList<SingleMessage> codeList;
    /**
     * Overwritten on every getView call, so it holds only the most recently requested position.
     */
    int pos;

    MessageAdapter(Context context, ArrayList<SingleMessage> codes)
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
        // The id is just the index, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyViewHolder holder;
        pos = position;

        // A null convertView means there is no row to recycle, so a new row is inflated without
        // attaching it to the parent.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.single_message, parent, false);
            holder  =   new MyViewHolder(convertView);
            convertView.setTag(holder);
        }
        else { holder = (MyViewHolder) convertView.getTag(); }

        //Set page contents and data here...
        holder.date.setText(codeList.get(pos).date);
        holder.sentBy.setText(codeList.get(pos).sent_by);
        holder.message.setText(codeList.get(pos).message);

        return convertView;
    }

    class MyViewHolder
    {
        /**UI references initialization**/
        TextView date, sentBy, message;

        MyViewHolder(View v)
        {
            date    =   (TextView)v.findViewById(R.id.tvMessageDate);
            sentBy  =   (TextView)v.findViewById(R.id.tvMessageSentBy);
            message =   (TextView)v.findViewById(R.id.tvMessageText);
        }
    }
}
