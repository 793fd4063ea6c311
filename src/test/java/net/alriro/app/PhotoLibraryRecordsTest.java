/*
 * Library records, operation leases, and collection of unreferenced artifacts, then
 * the rules that they rest on (tombstones, backup changes, admission, lease guards).
 */
package net.alriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the PhotoLibrary record methods (batch, get, list, claim, update, gc, discard) against one
 * scope and checks both results and stored state.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryRecordsTest {
    /**
     * A 64-character hex scope, which also names the per-scope database file
     * photo-library-v1-<scope>.db.
     */
    private static final String SCOPE = "ab".repeat(32);
    @Rule public final WebCalls calls = new WebCalls();

    /**
     * Takes a whole JSON object as text and puts the scope in front of its fields. "{}" becomes
     * {"scope":"abab..."}, and {"id":"o1"} becomes {"scope":"abab...","id":"o1"}.
     */
    private String scoped(String options) {
        return "{\"scope\":\"" + SCOPE + "\"" + (options.equals("{}") ? "}" : "," + options.substring(1));
    }

    /**
     * changes is a JSON array of change objects; the batch must resolve with the value true.
     */
    private void batch(String changes) {
        assertTrue(calls.resolve("PhotoLibrary", "batch", scoped("{\"changes\":" + changes + "}")).optBoolean("value"));
    }

    /**
     * Sends the same batch as batch, but expects a rejection and returns its message.
     */
    private String batchFails(String changes) {
        return calls.reject("PhotoLibrary", "batch", scoped("{\"changes\":" + changes + "}"));
    }

    /**
     * Uses optJSONObject, so a missing record reads as null, which the tests use to show a record
     * is absent.
     */
    private JSONObject get(String table, String id) {
        return calls.resolve("PhotoLibrary", "get", scoped("{\"table\":\"" + table + "\",\"id\":\"" + id + "\"}")).optJSONObject("value");
    }

    /**
     * more is pasted in as it stands, so it must be empty or begin with a comma.
     */
    private JSONArray list(String table, String more) {
        return calls.resolve("PhotoLibrary", "list", scoped("{\"table\":\"" + table + "\"" + more + "}")).optJSONArray("value");
    }

    @Test
    public void writesReadsAndPagesRecords() throws Exception {
        // One batch writes to the photos, edits and operations tables together.
        batch("[{\"table\":\"photos\",\"id\":\"p1\",\"value\":{\"id\":\"p1\",\"created\":\"2024-01-01T00:00:01Z\",\"original\":\"a1\"}},"
            + "{\"table\":\"photos\",\"id\":\"p2\",\"value\":{\"id\":\"p2\",\"created\":\"2024-01-01T00:00:02Z\"}},"
            + "{\"table\":\"edits\",\"id\":\"e1\",\"value\":{\"id\":\"e1\",\"photoID\":\"p1\",\"created\":\"2024-01-01T00:00:03Z\"}},"
            + "{\"table\":\"operations\",\"id\":\"o1\",\"value\":{\"id\":\"o1\",\"phase\":\"queued\",\"capability\":\"cap-secret\"}}]");
        assertEquals("a1", get("photos", "p1").getString("original"));
        assertEquals("p1", get("edits", "e1").getString("photoID"));
        // With limit 1, p2 comes first, since its created time is the later of the two.
        JSONArray newest = list("photos", ",\"limit\":1");
        assertEquals(1, newest.length());
        assertEquals("p2", newest.getJSONObject(0).getString("id"));
        // The cursor is a JSON array, sent as a string, holding the created time and id of the
        // last row seen. Passing p2's pair gives the next page, which is p1.
        JSONArray next = list("photos", ",\"limit\":1,\"cursor\":\"[\\\"2024-01-01T00:00:02Z\\\",\\\"p2\\\"]\"");
        assertEquals("p1", next.getJSONObject(0).getString("id"));

        // The capability comes back as written, but the row holds only its ciphertext.
        assertEquals("cap-secret", get("operations", "o1").getString("capability"));
        // Each scope has its own database file, which the test opens directly to read the raw
        // stored row.
        File database = calls.web.activity.getDatabasePath("photo-library-v1-" + SCOPE + ".db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT data FROM records WHERE store='operations' AND id='o1'", null)) {
            assertTrue(row.moveToFirst());
            assertFalse(row.getString(0).contains("cap-secret"));
            // The stored row keeps the capability as text starting with "enc:", while get returns
            // the plain value.
            assertTrue(new JSONObject(row.getString(0)).getString("capability").startsWith("enc:"));
        }
    }

    @Test
    public void leasesOperationsWithOwnerAndFence() throws Exception {
        batch("[{\"table\":\"operations\",\"id\":\"o1\",\"value\":{\"id\":\"o1\",\"phase\":\"queued\"}}]");
        long before = System.currentTimeMillis();
        // The first claim of an operation gives fence 1.
        JSONObject lease = calls.resolve("PhotoLibrary", "claim", scoped("{\"id\":\"o1\",\"owner\":\"A\"}")).getJSONObject("value");
        assertEquals(1, lease.getLong("fence"));
        // leaseUntil must fall between the time before the claim plus 60000 and the time after it
        // plus 60000, so the lease lasts 60 seconds from the claim.
        assertTrue(lease.getLong("leaseUntil") >= before + 60_000 && lease.getLong("leaseUntil") <= System.currentTimeMillis() + 60_000);
        String update = "{\"operation\":{\"id\":\"o1\",\"phase\":\"running\"},\"owner\":\"A\",\"fence\":";
        // An update by the lease owner with the matching fence applies and resolves true.
        assertTrue(calls.resolve("PhotoLibrary", "update", scoped(update + "1}")).getBoolean("value"));
        assertEquals("running", get("operations", "o1").getString("phase"));
        // A fence that does not match resolves false instead of rejecting.
        assertFalse(calls.resolve("PhotoLibrary", "update", scoped(update + "2}")).getBoolean("value"));
        // While A's lease runs, a claim by B resolves with a null value.
        assertTrue(calls.resolve("PhotoLibrary", "claim", scoped("{\"id\":\"o1\",\"owner\":\"B\"}")).isNull("value"));
    }

    @Test
    public void collectsUnreferencedArtifactsAndFiles() throws Exception {
        String kept = calls.artifact(SCOPE, new byte[3]);
        String loose = calls.artifact(SCOPE, new byte[3]);
        // a2 and a3 point to the same loose file. a1 is named by a photo, a3 by a running
        // operation, and a2 only by an operation in the done phase.
        batch("[{\"table\":\"artifacts\",\"id\":\"a1\",\"value\":{\"id\":\"a1\",\"path\":\"" + kept + "\"}},"
            + "{\"table\":\"artifacts\",\"id\":\"a2\",\"value\":{\"id\":\"a2\",\"path\":\"" + loose + "\"}},"
            + "{\"table\":\"artifacts\",\"id\":\"a3\",\"value\":{\"id\":\"a3\",\"path\":\"" + loose + "\"}},"
            + "{\"table\":\"photos\",\"id\":\"p1\",\"value\":{\"id\":\"p1\",\"original\":\"a1\"}},"
            + "{\"table\":\"operations\",\"id\":\"o1\",\"value\":{\"id\":\"o1\",\"phase\":\"running\",\"input\":\"a3\"}},"
            + "{\"table\":\"operations\",\"id\":\"o2\",\"value\":{\"id\":\"o2\",\"phase\":\"done\",\"input\":\"a2\"}}]");
        // gc removes only a2. A done operation does not keep its input, but a running one does.
        JSONArray removed = calls.resolve("PhotoLibrary", "gc", scoped("{}")).getJSONArray("value");
        assertEquals(1, removed.length());
        assertEquals("a2", removed.getJSONObject(0).getString("id"));
        assertNull(get("artifacts", "a2"));
        // a3 and its path survive, even though a2 named the same file.
        assertEquals(loose, get("artifacts", "a3").getString("path"));

        batch("[{\"table\":\"artifacts\",\"id\":\"a3\",\"delete\":true}]");
        // Once a3 is deleted, no record names loose, so discard deletes that file. kept is still
        // named by a1 and stays on disk.
        calls.resolve("PhotoLibrary", "discard", scoped("{\"paths\":[\"" + kept + "\",\"" + loose + "\"]}"));
        assertTrue(new File(kept).isFile());
        assertFalse(new File(loose).exists());
    }

    @Test
    public void tombstonesBlockLaterWritesAndRollBackTheBatch() throws Exception {
        batch("[{\"table\":\"photos\",\"id\":\"p1\",\"value\":{\"id\":\"p1\"}},"
            + "{\"table\":\"photos\",\"id\":\"p2\",\"value\":{\"id\":\"p2\"}},"
            + "{\"table\":\"edits\",\"id\":\"e2\",\"value\":{\"id\":\"e2\",\"photoID\":\"p2\"}}]");
        // Both photos ask to be deleted only if nothing refers to them.
        batch("[{\"table\":\"photos\",\"id\":\"p1\",\"deleteIfUnreferenced\":true},{\"table\":\"photos\",\"id\":\"p2\",\"deleteIfUnreferenced\":true}]");
        assertNull(get("photos", "p1"));
        // Deleting p1 leaves a tombstone whose id is "photo:p1".
        assertEquals("photo:p1", get("tombstones", "photo:p1").getString("id"));
        // An edit names p2, so it stays.
        assertEquals("p2", get("photos", "p2").getString("id"));
        assertNull(get("tombstones", "photo:p2"));

        String p3 = "{\"table\":\"photos\",\"id\":\"p3\",\"value\":{\"id\":\"p3\"}}";
        // Recreating a tombstoned photo fails with local_record_deleted, even when it comes after
        // a valid change in the same batch.
        assertEquals("local_record_deleted", batchFails("[" + p3 + ",{\"table\":\"photos\",\"id\":\"p1\",\"value\":{\"id\":\"p1\"}}]"));
        // An edit that names the tombstoned photo is refused in the same way.
        assertEquals("local_record_deleted", batchFails("[" + p3 + ",{\"table\":\"edits\",\"id\":\"e3\",\"value\":{\"id\":\"e3\",\"photoID\":\"p1\"}}]"));
        // p3 came first in both failed batches but was not written, so a failing change rolls back
        // the whole batch.
        assertNull(get("photos", "p3"));
    }

    @Test
    public void appliesEachKindOfBackupChange() throws Exception {
        // Sets up edits in several states, one for each kind of backup change that follows.
        batch("[{\"table\":\"edits\",\"id\":\"expired\",\"value\":{\"id\":\"expired\",\"photoID\":\"p1\",\"job\":{\"state\":\"failed\",\"error_code\":\"expired\"}}},"
            // An edit without a photo can only come from a backup.
            + "{\"table\":\"edits\",\"id\":\"orphan\",\"backup\":{\"kind\":\"listed\",\"edit\":{\"id\":\"orphan\",\"remote\":true,\"job\":{}}}},"
            + "{\"table\":\"edits\",\"id\":\"remote\",\"value\":{\"id\":\"remote\",\"photoID\":\"p1\",\"remote\":true,\"job\":{\"state\":\"succeeded\"}}},"
            + "{\"table\":\"edits\",\"id\":\"bare\",\"value\":{\"id\":\"bare\",\"photoID\":\"p1\",\"job\":{}}},"
            + "{\"table\":\"edits\",\"id\":\"done\",\"value\":{\"id\":\"done\",\"photoID\":\"p1\",\"output\":\"a0\",\"remote\":true,\"job\":{}}}]");
        // A listed change with an edit adds that edit; the change for "expired" lists it without
        // one.
        batch("[{\"table\":\"edits\",\"id\":\"new\",\"backup\":{\"kind\":\"listed\",\"edit\":{\"id\":\"new\",\"photoID\":\"p1\"}}},"
            + "{\"table\":\"edits\",\"id\":\"expired\",\"backup\":{\"kind\":\"listed\"}},"
            + "{\"table\":\"edits\",\"id\":\"orphan\",\"backup\":{\"kind\":\"prune\"}},"
            + "{\"table\":\"edits\",\"id\":\"remote\",\"backup\":{\"kind\":\"prune\"}},"
            + "{\"table\":\"edits\",\"id\":\"done\",\"backup\":{\"kind\":\"prune\"}},"
            + "{\"table\":\"edits\",\"id\":\"bare\",\"backup\":{\"kind\":\"thumbnail\",\"artifact\":{\"id\":\"t1\",\"path\":\"x\"}}}]");
        assertEquals("p1", get("edits", "new").getString("photoID"));
        JSONObject listed = get("edits", "expired");
        // Listing an edit that already exists marks it remote, sets its job to succeeded and flags
        // the job as restored.
        assertTrue(listed.getBoolean("remote"));
        assertEquals("succeeded", listed.getJSONObject("job").getString("state"));
        assertTrue(listed.getJSONObject("job").getBoolean("restored"));
        // Pruning the edit that has no photo removes it.
        assertNull(get("edits", "orphan"));
        JSONObject pruned = get("edits", "remote");
        // Pruning an edit that has a photo keeps the edit but clears remote and sets the job's
        // error_code to expired.
        assertFalse(pruned.getBoolean("remote"));
        assertEquals("expired", pruned.getJSONObject("job").getString("error_code"));
        // An edit with an output is left alone.
        assertTrue(get("edits", "done").getBoolean("remote"));
        // A thumbnail change sets the edit's preview to the artifact id and writes that artifact's
        // record too.
        assertEquals("t1", get("edits", "bare").getString("preview"));
        assertEquals("x", get("artifacts", "t1").getString("path"));

        // A restore change carries artifact records and a whole edit; PHOTO is replaced with the
        // photo id before each use.
        String restore = "{\"table\":\"edits\",\"id\":\"bare\",\"backup\":{\"kind\":\"restore\",\"artifacts\":[{\"id\":\"r1\",\"path\":\"y\"}],"
            + "\"edit\":{\"id\":\"bare\",\"photoID\":\"PHOTO\",\"before\":\"b\",\"output\":\"r1\",\"preview\":\"t1\",\"beforePreview\":\"bp\",\"job\":{\"placeholder_photo\":true}}}}";
        batch("[" + restore.replace("PHOTO", "p1") + "]");
        JSONObject restored = get("edits", "bare");
        assertEquals("r1", restored.getString("output"));
        // After the restore, the job carries asset_id set to the edit's photo id, next to the
        // fields it came with.
        assertEquals("p1", restored.getJSONObject("job").getString("asset_id"));
        assertTrue(restored.getJSONObject("job").getBoolean("placeholder_photo"));
        assertEquals("y", get("artifacts", "r1").getString("path"));

        batch("[{\"table\":\"photos\",\"id\":\"gone\",\"value\":{\"id\":\"gone\"}}]");
        batch("[{\"table\":\"photos\",\"id\":\"gone\",\"deleteIfUnreferenced\":true}]");
        // A restore whose edit names the tombstoned photo is refused.
        assertEquals("local_record_deleted", batchFails("[" + restore.replace("bare", "other").replace("PHOTO", "gone") + "]"));
        batch("[{\"table\":\"edits\",\"id\":\"late\",\"backup\":{\"kind\":\"listed\",\"edit\":{\"id\":\"late\",\"photoID\":\"gone\"}}}]");
        // A listed edit naming the tombstoned photo is accepted but not stored.
        assertNull(get("edits", "late"));
        // A backup kind that is not recognised fails as invalid_backup_change.
        assertEquals("invalid_backup_change", batchFails("[{\"table\":\"edits\",\"id\":\"x\",\"backup\":{\"kind\":\"unknown\"}}]"));
    }

    @Test
    public void admitsAJobOnlyWhenEveryOtherIsSettled() throws Exception {
        // admit asks for o2 to be added only if no other job is still active.
        String admit = "[{\"table\":\"operations\",\"id\":\"o2\",\"admit\":true,\"value\":{\"id\":\"o2\",\"phase\":\"queued\"}}]";
        batch("[{\"table\":\"operations\",\"id\":\"o1\",\"value\":{\"id\":\"o1\",\"phase\":\"running\"}}]");
        // o1 is running, so admission fails with job_active.
        assertEquals("job_active", batchFails(admit));
        batch("[{\"table\":\"operations\",\"id\":\"o1\",\"value\":{\"id\":\"o1\",\"phase\":\"ack-pending\"}}]");
        // Once o1 is ack-pending, admission succeeds, so that phase counts as settled.
        batch(admit);
        assertEquals("queued", get("operations", "o2").getString("phase"));
    }

    @Test
    public void guardsChangesWithTheCurrentLease() throws Exception {
        batch("[{\"table\":\"operations\",\"id\":\"o1\",\"value\":{\"id\":\"o1\",\"phase\":\"queued\"}}]");
        calls.resolve("PhotoLibrary", "claim", scoped("{\"id\":\"o1\",\"owner\":\"A\"}"));
        // A change that carries a lease is applied only if that lease's id, owner and fence are
        // current; FENCE is replaced for each try.
        String change = "[{\"table\":\"photos\",\"id\":\"p1\",\"value\":{\"id\":\"p1\"},\"lease\":{\"id\":\"o1\",\"owner\":\"A\",\"fence\":FENCE}}]";
        // Fence 2 is not the current fence 1, so the batch fails with operation_lease_lost and p1
        // is not written.
        assertEquals("operation_lease_lost", batchFails(change.replace("FENCE", "2")));
        assertNull(get("photos", "p1"));
        batch(change.replace("FENCE", "1"));
        assertEquals("p1", get("photos", "p1").getString("id"));
    }

    @Test
    public void refusesAnInvalidScopeOrTable() {
        // A two-letter uppercase scope is refused, and so is a table outside the known set.
        assertEquals("invalid_library_scope", calls.reject("PhotoLibrary", "get", "{\"scope\":\"AB\",\"table\":\"photos\",\"id\":\"p\"}"));
        assertEquals("invalid_library_table", calls.reject("PhotoLibrary", "get", scoped("{\"table\":\"users\",\"id\":\"p\"}")));
    }
}
