/*
 * Shows a dialog of check boxes, one per access-control event category in the loaded system
 * configuration, each pre-checked from the shared event filter. The categories are sorted before
 * the boxes are built, because each box's id is its item's index in that sorted list, and Done
 * later reads the same list through those ids. Done writes every box's state into the filter,
 * saves it, notifies the target fragment and then reloads the configuration in the background. If
 * no configuration is loaded, the dialog shows an error toast, starts a reload and dismisses
 * itself.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velvoza.mobile.AcEventFilter;
import com.velvoza.mobile.ItemList;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.Collections;
import java.util.Comparator;

public class EventsFilterDialog extends DialogFragment
{
	private MainApplication application;
	
	/**
	 * The arguments bundle is empty, and the style is set here so that it applies when the dialog
	 * is created.
	 */
	static EventsFilterDialog newInstance()
	{
		EventsFilterDialog f = new EventsFilterDialog();

		Bundle args = new Bundle();
		f.setArguments(args);
		f.setStyle(STYLE_NORMAL, R.style.Dialog);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_filter_dialog, container, false);

        // Captured as final so the Done listener updates the same filter instance that supplied
        // the initial check states.
        final AcEventFilter filter = AcEventFilter.get();
        application = (MainApplication)getActivity().getApplication();
        final ItemList list = application.loadSystemConfig();
        
        final LinearLayout eventsList = (LinearLayout)view.findViewById(R.id.events_list);
        

        // The view is still returned after dismissing, since onCreateView must return one.
        if (list == null || list.items == null || list.items.isEmpty()) {
        	Toast toast = DialogUtils.makeToast(getActivity(), getString(R.string.error_filter_settings), Toast.LENGTH_SHORT);
        	toast.show();

        	reloadSettings();
        	
        	dismiss();
        	return view;
        }
        
        if(list.items!=null)
        {
        	// The category with this id is always listed first, the rest by name.
        	Collections.sort(list.items, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareCategories((ConfigItem)lhs, (ConfigItem)rhs);
				}

				public int compareCategories(ConfigItem lhs, ConfigItem rhs) {
					// Items without a category name sort after all named items.
					String lName = lhs == null ? null : lhs.getProperty("AccessControlEventCategoryName");
					String rName = rhs == null ? null : rhs.getProperty("AccessControlEventCategoryName");
					if(lName == null || rName == null)
						return lName == null ? (rName == null ? 0 : 1) : -1;
					
					boolean lFirst = lhs.getUuid().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf");
					boolean rFirst = rhs.getUuid().toString().equals("a5e0aad1-d86f-4c61-a768-84889107dfbf");
					// A match on the id outranks the name, so a matching item sorts first even if
					// its name would otherwise sort last.
					if(lFirst != rFirst)
						return lFirst ? -1 : 1;
					
					return lName.compareToIgnoreCase(rName);
				}
			});
        	
        	// Only items with a non-empty name get a box, so ids can have gaps: if only items 0
        	// and 2 are named, the boxes get ids 0 and 2.
        	for(int i = 0; i < list.items.size(); i++)
	        {
	        	ConfigItem item = list.items.get(i);
	        	String eventTypeName = item.getProperty("AccessControlEventCategoryName");
	        	if(eventTypeName != null && !eventTypeName.isEmpty())
	        		addCheckBox(eventsList, i, eventTypeName, filter.isEnabled(item.getUuid()));
	        }
        }
        
        Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Cancelling leaves the filter unchanged.
                getDialog().cancel();
            }
        });

        Button btnDone = (Button)view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Any child that is not a CheckBox is skipped.
                int count = eventsList.getChildCount();
                
                for(int i = 0; i < count; i++)
                {
                	View child = eventsList.getChildAt(i);
                	
                	if(child instanceof CheckBox)
                	{
                		CheckBox checkBox = (CheckBox)child;
                		
                		// The check box id is the item's index in the list.
                		ConfigItem configItem = list.items.get(checkBox.getId());
                		filter.setEnabled(configItem.getUuid(), checkBox.isChecked());
                	}
                }
                
                // The items passed to save come from a fresh loadSystemConfig call, not from the
                // sorted list used above.
                filter.save(getActivity(), application.loadSystemConfig().items);
                
                // Request code 10 with RESULT_OK; the caller must have set a target fragment
                // before showing the dialog.
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, null);
                
                getDialog().dismiss();
                reloadSettings();
            }
        });
        
        getDialog().setTitle(R.string.events_filters_dialog_title);

        return view;
    }

	/**
	 * Runs getSystemConfig on a separate thread named ReloadingSettings and returns at once,
	 * without waiting for the reload to finish.
	 */
	private void reloadSettings() {
		Thread thread = new Thread("ReloadingSettings")
    	{
			public void run() 
			{
				// Reload the system configuration.
				application.getSystemConfig();
				
				super.run();
			}
			
		};
		
		thread.start();
	}
	
	private void addCheckBox(LinearLayout eventsList, int id, String eventName, boolean isChecked)
	{
		CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setId(id);
        checkBox.setText(eventName);
        checkBox.setChecked(isChecked);
        Resources r = getResources();
        
        // getDimension returns pixels, and dividing by density gives dp, which is then used as an
        // sp size: 24px at density 1.5 gives 16sp, truncated to an int.
        float px = r.getDimension(R.dimen.text_size_big);
		float dp = px / r.getDisplayMetrics().density;
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)dp);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        float spacing = r.getDimension(R.dimen.alarm_filter_dialog_list_item_margin);
        // The pixel value from getDimension is treated as dp and scaled by density again, so 8px
        // at density 2 becomes 16px.
        int spaceInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, r.getDisplayMetrics());
        // Only a bottom margin is set, which spaces the boxes vertically.
        params.setMargins(0, 0, 0, spaceInPixels);
        checkBox.setLayoutParams(params);
        eventsList.addView(checkBox);
	}
	
}
