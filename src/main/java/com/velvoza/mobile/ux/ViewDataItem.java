package com.velvoza.mobile.ux;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable list entry that is either a view or a section title, as given by its type.
 */
public class ViewDataItem implements Parcelable {
	/**
	 * An enum used to describe the type of the data item.
	 * @see ViewDataItem#getType()
	 */
	public enum ViewDataType
	{
		VIEW,
		TITLE_PUBLIC_VIEWS,
		TITLE_PRIVATE_VIEWS,
		TITLE_CAMERAS,
		ALL_MAPS_ID
	}
	
	/**
	 * Defaults to VIEW; the four-argument constructor relies on this because it never sets the
	 * type.
	 */
	private ViewDataType type = ViewDataType.VIEW;
	private String name;
	private String description;
	private String value;
	private int position;
	
	
	/** Create a data item from a parcel. */ 
	public ViewDataItem(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Create a data item containing information either about a view or a title entry in the list.
	 * @param type the type of the data item.
	 * @param name the name (or the title) of the data item.
	 */
	public ViewDataItem(ViewDataType type, String name) {
		this.type = type;
		this.name = name;
	}
	
	/**
	 * Create a data item of type ViewDataType.VIEW.
	 * @param name the name of the data item.
	 * @param id the description of the data item.
	 * @param liveStreams the value of the data item.
	 * @param position the position of the data item.
	 */
	public ViewDataItem(String name, String id, String liveStreams, int position) {
		// The id argument is stored as the description and liveStreams as the value.
		this.name = name;
		this.description = id;
		this.value = liveStreams;
		this.position = position;
	}
	
	/**
	 * Get the type of the data item.
	 * @return the type of the data item
	 */
	public ViewDataType getType() {
		return type;
	}
	
	/**
	 * Get the name of the ViewDataItem.
	 * @return the name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Get the description of the ViewDataItem.
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Get the value of the data item.
	 * 
	 * @return the value.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Get the position of the data item.
	 * @return the position.
	 */
	public int getPosition() {
		return position;
	}
	
	/**
	 * Shortcut to check if the data item is a view or a title.
	 * 
	 * @return true if the type is ViewDataType.VIEW.
	 */
	public boolean isViewType() {
		return getType() == ViewDataType.VIEW;
	}
	
	/**
	 * Required by Parcelable so instances can be rebuilt from a parcel.
	 */
	public static final Parcelable.Creator<ViewDataItem> CREATOR = new Parcelable.Creator<ViewDataItem>() {
		
		@Override
		public ViewDataItem createFromParcel(Parcel in) {
			return createItem(in);
		}

		public ViewDataItem createItem(Parcel in) {
			return new ViewDataItem(in);
		}

		@Override
		public ViewDataItem[] newArray(int size) {
			return createArray(size);
		}

		public ViewDataItem[] createArray(int size) {
			return new ViewDataItem[size];
		}
	};

	/**
	 * Write order must match readFromParcel exactly: name, description, position, value, type.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(description);
		out.writeInt(position);
		out.writeString(value);
		// A null type is written as a name no constant has, so it reads back as VIEW.
		out.writeString(type == null ? "" : type.name());
	}
	
	public void readFromParcel(Parcel in) {
		name = in.readString();
		description = in.readString();
		position = in.readInt();
		value = in.readString();
		// A type name that matches no constant falls back to VIEW instead of failing the whole
		// read.
		try {
			type = Enum.valueOf(ViewDataType.class, in.readString());
		} catch (IllegalArgumentException e) {
			type = ViewDataType.VIEW;
		}		
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
