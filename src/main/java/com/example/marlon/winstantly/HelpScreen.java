package com.example.marlon.winstantly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the help text whose string resource is named by the extra "message_to_show".
 */
public class HelpScreen extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);

        String name = getIntent().getStringExtra("message_to_show");
        TextView helpText = (TextView)findViewById(R.id.tvHelpText);
        // The extra must name a string resource, such as message_list_help. getIdentifier returns
        // 0 when no resource has that name.
        helpText.setText(getResources().getIdentifier(name, "string", getPackageName()));
    }
}
