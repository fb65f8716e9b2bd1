/*
 * Shows one investigation's details by hosting an InvestigationDetailsFragment in a screen with a
 * toolbar and an up button. onCreate hands the serialized investigation from the intent's
 * investigationItem extra to the fragment under the key investigation, and onChecked stores the
 * checked state it receives.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;

/**
 * Investigation details activity, it shows details of the specific investigation.
 */
public class InvestigationDetailsActivity extends LocalizedActivity implements CheckedListener {
    private boolean detailsVisible = false;
	
	/** Called when the activity is created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the alarm details layout, whose alarm_details_fragment container receives the
		// fragment.
		setContentView(R.layout.alarm_details_form);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle args = new Bundle();
		Intent intent= getIntent();
		// The extra is passed through unchanged; when it is absent, null is stored under the key.
		args.putSerializable("investigation", intent.getSerializableExtra("investigationItem"));			
		InvestigationDetailsFragment investigationFragment = new InvestigationDetailsFragment();
		investigationFragment.setArguments(args);
	    getSupportFragmentManager().beginTransaction()
        .replace(R.id.alarm_details_fragment, investigationFragment)
        .commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Fills the options menu from menu_investigation_details.
		getMenuInflater().inflate(R.menu.menu_investigation_details, menu);
		return true;
	}

	@Override
	public void onChecked(boolean isChecked) {
		detailsVisible = isChecked;		
	}
}
