/*
 * Collects a bet's number and quantity from text fields and its amount from the Amount screen.
 * Amount is started for a result with request code 200, and the "amount" extra it returns becomes
 * the amount button's text. Done validates all three values and lists every missing one in a
 * toast. If none is missing, it returns them as string extras with RESULT_OK and finishes. The
 * gameType extra only labels the screen.
 */
package com.example.marlon.winstantly;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Picks the number, the quantity and (on the Amount screen) the amount of a bet for PlayGame,
 * which reads them as the string extras "number", "quantity" and "amount".
 */
public class Number extends AppCompatActivity implements View.OnClickListener
{
    //UI references
    TextView gameType;
    EditText number, quantity;
    Button btnAmount, btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number);

        gameType = (TextView)findViewById(R.id.tvNumberGameType);
        number = (EditText)findViewById(R.id.etNumber);
        quantity = (EditText)findViewById(R.id.etNumberQuantity);
        btnAmount = (Button)findViewById(R.id.btnNumberAmount);
        btnDone = (Button)findViewById(R.id.btnNumberDone);

        gameType.setText(getIntent().getStringExtra("gameType"));

        btnAmount.setOnClickListener(this);
        btnDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnNumberAmount)
        {
            // Request code 200 is what onActivityResult checks, so results from any other request
            // are ignored.
            startActivityForResult(new Intent(this, Amount.class), 200);
        }
        else
        {
            String error = "";
            if (number.getText().toString().length() == 0) error += "The Number is required\n";
            if (quantity.getText().toString().length() == 0) error += "The Quantity is required\n";

            // The amount button starts with the one-character text "$" until an amount is picked
            if (btnAmount.getText().toString().length() == 1) error += "The Amount is required\n";

            // Every missing field is reported at once, for example "The Number is required\nThe
            // Amount is required\n" when only the quantity was entered.
            if (error.equals(""))
            {
                Intent intent = new Intent();
                intent.putExtra("number", number.getText().toString());
                intent.putExtra("quantity", quantity.getText().toString());
                // Passes the button text exactly as Amount returned it; AmountTest shows that
                // value without a dollar sign, for example "60".
                intent.putExtra("amount", btnAmount.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
            else { Toast.makeText(this, error, Toast.LENGTH_LONG).show(); }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Leaving Amount with Back gives a result other than RESULT_OK, so the button keeps its
        // previous text.
        if (resultCode == RESULT_OK && requestCode == 200 && data != null)
        {
            btnAmount.setText(data.getStringExtra("amount"));
        }
    }
}
