/*
 * Groups the row model for the server's view tree: each ServerItem is an immutable record with an
 * id, a title, a child count and a type, read through getters only.
 */
package serverdata;

/** Items of the server's view tree (folders, views, cameras) as list rows read them. */
public class ServerItems {
  /**
   * Nested static, so it can be created without a ServerItems instance.
   */
  public static class ServerItem {
    private final String id;
    private final String title;
    private final int count;
    private final String type;

    /** type is "Folder", "View" or "Camera"; count is the number of children. */
    public ServerItem(String id, String title, int count, String type) {
      this.id = id;
      this.title = title;
      this.count = count;
      this.type = type;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public int getCount() { return count; }
    public String getType() { return type; }
  }
}
