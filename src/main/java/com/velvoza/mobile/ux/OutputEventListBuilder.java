/*
 * Flattens the "Outputs" and "Events" sections of a fetched map into one row list for display. In
 * each inner list, the first item's value is the group name and the remaining items are the
 * entries; groups with fewer than two items are dropped. Call addOutputs before addEvents: the
 * outputs header is added only when the list is empty, while events always add their own header.
 */
package com.velvoza.mobile.ux;

import android.content.Context;

import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.Command.ListItem;

import java.util.HashMap;
import java.util.List;

public class OutputEventListBuilder {

	private Context context;
	public OutputEventListBuilder(Context context) {
		this.context = context;
	}
	
	/**
	 * Named output groups are listed in input order, each as a group row followed by its outputs.
	 * A group whose name is empty is held back and listed after the loop under a localized
	 * no-group title. Example: groups [A,a1], ["",x1], [B,b1] give the header, A, a1, B, b1, the
	 * no-group title, then x1.
	 */
	public void addOutputs(List<OutputEventRow> list, HashMap<String, List<List<ListItem>>> data) {
        if (data != null) {
            List<List<ListItem>> outputList = data.get("Outputs");
            if (outputList != null && outputList.size() > 0) {
            	if (list.size() == 0) {
            		list.add(new OutputEventRow(OutputEventRow.TYPE_HEADER, null, context.getString(R.string.oe_header_outputs), false));
            	}
                List<ListItem> groupNoSubitems = null;
                for (List<ListItem> outGroup : outputList) {
                    if (outGroup.size() > 1) {
                        String outGroupName = outGroup.get(0).getValue();
                        if (!"".equals(outGroupName)) {
                        	list.add(new OutputEventRow(outGroupName)); // Output group name
                            for (int outIdx = 1; outIdx < outGroup.size(); outIdx++) {
                                ListItem out = outGroup.get(outIdx);
                                // getName() becomes the row's trigger, getValue() its shown name,
                                // and isFlagged() decides whether the row can be activated.
                                list.add(new OutputEventRow(OutputEventRow.TYPE_OUTPUT, out.getName(), out.getValue(), out.isFlagged()));
                            }
                        } else {
                            groupNoSubitems = outGroup;
                        }
                    }
                }
                
                if (groupNoSubitems != null && groupNoSubitems.size() > 1) {
                	list.add(new OutputEventRow(context.getString(R.string.oe_outputs_no_group)));	// Output group name
                    for (int i = 1; i < groupNoSubitems.size(); i++) {
                        ListItem out = groupNoSubitems.get(i);
                        list.add(new OutputEventRow(OutputEventRow.TYPE_OUTPUT, out.getName(), out.getValue(), out.isFlagged()));
                    }
                }                
            }
        }
	}
	
	/**
	 * Unlike outputs, an event group with an empty name gets no title row; its events simply
	 * follow the previous row, in their input position.
	 */
	public void addEvents(List<OutputEventRow> list, HashMap<String, List<List<ListItem>>> data) {
        if (data != null) {
            List<List<ListItem>> eventsList = data.get("Events");
            if (eventsList != null && eventsList.size() > 0) {
            	list.add(new OutputEventRow(OutputEventRow.TYPE_HEADER, null, context.getString(R.string.oe_header_events), false));
                for (List<ListItem> evGroup : eventsList) {
                    if (evGroup.size() > 1) {
                    	String evGroupName = evGroup.get(0).getValue();
                    	if (!"".equals(evGroupName)) {
                    		list.add(new OutputEventRow(evGroupName));	// Event group name
                    	}
                        for (int evIdx = 1; evIdx < evGroup.size(); evIdx++) {
                            ListItem event = evGroup.get(evIdx);
                            list.add(new OutputEventRow(OutputEventRow.TYPE_EVENT, event.getName(), event.getValue(), event.isFlagged()));
                        }
                    }
                }
            }
        }
	}
}
