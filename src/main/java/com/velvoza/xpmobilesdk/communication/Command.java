/*
 * Data holder shared by outgoing requests and parsed server replies. It holds a type, name,
 * sequence number, result, and error code and string, plus input and output parameter maps, config
 * items, result sub-items, time ranges, lists of output and event items, export sub-items, decoded
 * binary data and an extra map. Fields are filled through the add and set methods while a reply is
 * read. Every getter returns the field itself rather than a copy, so a change made by one caller
 * is seen by all holders of the same Command. ResultItem and ItemGroup are static nested types;
 * ListItem and ExportSubItem are inner classes and need an enclosing Command to be created.
 */
package com.velvoza.xpmobilesdk.communication;

import android.util.Base64;

import com.velvoza.xpmobilesdk.TimeRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Command is a universal class used for both incoming and outgoing messages. It
 * gives a unique interface to the request-response, result-callback classes of
 * messages used in the SDK. The same class is used to deliver the responses from
 * the servers.
 */
public class Command {

    private String requestId = null;
    /**
     * Zero until setSeq is called; toString always prints it.
     */
    private int seq = 0;
    private String type = null;
    private String name = null;
    private String result = null;
    private String errorString = null;
    /**
     * Zero by default; it has meaning when result is "Error", which is also the only time toString
     * prints it.
     */
    private int errorCode = 0;
    /**
     * The parameter maps start empty and never null, so add calls need no null check; adding a
     * name that is already present replaces its earlier value.
     */
    private HashMap<String, String> inputParams = new HashMap<String, String>();
    private HashMap<String, String> outputParams = new HashMap<String, String>();
    private List<ConfigItem> commandItems = new ArrayList<ConfigItem>();
    private Vector<ResultItem> subItems = new Vector<ResultItem>();
    private List<TimeRange> timeRanges = new ArrayList<TimeRange>();
    /**
     * Each element is one whole list of ListItem added by addOutputItems, so size() counts lists,
     * not items.
     */
    private List<List<Command.ListItem>> outputItems = new ArrayList<List<Command.ListItem>>();
    private List<List<Command.ListItem>> eventItems = new ArrayList<List<Command.ListItem>>();
    private List<ExportSubItem> exportSubItems = new ArrayList<ExportSubItem>();
    private byte[] binaryData = null;
    /**
     * Starts as an empty map, but setExtraParams may replace it with any map, including null.
     */
    private Map<String, String> extraParams = new HashMap<String, String>();

    /**
     * Leaves every string field null and seq and errorCode at 0, for callers that fill the fields
     * through setters.
     */
    public Command() {}

    /**
     * Builds an error reply directly: type "Response", result "Error" and the given code, with
     * name and error string left null.
     */
    public Command(int errorCode) {
    	type = "Response";
    	result = "Error";
    	this.errorCode = errorCode;
    }

    /**
     * Used for outgoing requests: type and name are set, and the result and error fields stay null
     * and 0.
     */
    public Command(String type, String commandName) {
        this.name = commandName;
        this.type = type;
    }

    /**
     * For replies that carry a result and error text but no command name; errorCode stays 0.
     */
    public Command(String type, String result, String errString) {
        this.type = type;
        this.result = result;
        this.errorString = errString;
    }

    /**
     * Set Command sequence number
     * @param seq
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }
    
    /**
     * This method can be useful to track and identify the separate commands.
     * @return The request sequence number in the Command object.
     */
    public int getSeq() {
        return seq;
    }

    /**
     * Get command type, e.g. Response.
     * @return The command type.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return The name of the command
     */
    public String getName() {
        return name;
    }

