/*
 * Lets the user build a bet amount by tapping preset buttons, keeps a running total shown in
 * amtView, and hands that total back to the calling activity as its result. Every button shares
 * one listener: Done returns the total, Clear resets it, and any other button adds the value
 * printed on its own label. onStart also starts WinstantlyService whenever the shared
 * isServiceRunning flag is false.
 */
package com.example.marlon.winstantly;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class Amount extends AppCompatActivity implements View.OnClickListener
{
    //UI references
    Button btnTen, btnTwen, btnFif, btnHun, btnFiv, btnThou, btnDone, btnClear;
    TextView amtView;

    //Global variables
    int total = 0;

    @Override
    protected void onStart()
    {
        super.onStart();

        //Starts the background service if it is not already running
        if (!WinstantlyConstants.isServiceRunning)
        {
            // The Intent goes into the shared WinstantlyConstants field instead of a local, so the
            // started service's Intent stays reachable from other classes; this code reads the
            // flag but never sets it.
            WinstantlyConstants.winstantly_Service = new Intent(this.getApplicationContext(), WinstantlyService.class);
            startService(WinstantlyConstants.winstantly_Service);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount);

        //Set dialog to not close when touched outside
        setFinishOnTouchOutside(false);


        //UI references initialization starts here...
        btnTen = (Button)findViewById(R.id.btnTen);
        btnTwen = (Button)findViewById(R.id.btnTwen);
        btnFif = (Button)findViewById(R.id.btnFif);
        btnHun = (Button)findViewById(R.id.btnHun);
        btnFiv = (Button)findViewById(R.id.btnFiv);
        btnThou = (Button)findViewById(R.id.btnThou);
        btnDone = (Button)findViewById(R.id.btnDone);
        btnClear = (Button)findViewById(R.id.btnClear);
        amtView = (TextView)findViewById(R.id.amtView);
        //UI references initialization stops here...

        //Add events here...
        btnTen.setOnClickListener(this);
        btnTwen.setOnClickListener(this);
        btnFif.setOnClickListener(this);
        btnHun.setOnClickListener(this);
        btnFiv.setOnClickListener(this);
        btnThou.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        btnClear.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnDone)
        {
            // A zero total is refused with a toast instead of a result, so the caller only
            // receives a nonzero sum; pressing Clear and then Done ends up here.
            if (total != 0)
            {
                //Adds the total amount to the intent and returns to the calling activity...
                Intent intent = new Intent();
                // The total is sent as a string, e.g. taps adding 10 and 50 send "60", so the
                // receiver has to parse it back into a number.
                intent.putExtra("amount", total + "");
                setResult(RESULT_OK, intent);
                finish();
            }
            else { Toast.makeText(this, "Please select an amount or use the Back Button on the phone to go back.", Toast.LENGTH_LONG).show(); }
        }
        else if (v.getId() == R.id.btnClear)
        {
            total = 0;
            // The label is rebuilt from total after each change, so it reads "$0" right after
            // Clear.
            amtView.setText("$" + total);
        }
        else
        {
            Button button = (Button) v;
            String amount = (String) button.getText();
            // A label must be a whole number once the "$" is removed, e.g. "$50" adds 50; any
            // other text makes parseInt throw NumberFormatException.
            total += Integer.parseInt(amount.replace("$", ""));
            amtView.setText("$" + total);
        }
    }
}
