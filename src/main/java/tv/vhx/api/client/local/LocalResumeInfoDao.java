/*
 * Reads, overwrites and removes the one local_resume_info row a collection may have.
 */
package tv.vhx.api.client.local;

import androidx.annotation.Nullable;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface LocalResumeInfoDao {

  /**
   * Null when the collection has no row.
   */
  @Nullable
  @Query("SELECT * FROM local_resume_info WHERE collectionId = :collectionId")
  LocalResumeInfoEntry get(long collectionId);

  /**
   * REPLACE on the collectionId key drops the collection's earlier entry.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void save(LocalResumeInfoEntry entry);

  @Query("DELETE FROM local_resume_info WHERE collectionId = :collectionId")
  void delete(long collectionId);
}
