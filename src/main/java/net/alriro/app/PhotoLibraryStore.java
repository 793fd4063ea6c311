/*
 * Keeps a library's photos, edits, artifacts, operations and tombstones as JSON text rows in one
 * SQLite table, keyed by store name and id and ordered newest first by a created string. Reads
 * parse each row, and for operations they decrypt the capability field with an AES-GCM key held in
 * the Android keystore; writes copy the object, encrypt that field and insert or replace the row.
 * batch, claim, update and gc each run inside one transaction, so their checks and writes commit
 * or roll back together. Operations carry an owner, a fence counter and a leaseUntil time: claim
 * grants or renews the lease, and update and lease-guarded batch changes succeed only while that
 * triple still matches. Tombstones block later writes of deleted photos and edits, and gc deletes
 * artifacts that no live row points to.
 */
package net.alriro.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoLibraryStore extends SQLiteOpenHelper {
  /**
   * The only store names table() accepts; every public entry point checks against this set before
   * touching records.
   */
  private static final Set<String> TABLES = new HashSet<>(Arrays.asList(
    "photos", "edits", "artifacts", "operations", "tombstones"
  ));

  PhotoLibraryStore(Context context, String library) {
    // Each library name gets its own database file, and version 1 is the only schema.
    super(context, "photo-library-v1-" + library + ".db", null, 1);
    setWriteAheadLoggingEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // All stores share this table, and the (store,id) key makes a second put of the same id
    // replace the row. A missing created value is stored as the empty string.
    db.execSQL("CREATE TABLE records (store TEXT NOT NULL,id TEXT NOT NULL,"
      + "created TEXT NOT NULL DEFAULT '',data TEXT NOT NULL,"
      + "PRIMARY KEY(store,id))");
    // Matches the ORDER BY in list, with id as the tie-breaker so rows with equal created values
    // keep a fixed order.
    db.execSQL("CREATE INDEX record_order ON records(store,created DESC,id DESC)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change fails instead of migrating data.
    throw new IllegalStateException("Unsupported library version");
  }

  private static void table(String value) {
    if (!TABLES.contains(value)) throw new IllegalArgumentException("invalid_library_table");
  }

  /**
   * Loads the AES key under the fixed alias, or creates it on first use. Later calls return the
   * same key, so stored ciphertexts stay readable. The key is limited to GCM with no padding,
   * which matches the cipher string used in capability.
   */
  private SecretKey secret() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias("edito-library-capabilities-v1"))
      return (SecretKey)store.getKey("edito-library-capabilities-v1", null);
    KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
      "edito-library-capabilities-v1",
      KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
     .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
     .build());
    return generator.generateKey();
  }

  // Capabilities are stored as "enc:<iv>:<ciphertext>" using a keystore-backed AES-GCM key.
  private String capability(String value, boolean write) throws Exception {
    // When encrypting, the cipher picks a fresh IV, which is read back with getIV and stored
    // beside the ciphertext. When decrypting, that IV and a 128-bit tag length rebuild the GCM
    // parameters.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    if (write) {
      cipher.init(Cipher.ENCRYPT_MODE, secret());
      return "enc:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
    String[] parts = value.split(":", 3);
    // A value not in the three-part enc form is rejected. doFinal also throws when the GCM tag
    // does not verify, so altered ciphertext never returns text.
    if (parts.length != 3 || !parts[0].equals("enc")) throw new SecurityException("invalid_capability_storage");
    cipher.init(Cipher.DECRYPT_MODE, secret(),
      new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  /**
   * Only an operations row's capability field is decrypted; every other store comes back exactly
   * as parsed.
   */
  private JSONObject decode(String store, String data) throws Exception {
    JSONObject value = new JSONObject(data);
    if (store.equals("operations") && value.has("capability"))
      value.put("capability", capability(value.getString("capability"), false));
    return value;
  }

  JSONObject get(String store, String id) throws Exception {
    table(store);
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT data FROM records WHERE store=? AND id=?",
      new String[]{store, id}
    )) {
      // Returns null when no row matches; rows are unique by the primary key.
      return cursor.moveToFirst() ? decode(store, cursor.getString(0)) : null;
    }
  }

  /**
   * Returns one page, newest first. A non-null cursor is a JSON array [created, id] taken from the
   * last row of the previous page. The condition keeps only rows after it in (created DESC, id
   * DESC) order, compared as text. For example, the cursor ["b","5"] returns rows with created
   * "a", or with created "b" and id below "5".
   */
  JSONArray list(String store, String cursor, int limit) throws Exception {
    table(store);
    String where = "store=?";
    ArrayList<String> values = new ArrayList<>();
    values.add(store);
    if (cursor != null) {
      JSONArray decoded = new JSONArray(cursor);
      where += " AND (created<? OR (created=? AND id<?))";
      values.add(decoded.getString(0));
      values.add(decoded.getString(0));
      values.add(decoded.getString(1));
    }
    JSONArray output = new JSONArray();
    // Clamps the limit to 1..100000, so 0 or a negative limit returns at most one row. page is an
    // int, so only a number is joined into the SQL text.
    int page = Math.min(100000, Math.max(1, limit));
    try (Cursor rows = getReadableDatabase().rawQuery(
      "SELECT data FROM records WHERE " + where + " ORDER BY created DESC,id DESC LIMIT " + page,
      values.toArray(new String[0])
    )) {
      while (rows.moveToNext()) output.put(decode(store, rows.getString(0)));
    }
    return output;
  }

  private void put(String store, String id, JSONObject value) throws Exception {
    // Parses a copy, so encrypting the capability does not change the caller's object.
    JSONObject stored = new JSONObject(value.toString());
    if (store.equals("operations") && stored.has("capability"))
      stored.put("capability", capability(stored.getString("capability"), true));
    ContentValues values = new ContentValues();
    values.put("store", store);
    values.put("id", id);
    // The sort key comes from the value's own created field. A missing field gives the empty
    // string, which sorts last under DESC.
    values.put("created", stored.optString("created", ""));
    values.put("data", stored.toString());
    // insertWithOnConflict returns -1 on failure; the exception lets batch roll back.
    if (getWritableDatabase().insertWithOnConflict(
      "records", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
      throw new SQLiteException("local_storage_failed");
  }

  /**
   * Merges one backup change into edit editID. It does nothing when the edit is tombstoned or
   * already has an output or localOutput. A missing kind or field throws a JSONException.
   */
  private void applyBackup(String editID, JSONObject backup) throws Exception {
    JSONObject current = get("edits", editID);
    if (get("tombstones", "edit:" + editID) != null
      || (current != null && (!current.optString("output").isEmpty()
        || !current.optString("localOutput").isEmpty())))
      return;
    switch (backup.getString("kind")) {
      case "listed":
        // For listed: a missing edit is inserted from the backup unless its photo is tombstoned. An
        // existing edit whose job error is expired is marked succeeded, restored, deletable and
        // remote.
        if (current == null) {
          JSONObject listed = backup.getJSONObject("edit");
          if (get("tombstones", "photo:" + listed.optString("photoID")) == null) put("edits", editID, listed);
        } else if ("expired".equals(current.getJSONObject("job").optString("error_code"))) {
          current.getJSONObject("job").put("state", "succeeded")
            .put("error_code", "")
            .put("restored", true)
            .put("deletable", true);
          put("edits", editID, current.put("remote", true));
        }
        break;
      case "prune":
        // For prune: only remote edits are touched. One without a photoID is deleted outright with
        // no tombstone. Any other is marked failed with an expired error and is no longer remote.
        if (current != null && current.optBoolean("remote")) {
          if (current.optString("photoID").isEmpty())
            getWritableDatabase().delete("records", "store='edits' AND id=?", new String[]{editID});
          else {
            current.getJSONObject("job")
              .put("state", "failed")
              .put("error_code", "expired")
              .put("restored", false);
            put("edits", editID, current.put("remote", false));
          }
        }
        break;
      case "thumbnail":
        // For thumbnail: the preview is set only when it is empty, and the artifact row is written
        // before the edit that names it.
        if (current != null && current.optString("preview").isEmpty()) {
          JSONObject artifact = backup.getJSONObject("artifact");
          put("artifacts", artifact.getString("id"), artifact);
          put("edits", editID, current.put("preview", artifact.getString("id")));
        }
        break;
      case "restore": {
        JSONObject restored = backup.getJSONObject("edit");
        // Restoring onto a tombstoned photo throws, which rolls back the whole batch.
        if (get("tombstones", "photo:" + restored.getString("photoID")) != null)
          throw new IllegalStateException("local_record_deleted");
        if (current == null) current = restored;
        else {
          // restored.get throws when any of these fields is absent, so a partial backup edit
          // aborts the restore.
          for (String field : Arrays.asList("photoID", "before", "output", "preview", "beforePreview"))
            current.put(field, restored.get(field));
          current.getJSONObject("job")
            .put("asset_id", restored.getString("photoID"))
            .put("state", "succeeded")
            .put("error_code", "")
            .put("restored", true)
            .put("deletable", true)
            .put("placeholder_photo", restored.getJSONObject("job").optBoolean("placeholder_photo"));
        }
        JSONArray artifacts = backup.getJSONArray("artifacts");
        for (int index = 0; index < artifacts.length(); index++) {
          JSONObject artifact = artifacts.getJSONObject(index);
          put("artifacts", artifact.getString("id"), artifact);
        }
        // Dropping reference also stops gc from counting that artifact for this edit.
        current.remove("remote");
        current.remove("reference");
        put("edits", editID, current);
        break;
      }
      default:
        throw new IllegalArgumentException("invalid_backup_change");
    }
  }

  /**
   * Applies the changes in array order inside one transaction. Any exception skips
   * setTransactionSuccessful, so endTransaction rolls back every earlier change. Each change takes
   * the first matching branch below.
   */
  void batch(JSONArray changes) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (int index = 0; index < changes.length(); index++) {
        JSONObject change = changes.getJSONObject(index);
        String store = change.getString("table");
        String id = change.getString("id");
        table(store);
        // The photo is removed only if no edit row's photoID equals this id. Either way, continue
        // skips every other kind of change.
        if (change.optBoolean("deleteIfUnreferenced") && store.equals("photos")) {
          boolean referenced = false;
          try (Cursor cursor = db.rawQuery("SELECT data FROM records WHERE store='edits'", null)) {
            while (cursor.moveToNext()) {
              if (id.equals(new JSONObject(cursor.getString(0)).optString("photoID"))) {
                referenced = true;
                break;
              }
            }
          }
          if (!referenced) {
            // The tombstone is written before the delete, so later value writes and restores of
            // this photo are refused.
            put("tombstones", "photo:" + id, new JSONObject().put("id", "photo:" + id));
            db.delete("records", "store='photos' AND id=?", new String[]{id});
          }
          continue;
        }
        if (change.has("backup")) {
          if (!store.equals("edits")) throw new IllegalArgumentException("invalid_backup_change");
          applyBackup(id, change.getJSONObject("backup"));
          continue;
        }
        if (change.has("intent")) {
          // Sets or, when intent is JSON null, removes the intent on an existing operation; a
          // missing operation is skipped without error.
          JSONObject value = get("operations", id);
          if (value != null) {
            if (change.isNull("intent")) value.remove("intent");
            else value.put("intent", change.getString("intent"));
            put("operations", id, value);
          }
          continue;
        }
        if (change.optBoolean("admit")) {
          // Throws when any stored operation already uses this id or is in a phase outside the
          // four listed, so a new job is admitted only when every other job is settled. The scan
          // sees at most 100000 operations.
          JSONArray operations = list("operations", null, 100000);
          for (int offset = 0; offset < operations.length(); offset++) {
            JSONObject other = operations.getJSONObject(offset);
            if (other.getString("id").equals(id)
              || !Arrays.asList("done", "expired", "uncertain", "ack-pending").contains(other.getString("phase")))
              throw new IllegalStateException("job_active");
          }
        }
        JSONObject lease = change.optJSONObject("lease");
        if (lease != null) {
          // Guards the change: the named operation must still have this owner and fence and an
          // unexpired lease by wall-clock time. Otherwise the whole batch rolls back.
          JSONObject value = get("operations", lease.getString("id"));
          if (value == null
            || !value.optString("owner").equals(lease.getString("owner"))
            || value.optLong("fence") != lease.getLong("fence")
            || value.optLong("leaseUntil") < System.currentTimeMillis()) {
            throw new IllegalStateException("operation_lease_lost");
          }
        }
        // A plain delete writes no tombstone.
        if (change.optBoolean("delete")) db.delete("records", "store=? AND id=?", new String[]{store, id});
        else {
          JSONObject value = change.getJSONObject("value");
          // Refuses writes to a tombstoned photo, or to an edit whose own id or photoID is
          // tombstoned. For edits, getString throws when photoID is missing.
          if ((store.equals("photos") && get("tombstones", "photo:" + id) != null)
            || (store.equals("edits")
              && (get("tombstones", "edit:" + id) != null
                || get("tombstones", "photo:" + value.getString("photoID")) != null)))
            throw new IllegalStateException("local_record_deleted");
          put(store, id, value);
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Grants or renews a 60-second lease. It returns null when the operation is missing or another
   * owner holds a lease ending after now; a row with no owner counts as the caller's. For example,
   * owner A holds fence 3 until 1000, and B claims at 1500: the lease has expired, so fence
   * becomes 4 and leaseUntil becomes 61500. A's later update with fence 3 then fails.
   */
  JSONObject claim(String id, String owner, long now) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      JSONObject value = get("operations", id);
      if (value == null
        || (!value.optString("owner", owner).equals(owner)
          && value.optLong("leaseUntil") > now))
        return null;
      long fence = value.optLong("fence", 0);
      // A new owner or an expired lease starts a new fencing epoch.
      if (!value.optString("owner").equals(owner) || value.optLong("leaseUntil") <= now) fence++;
      value.put("owner", owner);
      value.put("fence", fence);
      value.put("leaseUntil", now + 60000);
      put("operations", id, value);
      db.setTransactionSuccessful();
      return value;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Replaces an operation's whole value only while the caller still holds a live lease with the
   * same fence. It returns false instead of throwing, and it never changes lease timing.
   */
  boolean update(JSONObject value, String owner, long fence) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      JSONObject current = get("operations", value.getString("id"));
      if (current == null
        || !current.optString("owner").equals(owner)
        || current.optLong("fence") != fence
        || current.optLong("leaseUntil") < System.currentTimeMillis())
        return false;
      // Keeps whatever intent is stored, so a value built earlier cannot undo an intent change
      // made through batch.
      if (current.has("intent")) value.put("intent", current.getString("intent"));
      else value.remove("intent");
      value.put("owner", owner);
      value.put("fence", fence);
      // Copies the stored expiry, so only claim can extend a lease.
      value.put("leaseUntil", current.getLong("leaseUntil"));
      put("operations", value.getString("id"), value);
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Gathers every artifact id named by photos, edits, and operations that are not done or expired.
   * It then deletes the unreferenced artifacts and returns their JSON. Each store scan is capped
   * at 100000 rows, and field values are read as strings.
   */
  JSONArray gc() throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      HashSet<String> referenced = new HashSet<>();
      for (String store : Arrays.asList("photos", "edits", "operations")) {
        JSONArray values = list(store, null, 100000);
        for (int index = 0; index < values.length(); index++) {
          JSONObject value = values.getJSONObject(index);
          String[] fields = store.equals("photos")
            ? new String[]{"original", "input", "thumbnail", "preview"}
            : store.equals("edits")
              ? new String[]{"before", "output", "preview", "beforePreview", "localOutput", "reference"}
            : new String[]{"input", "reference"};
          // Finished operations no longer keep their input or reference artifacts alive.
          if (store.equals("operations") && Arrays.asList("done", "expired").contains(value.optString("phase")))
            continue;
          for (String field : fields) if (value.has(field)) referenced.add(value.getString(field));
        }
      }
      JSONArray removed = new JSONArray();
      JSONArray artifacts = list("artifacts", null, 100000);
      for (int index = 0; index < artifacts.length(); index++) {
        JSONObject artifact = artifacts.getJSONObject(index);
        if (!referenced.contains(artifact.getString("id"))) {
          removed.put(artifact);
          db.delete("records", "store='artifacts' AND id=?", new String[]{artifact.getString("id")});
        }
      }
      db.setTransactionSuccessful();
      return removed;
    } finally {
      db.endTransaction();
    }
  }
}
