package tv.vhx.api.client.local;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * A copy of an item the API sent, kept as its JSON.
 */
@Entity(tableName = "cached_items", primaryKeys = {"type", "id"})
public class CachedItem {

  @NonNull
  public final String type;

  public final long id;

  @NonNull
  public final String json;

  public CachedItem(@NonNull String type, long id, @NonNull String json) {
    this.type = type;
    this.id = id;
    this.json = json;
  }
}
