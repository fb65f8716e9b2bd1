/*
 * An immutable list row that can be passed through a Parcel: an ItemType, a title, an id, a
 * description and a count. Rows come from direct construction, with a random UUID as id when none
 * is given, or from a server item. A server item's type string maps to an ItemType, and its count
 * becomes a plural description for folders and views. Those descriptions are cached per count in
 * two static maps shared by all instances.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvoza.mobile.R;

import serverdata.ServerItems;

import java.util.HashMap;
import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ListDataItem implements Parcelable {
  public enum ItemType {
    FOLDER,
    VIEW,
    CAMERA,
    RECENT,
    TITLE
  }

  public static final Companion COMPANION = new Companion(null);
  /**
   * Keyed by count and shared across instances; the text for a count is built with the Context of
   * the first call and reused after that.
   */
  private static final HashMap itemCountCache = new HashMap();
  private static final HashMap cameraCountCache = new HashMap();
  public static final Parcelable.Creator<ListDataItem> CREATOR = new Parcelable.Creator<ListDataItem>() {
    @Override
    public ListDataItem createFromParcel(Parcel parcel) {
      Intrinsics.checkNotNullParameter(parcel, "parcel");
      return new ListDataItem(parcel);
    }

    @Override
    public ListDataItem[] newArray(int size) {
      return new ListDataItem[size];
    }
  };
  private final String title;
  private final String description;
  private final int count;
  private final String itemId;
  private final ItemType type;

  /**
   * Mask bits choose defaults: 2 gives an empty title, 4 a random UUID id, 8 an empty description
   * and 16 a count of 0. For example, mask 6 keeps the description and count but uses an empty
   * title and a new id.
   */
  public ListDataItem(ItemType itemType, String title, String itemId, String description, int count, int mask, DefaultConstructorMarker defaultArgsMarker) {
    this(itemType, (mask & 2) != 0 ? "" : title, (mask & 4) != 0 ? UUID.randomUUID().toString() : itemId, (mask & 8) != 0 ? "" : description, (mask & 16) != 0 ? 0 : count);
  }

  public ListDataItem(ItemType itemType, String title, String itemId, String description, int count) {
    Intrinsics.checkNotNullParameter(itemType, "type");
    Intrinsics.checkNotNullParameter(title, "title");
    Intrinsics.checkNotNullParameter(itemId, "id");
    Intrinsics.checkNotNullParameter(description, "description");
    this.type = itemType;
    this.title = title;
    this.itemId = itemId;
    this.description = description;
    this.count = count;
  }

  /**
   * Gives the same result as the masked constructor with mask 28: a random id, an empty
   * description and a count of 0.
   */
  public ListDataItem(ItemType itemType, String title) {
    Intrinsics.checkNotNullParameter(itemType, "type");
    Intrinsics.checkNotNullParameter(title, "title");
    this.type = itemType;
    this.title = title;
    this.itemId = UUID.randomUUID().toString();
    this.description = "";
    this.count = 0;
  }

  public ListDataItem(ServerItems.ServerItem item, Context context) {
    String descriptionText;
    Intrinsics.checkNotNullParameter(item, "item");
    Intrinsics.checkNotNullParameter(context, "context");
    this.itemId = item.getId();
    this.title = item.getTitle();
    this.count = item.getCount();
    String type = item.getType();
    // Matching is exact and case-sensitive, so a null type or any other string, such as "folder",
    // falls back to TITLE.
    this.type = (type != null && type.equals("Folder")) ? ItemType.FOLDER : (type != null && type.equals("View")) ? ItemType.VIEW : (type != null && type.equals("Camera")) ? ItemType.CAMERA : ItemType.TITLE;

    // Only FOLDER and VIEW rows get a count description; CAMERA and TITLE rows still store the
    // count but get an empty description.
    switch (this.type) {
      case FOLDER:
        descriptionText = getItemCountText(item.getCount(), context);
        break;
      case VIEW:
        descriptionText = getCameraCountText(item.getCount(), context);
        break;
      default:
        descriptionText = "";
        break;
    }

    this.description = descriptionText;
  }

  public ListDataItem(Parcel parcel) {
    Intrinsics.checkNotNullParameter(parcel, "parcel");
    String title = parcel.readString();
    // Each string read must be non-null, or checkNotNull throws.
    Intrinsics.checkNotNull(title);
    this.title = title;
    String description = parcel.readString();
    Intrinsics.checkNotNull(description);
    this.description = description;
    this.count = parcel.readInt();
    String itemId = parcel.readString();
    Intrinsics.checkNotNull(itemId);
    this.itemId = itemId;
    // The ordinal written by writeToParcel indexes ItemType.values(), so both sides need the same
    // enum order; an index out of range throws.
    this.type = ItemType.values()[parcel.readInt()];
  }

  private final String getItemCountText(int count, Context context) {
    HashMap map = itemCountCache;
    // Example: a first call with count 3 formats the numberOfItems plural for 3 and stores it
    // under key 3, and later calls with 3 return that string without touching resources.
    String cached = (String) map.get(Integer.valueOf(count));
    if (cached == null) {
      String quantityString = context.getResources().getQuantityString(R.plurals.numberOfItems, count, Integer.valueOf(count));
      Intrinsics.checkNotNullExpressionValue(quantityString, "getQuantityString(...)");
      map.put(Integer.valueOf(count), quantityString);
      return quantityString;
    }
    return cached;
  }

  private final String getCameraCountText(int count, Context context) {
    HashMap map = cameraCountCache;
    String cached = (String) map.get(Integer.valueOf(count));
    if (cached == null) {
      String quantityString = context.getResources().getQuantityString(R.plurals.numberOfCameras, count, Integer.valueOf(count));
      Intrinsics.checkNotNullExpressionValue(quantityString, "getQuantityString(...)");
      map.put(Integer.valueOf(count), quantityString);
      return quantityString;
    }
    return cached;
  }

  public final String getDescription() {
    return this.description;
  }

  public final String getItemId() {
    return this.itemId;
  }

  public final String getTitle() {
    return this.title;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public final ItemType getType() {
    return this.type;
  }

  @Override
  public String toString() {
    // Only type, title and id appear, as {type,title,id}; description and count are left out.
    String text = new StringBuffer().append('{').append(this.type).append(',').append(this.title).append(',').append(this.itemId).append('}').toString();
    Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
    return text;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Intrinsics.checkNotNullParameter(out, "out");
    // The order is title, description, count, id, type ordinal, and the Parcel constructor reads
    // the fields in that same order.
    out.writeString(this.title);
    out.writeString(this.description);
    out.writeInt(this.count);
    out.writeString(this.itemId);
    out.writeInt(this.type.ordinal());
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultArgsMarker) {
      this();
    }
  }
}
