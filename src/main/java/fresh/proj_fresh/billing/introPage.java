/*
 * Shows the buy-premium screen and opens initBilling when its purchase button is tapped; back
 * presses are passed to NavStackHandler before the normal back handling.
 */
package fresh.proj_fresh.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.utils.NavStackHandler;

public class introPage extends Activity {
    Context mContext;

    @Override
    public void onBackPressed(){
        NavStackHandler.handleBackPress();
        super.onBackPressed();
    }
    public void onCreate(Bundle savedInstanceState){
        // Kept so the click listener below can build its Intent from this activity.
        mContext=this;
        super.onCreate(savedInstanceState);
        
        // The up arrow is enabled only when an action bar exists; any exception here is ignored so
        // the layout still loads.
        try{if(getActionBar()!=null){getActionBar().setDisplayHomeAsUpEnabled(true);}}catch(Exception e){}
        
        setContentView(R.layout.activity_buypremium_tabhome);
        TextView buttonBuyPremium = (TextView) findViewById(R.id.button_purchase);
        buttonBuyPremium.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent goPayUsMonies = new Intent(mContext,initBilling.class);
                startActivity(goPayUsMonies);
            }

        });
    }
}
