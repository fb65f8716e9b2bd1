/*
 * Holds one command exchanged with the server: either a request being built with input parameters,
 * or a parsed response with output parameters and item lists. Header values are kept as plain
 * fields: sequence number, type, name, result, error code and error text. Optional binary data
 * arrives Base64 encoded. The collections start empty and are filled through the add methods, and
 * the getters return the live collections rather than copies. The nested SubItem, DataItem and
 * ExportSubItem types model the entries of those lists.
 */
package com.velvoza.mobile.network;

import android.util.Base64;

import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.SearchResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Command {
    private int seq = 0;                        // Sequence number of the command message, id
    private String type = null;                 // Type of the command, e.g. Response
    private String name = null;                 // Name of the command message
    private String result = null;               // Result of the command, e.g. Error
    private int errorCode = 0;                  // Occurred error code
    private String errorString = null;          // Occurred error description
    private String description = null;
    private HashMap<String, String> inputParams = new HashMap<String, String>();                // Command parameters
    private HashMap<String, String> outputParams = new HashMap<String, String>();               // Response parameters
    private List<ConfigItem> communicationItems = new ArrayList<ConfigItem>();
    /**
     * A Vector, so each single add or read is synchronized, unlike the other lists here.
     */
    private Vector<SubItem> subItems = new Vector<SubItem>();                                   // List of sub items in a response message
    private List<RecentHistoryDialog.RecordHistoryItem> historyEntries = new ArrayList<RecentHistoryDialog.RecordHistoryItem>();        // List of record history items in a response message
    private List<List<DataItem>> outputItems = new ArrayList<List<DataItem>>();                 // List of DataItem's all together in a response message
    private List<List<DataItem>> eventItems = new ArrayList<List<DataItem>>();                  // List of DataItem for events
    private List<ExportSubItem> exportItems = new ArrayList<ExportSubItem>();
    private List<SearchResult> communicationEvents = new ArrayList<SearchResult>();
    private byte[] data = null;                 // Extra data attached to the response command
    
    public Command() {
        
    }
    
    /**
     * The type comes first and the command name second; result and error stay null.
     */
    public Command(String type, String command) {
        this.name = command;
        this.type = type;
    }
    
    /**
     * Sets the error text only; errorCode stays 0.
     */
    public Command(String type, String result, String error) {
        this.type = type;
        this.result = result;
        this.errorString = error;
    }
    
    /**
     * Builds an error response carrying only a code. Its name and error text stay null, so
     * toString shows error_code but no error_string.
     */
    public Command(int error) {
        this.type = "Response";
        this.result = "Error";
        this.errorCode = error;
    }
    
    // Setters
    public void setSeq(int value) {
        seq = value;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setResult(String result) {
        this.result = result;
    }
    
    public String getResult() {
        return result;
    }
    
    public void setErrorCode(int error) {
        errorCode = error;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public void setErrorString(String error) {
        errorString = error;
    }
    
    public String getErrorString() {
        return errorString;
    }

    public void setEncodedData(String src) {
        // Data is cleared before decoding. A null source, or a decode that throws on malformed
        // Base64, therefore leaves data null rather than holding the previous bytes.
        data = null;
        if (src == null) {
            return;
        }
        
        data = Base64.decode(src, Base64.DEFAULT);
    }
    
    // Command parameters methods
    public void addInputParam(String key, String value) {
        // A repeated key overwrites the old entry, so the last value added for a key wins.
        inputParams.put(key, value);
    }
    
    public HashMap<String, String> getInputParams() {
        // Returns the map itself, so the caller's changes show up in this command and in toString.
        return inputParams;
    }
    
    // Response parameters methods
    public void addOutputParam(String key, String value) {
        outputParams.put(key, value);
    }
    
    public HashMap<String, String> getOutputParams() {
        return outputParams;
    }

    // SubItems methods
    public void addSubItem(SubItem item) {
        subItems.addElement(item);
    }

    public void addCommunicationItem(ConfigItem item) {
        this.communicationItems.add(item);
    }

    public List<ConfigItem> getCommunicationItems() {
        return this.communicationItems;
    }
    
    public void addHistoryEntry(RecentHistoryDialog.RecordHistoryItem item) {
        historyEntries.add(item);
    }

    public List<RecentHistoryDialog.RecordHistoryItem> getHistoryEntries() {
        return historyEntries;
    }
    
    /**
     * Each call appends one whole group of data items as a single entry, so toString counts
     * groups, not single items.
     */
    public void addOutputItems(List<DataItem> items) {
        outputItems.add(items);
    }

    public void addEventItems(List<DataItem> items) {
        eventItems.add(items);
    }

    public void addExportItem(ExportSubItem item) {
        exportItems.add(item);
    }

    @Override
    public String toString()
    {
        // Builds a one-line summary for logging. Example: seq 3, name "Login", type "Response",
        // result "Error", code 5 and no other data give "Command { seq: 3, name: Login, type:
        // Response, result: Error, error_code: 5 }".
        StringBuilder builder = new StringBuilder("Command {");
        builder.append(" seq: ")
            .append(seq)
            .append(", name: ")
            .append(name)
            .append(", type: ")
            .append(type)
            .append(", result: ")
            .append(result);
        
        // Error code and text are printed only when result is exactly "Error"; a null result
        // prints as "null" above.
        if("Error".equals(result)) {
            builder.append(", error_code: ")
                .append(errorCode);
            if(errorString != null) {
                builder.append(", error_string: ")
                    .append(errorString);                
            }
        }
        // Empty collections are skipped. Maps are printed with their entries, while the item lists
        // report only their size. History, communication, export entries and data never appear.
        if(inputParams != null && inputParams.size() > 0) {
            builder.append(", inputParams: { ")
                .append(inputParams)
                .append(" }");
        }
        if(outputParams != null && outputParams.size() > 0) {
            builder.append(", outputParams: { ")
                .append(outputParams)
                .append(" }");
        }
        if(subItems != null && subItems.size() > 0) {
            builder.append(", subItems size: ")
                .append(subItems.size());
        }
        if(outputItems != null && outputItems.size() > 0) {
            builder.append(", output_items size: ")
                .append(outputItems.size());
        }
        if(eventItems != null && eventItems.size() > 0) {
            builder.append(", events_items size: ")
                .append(eventItems.size());
        }
        builder.append(" }");

        return builder.toString();
    }

    /**
     * SubItem class, to be used to get the parameters for a sub item
     */
    public static class SubItem implements Serializable {
        private String id;
        private String name;
        private String type;
        private int count = 0;
        private int width = 0;
        private int height = 0;
        
        /**
         * count is parsed as a decimal integer. A null or unparsable value such as "12a" leaves it
         * at 0 without an error, and a leading sign is accepted, so "-3" gives -3.
         */
        public SubItem(String id, String name, String type, String count) {
            this.id = id;
            this.name = name;
            this.type = type;
            if(count != null) {
                try {
                    int n = Integer.parseInt(count);
                    this.count = n;
                } catch(Exception ex) {
                }
            }
        }
        
        /**
         * Each value is parsed on its own. With width "5" and height "abc", width becomes 5 and
         * height keeps its previous value.
         */
        public void setSourceSize(String width, String height) {
            if(width != null) {
                try {
                    int n = Integer.parseInt(width);
                    this.width = n;
                } catch(Exception ex) {
                }
            }
            if(height != null) {
                try {
                    int n = Integer.parseInt(height);
                    this.height = n;
                } catch(Exception ex) {
                }
            }
        }
    }
    
    /**
     * DataItem class, to be used to get the parameters for a data item
     */
    public class DataItem {
        private String key;
        private String value;
        private String unit;
        private int priority = 1;
        
        /**
         * Lets the caller choose the priority.
         */
        protected DataItem(int priority, String key, String value, String unit) {
            this.priority = priority;
            this.key = key;
            this.value = value;
            this.unit = unit;
        }
        
        /**
         * Priority keeps its default of 1. DataItem is a non-static inner class, so it must be
         * created through a Command instance, e.g. cmd.new DataItem(key, value, unit).
         */
        public DataItem(String key, String value, String unit) {
            this.key = key;
            this.value = value;
            this.unit = unit;
        }
    }

    /**
     * Describes one export entry of a response. It is also a non-static inner class, so each
     * instance belongs to a Command. All fields are set once by the constructor and exposed only
     * through getters.
     */
    public class ExportSubItem {
        private String id;
        private String name;
        private String cameraId;
        private String cameraName;
        private String exportType;
        private long startTime = -1L;
        private long endTime = -1L;
        private long queuedTime = -1L;
        private long completedTime = -1L;
        private long size = -1L;
        private String user;
        private String thumbnailLink;
        private String link;
        private int state = 0;

        /**
         * Near the end, parameter order differs from field order: state comes before link.
         */
        public ExportSubItem(String id, String name, String cameraId, String cameraName, String exportType, long startTime, long endTime, long queuedTime, long completedTime, long size, String user, String thumbnailLink, int state, String link)
        {
            this.id = id;
            this.name = name;
            this.cameraId = cameraId;
            this.cameraName = cameraName;
            this.exportType = exportType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.queuedTime = queuedTime;
            this.completedTime = completedTime;
            this.size = size;
            this.user = user;
            this.thumbnailLink = thumbnailLink;
            this.state = state;
            this.link = link;
        }

        public String getId()
        {
            return this.id;
        }

        public String getName()
        {
            return this.name;
        }

        public String getExportType()
        {
            return this.exportType;
        }

        public String getUser()
        {
            return this.user;
        }

        public String getCameraId()
        {
            return this.cameraId;
        }

        public String getCameraName()
        {
            return this.cameraName;
        }

        public String getThumbnailLink()
        {
            return this.thumbnailLink;
        }

        public String getLink()
        {
            return this.link;
        }

        public int getState()
        {
            return this.state;
        }

        public long getStartTime()
        {
            return this.startTime;
        }

        public long getEndTime()
        {
            return this.endTime;
        }

        public long getQueuedTime()
        {
            return this.queuedTime;
        }

        public long getCompletedTime()
        {
            return this.completedTime;
        }

        public long getSize()
        {
            return this.size;
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder("ExportSubItem[");
            builder.append(" Name: ").append(getName());
            builder.append(", Id: ").append(getId());
            builder.append(", ExportType: ").append(getExportType());
            builder.append(", Size: ").append(getSize());
            builder.append(", User: ").append(getUser());
            builder.append(", State: ").append(getState());
            builder.append(", StartTime: ").append(getStartTime());
            builder.append(", EndTime: ").append(getEndTime());
            builder.append(", QueuedTime: ").append(getQueuedTime());
            builder.append(", CompletedTime: ").append(getCompletedTime());
            builder.append(", CameraName: ").append(getCameraName());
            builder.append(", CameraId: ").append(getCameraId());
            builder.append(", Link: ").append(getLink());
            // super.toString() here is Object's, so the text ends with the class name and identity
            // hash after "] ".
            builder.append(", ThumbnailLink: ").append(getThumbnailLink()).append("] ").append(super.toString());

            return builder.toString();
        }
    }
}
