/*
 * Shows a dialog-styled screen with three partner sections, each with a button that opens a fixed
 * web address through LinkOpener. All setup happens in onCreate: window styling, layout inflation,
 * toolbar, click listeners, and then an optional scroll to one section. The caller chooses that
 * section with a boolean intent extra, and only when the activity is first created.
 */
package com.lantenex.MoneyControl.UI.Common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.lantenex.util.web.link.LinkOpener;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;

public class PartnerToolsActivity extends AppCompatActivity {
    /**
     * Section containers looked up once in onCreate and used only as scroll targets.
     */
    private View taxfixContainer;
    private View clarkContainer;
    private View aboalarmContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup runs before the layout is inflated.
        MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);

        setTitle(R.string.LOC_PartnerTools_Title);
        setContentView(R.layout.activity__partnertools);

        final ScrollView scrollview = (ScrollView) findViewById(R.id.scrollView);

        taxfixContainer = findViewById(R.id.taxfixContainer);
        clarkContainer = findViewById(R.id.clarkContainer);
        aboalarmContainer = findViewById(R.id.aboalarmContainer);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button taxfixButton = (Button) findViewById(R.id.taxfixButton);
        taxfixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener uses the application context and a hard-coded address tagged with
                // the Android platform.
                LinkOpener.openUrl(getApplicationContext(), "https://finance-app.example/goto/taxfix?os=android");
            }
        });

        Button clarkButton = (Button) findViewById(R.id.clarkButton);
        clarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openUrl(getApplicationContext(), "https://finance-app.example/goto/clark?os=android");
            }
        });

        Button aboalarmButton = (Button) findViewById(R.id.aboalarmButton);
        aboalarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.openUrl(getApplicationContext(), "https://finance-app.example/goto/aboalarm_check?os=android");
            }
        });

        if(savedInstanceState == null) // Only scroll on creation of activity, not on restore (e.g. rotation change)
        {
            Intent intent = getIntent();

            // A null intent or an absent extra gives false, so a plain launch scrolls nowhere.
            boolean scrollToTaxfix = intent != null && intent.getBooleanExtra("PARTNERTOOLS_SHOW_TAXFIX_EXTRA", false);
            boolean scrollToClark = intent != null && intent.getBooleanExtra("PARTNERTOOLS_SHOW_CLARK_EXTRA", false);
            boolean scrollToAboalarm = intent != null && intent.getBooleanExtra("PARTNERTOOLS_SHOW_ABOALARM_EXTRA", false);

            // The else-if chain sets a precedence: if both the first and second extras are true,
            // only the first section is brought into view.
            if( scrollToTaxfix == true )
            {
                // Asking the parent to treat the container as the focused child passes the request
                // up the view tree, and a ScrollView ancestor scrolls so that the container is
                // visible.
                taxfixContainer.getParent().requestChildFocus(taxfixContainer, taxfixContainer);
            }
            else if( scrollToClark == true )
            {
                clarkContainer.getParent().requestChildFocus(clarkContainer, clarkContainer);
            }
            else if( scrollToAboalarm == true )
            {
                aboalarmContainer.getParent().requestChildFocus(aboalarmContainer, aboalarmContainer);
            }
        }
    }
}