    public void setName(String cmd) {
        this.name = cmd;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * @return Results of the request, e.g. Error.
     */
    public String getResult() {
        return this.result;
    }

    public void setErrorCode(int code) {
        this.errorCode = code;
    }

    /**
     * If result string is "Error", it can be interpreted using error code.
     * @return Error code of the request.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorString(String str) {
        this.errorString = str;
    }

    /**
     * @return Error string of the request.
     */
    public String getErrorString() {
        return this.errorString;
    }

    public void setBinaryData(String d) {
        // Clearing first means a null argument erases earlier data instead of keeping it.
        binaryData = null;
        if (d != null) {
            // Flags 0 is Android's default Base64 mode. Malformed input makes Base64.decode throw
            // IllegalArgumentException, and binaryData is then left null because of the line
            // above.
            binaryData = Base64.decode(d, 0);
        }
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public void addInputParam(String name, String value) {
        inputParams.put(name, value);
    }

    public HashMap<String, String> getInputParams() {
        return inputParams;
    }

    public void addOutputParam(String name, String value) {
        outputParams.put(name, value);
    }

    /**
     * @return The returned parameters related to the results of the result.
     */
    public HashMap<String, String> getOutputParams() {
        return outputParams;
    }

    public void addSubItem(ResultItem item) {
        // Vector's methods are synchronized, unlike the ArrayLists used for the other collections.
        this.subItems.addElement(item);
    }

    /**
     * @return The sub-items of the command.
     */
    public Vector<ResultItem> getSubItems() {
        return subItems;
    }

    public void addCommandItem(ConfigItem ci) {
        this.commandItems.add(ci);
    }

    /**
     * @return The command items.
     */
    public List<ConfigItem> getCommandItems() {
        return this.commandItems;
    }

    /**
     * Ranges are appended as given; TimeRange has already ordered each range's start before its
     * end.
     */
    public void addTimeRange(TimeRange range) {
        this.timeRanges.add(range);
    }

    /**
     * Adds the list object itself, not its items, so later changes to outItems show up here.
     */
    public void addOutputItems(List<ListItem> outItems) {
        this.outputItems.add(outItems);
    }

    /**
     * @return The lists of output items.
     */
    public List<List<ListItem>> getOutputItems() {
        return outputItems;
    }

    /**
     * Like addOutputItems, one call adds one whole list as one element.
     */
    public void addEventItems(List<ListItem> eventItems) {
        this.eventItems.add(eventItems);
    }

    /**
     * A method related to getOutputItems()
     * @return The lists of event items.
     */
    public List<List<ListItem>> getEventItems() {
        return eventItems;
    }

    public void addExportSubItem(ExportSubItem subItem) {
        this.exportSubItems.add(subItem);
    }

    /**
     * @return The list of export sub-items.
     */
    public List<ExportSubItem> getExportSubItems() {
        return exportSubItems;
    }

    /**
     * A method helper to provide all the items from a command result that are investigations.
     * @return The items from a command result that are investigations.
     */
    public List<ConfigItem> getInvestigations() {
        // Matches ConfigItem names case-insensitively: items named "Investigation",
        // "investigation" and "Export" yield the first two, in their original order. Each call
        // builds a new list, so edits to it do not touch commandItems.
        List<ConfigItem> investigations = new ArrayList<ConfigItem>();
        
        for (ConfigItem item : commandItems) {
            if (item.getName().equalsIgnoreCase("Investigation")) {
                investigations.add(item);
            }
        }
        return investigations;
    }

    /**
     * A method helper to provide all the items from a command result that are exports.
     * @return The items from a command result that are exports.
     */
    public List<ConfigItem> getExports() {
        // Same filter as getInvestigations, with the name "Export".
        List<ConfigItem> exports = new ArrayList<ConfigItem>();
        
        for (ConfigItem item : commandItems) {
            if (item.getName().equalsIgnoreCase("Export")) {
                exports.add(item);
            }
        }
        return exports;
    }

    /**
     * A method helper to convert the Command object into a string for purposes of logging and debugging.
     * @return String representation of the Command object.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Command { seq: ");
        sb.append(seq);
        sb.append(", name: ");
        sb.append(name);
        sb.append(", type: ");
        sb.append(type);
        sb.append(", result: ");
        sb.append(result);
        // Error details appear only for result "Error"; for code 7 with no error string, the tail
        // reads ", error_code: 7".
        if ("Error".equals(result)) {
            sb.append(", error_code: ");
            sb.append(errorCode);
            if (errorString != null) {
                sb.append(", error_string: ");
                sb.append(errorString);
            }
        }
        
        if (inputParams != null && inputParams.size() > 0) {
            sb.append(", inputParams: { ");
            // Appends the map's own toString, so {a=1} prints as "inputParams: { {a=1} }".
            sb.append(inputParams);
            sb.append(" }");
        }
        
        if (outputParams != null && outputParams.size() > 0) {
            sb.append(", outputParams: { ");
            sb.append(outputParams);
            sb.append(" }");
        }
        
        // For the list fields only sizes are printed; commandItems, timeRanges, exportSubItems,
        // binary data and extraParams never appear in the output.
        if (subItems != null && subItems.size() > 0) {
            sb.append(", subItems size: ");
            sb.append(subItems.size());
        }
        
        if (outputItems != null && outputItems.size() > 0) {
            sb.append(", output_items size: ");
            sb.append(outputItems.size());
        }
        
        if (eventItems != null && eventItems.size() > 0) {
            sb.append(", events_items size: ");
            sb.append(eventItems.size());
        }
        
        // The closing brace is always added; seq, name, type and result are always printed, and
        // the three strings show as null when unset.
        sb.append(" }");
        return sb.toString();
    }

    public void setExtraParams(Map<String, String> extraParams) {
        // Keeps the given map itself rather than copying it.
        this.extraParams = extraParams;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * One entry of a result listing with an id, name, type and counters; numeric strings are
     * parsed leniently, so a missing or malformed number leaves its field at 0.
     */
    public static class ResultItem implements Serializable
    {

        private String itemId;
        private String itemName;
        private String itemType;
        /**
         * count comes from the constructor, total and progress only from setCounts, and width and
         * height only from setSourceSize; each is 0 until then.
         */
        private int count = 0;

        private int total = 0;
        private int progress = 0;
        private int width = 0;
        private int height = 0;

        public ResultItem(String id, String name, String type, String count) {
            this.itemId = id;
            this.itemName = name;
            this.itemType = type;
            // "12" sets count to 12; null skips parsing, and "abc" throws a NumberFormatException
            // that is caught, so both of those leave 0.
            if (count != null) {
                try {
                    this.count = Integer.parseInt(count);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Each value is parsed on its own: total "5" with progress "x" sets total to 5 and keeps
         * progress at its previous value.
         */
        public void setCounts(String total, String progress) {
            if (total != null) {
                try {
                    this.total = Integer.parseInt(total);
                } catch (Exception e) {
                }
            }
            if (progress != null) {
                try {
                    this.progress = Integer.parseInt(progress);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Size of the camera's image (SubItems attributes SrcWidth/SrcHeight).
         */
        public void setSourceSize(String width, String height) {
            // Both parses share one try: if width parses and height fails, width is updated while
            // height keeps its old value; if width fails, neither changes. Null arguments also end
            // in the catch.
            try {
                this.width = Integer.parseInt(width);
                this.height = Integer.parseInt(height);
            } catch (Exception e) {
            }
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * @return The itemId of the sub-item.
         */
        public String getItemId() {
            return itemId;
        }

        /**
         * getId and getItemId return the same field, as do getName and getItemName.
         */
        public String getId() {
            return itemId;
        }

        public String getName() {
            return itemName;
        }

        /**
         * @return The user-friendly name of the item.
         */
        public String getItemName() {
            return itemName;
        }

        /**
         * @return Type of the item.
         */
        public String getItemType() {
            return itemType;
        }

        /**
         * @return The number of child-items under this item.
         */
        public int getCount() {
            return count;
        }

        /**
         * @return The total number of child-items associated with this item.
         */
        public int getTotal() {
            return total;
        }

        /**
         * @return The number of child-items that have been processed or enumerated.
         */
        public int getProgress() {
            return progress;
        }
    }

    /**
     * A ResultItem that also holds child items, kept in insertion order; getChildren returns the
     * live list.
     */
    public static class ItemGroup extends ResultItem {

        /**
         * List within the Item Group to hold all the children
         */
        private ArrayList<Command.ResultItem> children = new ArrayList<Command.ResultItem>();

        public ItemGroup(String id, String name, String type, String count)
        {
            super(id, name, type, count);
        }

        /**
         * @param child : To be added to the parent
         */
        public void addChild(Command.ResultItem child)
        {
            children.add(child);
        }

        /**
         * @return children
         */
        public ArrayList<Command.ResultItem> getChildren()
        {
            return children;
        }
    }

    /**
     * For tracking items from the output or event item list.
     *
     */
    public class ListItem {
        private String name;
        private String value;
        private String extra;
        /**
         * Stays 1 with the four-argument constructor; the five-argument one sets it explicitly.
         */
        private int index = 1;
        private boolean flag;

        /**
         * As a non-static inner class, ListItem can only be built through an existing Command, as
         * in cmd.new ListItem(...).
         */
        public ListItem(String name, String value, String extra, String flagged) {
            this.name = name;
            this.value = value;
            this.extra = extra;
            // Boolean.parseBoolean gives true only for "true" in any letter case; null, "1" or
            // "yes" all give false.
            this.flag = Boolean.parseBoolean(flagged);
        }

        public ListItem(int index, String name, String value, String extra, String flagged) {
            this.index = index;
            this.name = name;
            this.value = value;
            this.extra = extra;
            this.flag = Boolean.parseBoolean(flagged);
        }

        public boolean isFlagged() {
            return flag;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * One export entry with camera, timing, size, user, state and link fields. Like ListItem it is
     * an inner class, so it needs an enclosing Command instance.
     */
    public class ExportSubItem {

        private String id;
        private String name;
        private String exportType;
        private String user;
        private String cameraId;
        private String cameraName;
        private String thumbnailLink;
        private String link;
        private int state = 0;
        /**
         * The constructor overwrites these defaults with whatever it receives, so -1 appears only
         * when the caller passes it.
         */
        private long startTime = -1;
        private long endTime = -1;
        private long queuedTime = -1;
        private long completedTime = -1;
        private long size = -1;

        /**
         * Arguments are stored as given, with no checks or parsing; the parameter order puts
         * cameraId and cameraName before exportType, unlike the field order.
         */
        public ExportSubItem(String id,
                             String name,
                             String cameraId,
                             String cameraName,
                             String exportType,
                             long startTime,
                             long endTime,
                             long queuedTime,
                             long completedTime,
                             long size,
                             String user,
                             String thumbnailLink,
                             int state,
                             String link) {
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

        /**
         * @return The ID of the subitem.
         */
        public String getId() {
            return this.id;
        }
        
        /**
         * @return The user-friendly name of the item.
        */
        public String getName() {
            return this.name;
        }

        /**
         * @return The type of the subitem.
        */
        public String getExportType() {
            return this.exportType;
        }

        /**
         * @return The user associated with the subitem.
        */
        public String getUser() {
            return this.user;
        }

        /**
         * @return The ID of the camera associated with the export subitem.
        */
        public String getCameraId() {
            return this.cameraId;
        }

        /**
         * @return The userfriendly name of the camera associated with the export subitem.
        */
        public String getCameraName() {
            return this.cameraName;
        }

        /**
         * @return Thumbnail link.
        */
        public String getThumbnailLink() {
            return this.thumbnailLink;
        }

        /**
         * @return Link of the item.
        */
        public String getLink() {
            return link;
        }

        /**
         * @return The status of the exported sub-item.
        */
        public int getState() {
            return this.state;
        }

        /**
         * @return The Starting timestamp of the exported sub-item.
        */
        public long getStartTime() {
            return this.startTime;
        }

        /**
         * @return The ending timestamp of the exported sub-item.
        */
        public long getEndTime() {
            return this.endTime;
        }

        /**
         * @return The time the item was queued.
        */
        public long getQueuedTime() {
            return this.queuedTime;
        }

        /**
         * @return The time at which the export was completed.
        */
        public long getCompletedTime() {
            return this.completedTime;
        }

        /**
         * @return The size of the item.
        */
        public long getSize() {
            return this.size;
        }

        // The names a playback entry is read by: the same fields.

        public String getType() {
            return this.exportType;
        }

        public String getFormat() {
            return this.exportType;
        }

        public String getCreatedBy() {
            return this.user;
        }

        /**
         * getCreatedAt returns queuedTime and getModifiedAt returns completedTime, so both are -1
         * when the constructor got -1.
         */
        public long getCreatedAt() {
            return this.queuedTime;
        }

        public long getModifiedAt() {
            return this.completedTime;
        }

        public String getPath() {
            return this.link;
        }

        /**
         * getProgress and getStatus both return the integer state, not a separately tracked
         * percentage.
         */
        public int getProgress() {
            return this.state;
        }

        public int getStatus() {
            return this.state;
        }

        /**
         * @return A string representation of the export sub-item.
        */
        public String toString() {
            // Prints every field through its getter, including -1 for unset times and size.
            StringBuilder builder = new StringBuilder();
            builder.append("ExportSubItem[ ");
            builder.append("Name: ");
            builder.append(getName());
            builder.append(", Id: ");
            builder.append(getId());
            builder.append(", ExportType: ");
            builder.append(getExportType());
            builder.append(", Size: ");
            builder.append(getSize());
            builder.append(", User: ");
            builder.append(getUser());
            builder.append(", State: ");
            builder.append(getState());
            builder.append(", StartTime: ");
            builder.append(getStartTime());
            builder.append(", EndTime: ");
            builder.append(getEndTime());
            builder.append(", QueuedTime: ");
            builder.append(getQueuedTime());
            builder.append(", CompletedTime: ");
            builder.append(getCompletedTime());
            builder.append(", CameraName: ");
            builder.append(getCameraName());
            builder.append(", CameraId: ");
            builder.append(getCameraId());
            builder.append(", Link: ");
            builder.append(getLink());
            builder.append(", ThumbnailLink: ");
            builder.append(getThumbnailLink());
            builder.append("] ");
            // Appends Object's toString for this instance, the class name and hash code, after the
            // closing bracket.
            builder.append(super.toString());
            return builder.toString();
        }
    }
}
