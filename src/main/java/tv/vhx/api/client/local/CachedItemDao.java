/*
 * Reads and writes cached_items rows, one per type and id pair.
 */
package tv.vhx.api.client.local;

import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface CachedItemDao {

  /**
   * Null when no row has that type and id.
   */
  @Nullable
  @Query("SELECT * FROM cached_items WHERE type = :type AND id = :id")
  CachedItem get(String type, long id);

  /**
   * REPLACE overwrites the row with the same type and id, so only the newest JSON stays.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void save(CachedItem item);
}
