/*
 * Staged files written in Base64 chunks and finished into artifacts, their error paths, and
 * the reconcile that a scope gets when it is selected again after a restart.
 */
package net.alriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Covers how staged files are written in chunks, finished or aborted, inspected, refused on bad
 * input, and swept when a scope is reconciled after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryFilesTest {
    /**
     * A 64-character hex scope, which also forms the scope's directory name under
     * photo-library-v1.
     */
    private static final String SCOPE = "cd".repeat(32);
    @Rule public final WebCalls calls = new WebCalls();

    /**
     * Puts the options after the scope and a comma inside one object, so options must be one or
     * more JSON fields with no braces.
     */
    private JSObject call(String method, String options) {
        return calls.resolve("PhotoLibrary", method, "{\"scope\":\"" + SCOPE + "\"," + options + "}");
    }

    /**
     * Builds the same kind of call as call, but expects a rejection and returns its message.
     */
    private String fails(String method, String options) {
        return calls.reject("PhotoLibrary", method, "{\"scope\":\"" + SCOPE + "\"," + options + "}");
    }

    /**
     * begin needs no options, but call always adds a comma after the scope, so the filler field
     * "x":0 keeps the JSON valid.
     */
    private String begin() {
        return call("begin", "\"x\":0").getString("id");
    }

    /**
     * Chunks travel as Base64 with NO_WRAP, so no line breaks end up inside the JSON string; each
     * append must resolve true.
     */
    private void append(String id, byte[] bytes) {
        assertTrue(call("append", "\"id\":\"" + id + "\",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"").optBoolean("value"));
    }

    /**
     * Lowercase hex SHA-256, 64 characters, to compare with the hash that finish returns.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The & 0xff turns each signed byte into 0 to 255, so a byte of -1 prints as "ff".
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    @Test
    public void writesChunksAndFinishesThemIntoAnArtifact() throws Exception {
        JSObject begun = call("begin", "\"x\":0");
        String id = begun.getString("id");
        // begin creates an empty staged file at once, at the returned path.
        assertTrue(new File(begun.getString("path")).isFile());
        append(id, "hello ".getBytes(StandardCharsets.UTF_8));
        append(id, "world".getBytes(StandardCharsets.UTF_8));
        // The two chunks join to 6 + 5 = 11 bytes, which is the size passed to finish and the data
        // that is hashed.
        String hash = sha256("hello world".getBytes(StandardCharsets.UTF_8));
        JSObject finished = call("finish", "\"id\":\"" + id + "\",\"size\":11,\"hash\":\"" + hash + "\"");
        File artifact = new File(finished.getString("path"));
        // finish moves the staged file to artifacts/<id> within the scope; the canonical path is
        // compared.
        assertEquals(new File(calls.web.activity.getFilesDir(), "photo-library-v1/" + SCOPE + "/artifacts/" + id).getCanonicalFile(), artifact);
        assertEquals("hello world", new String(Files.readAllBytes(artifact.toPath()), StandardCharsets.UTF_8));
        assertEquals(11, finished.getLong("size"));
        assertEquals("image/png", finished.getString("mime"));
        assertEquals(hash, finished.getString("hash"));
        // inspect on the artifact's path returns the same description that finish returned.
        assertEquals(finished.toString(), call("inspect", "\"path\":\"" + artifact + "\"").toString());

        JSObject other = call("begin", "\"x\":0");
        call("abort", "\"id\":\"" + other.getString("id") + "\"");
        // abort deletes the staged file of the handle it names.
        assertFalse(new File(other.getString("path")).exists());
    }

    @Test
    public void refusesWrongSizeHashChunkOrHandle() throws Exception {
        String id = begin();
        append(id, new byte[] { 1, 2, 3 });
        // Three bytes were appended, so claiming four gives incomplete_artifact.
        assertEquals("incomplete_artifact", fails("finish", "\"id\":\"" + id + "\",\"size\":4"));
        // The hash of three zero bytes does not match the bytes 1, 2, 3, so finish gives
        // artifact_digest_mismatch.
        assertEquals("artifact_digest_mismatch", fails("finish", "\"id\":\"" + id + "\",\"size\":3,\"hash\":\"" + sha256(new byte[3]) + "\""));
        // 262145 decoded bytes is one byte over 262144, and that chunk is refused as
        // unbounded_chunk.
        assertEquals("unbounded_chunk", fails("append", "\"id\":\"" + id + "\",\"data\":\"" + Base64.encodeToString(new byte[262_145], Base64.NO_WRAP) + "\""));
        // The failed calls above leave the staged bytes in place, and finish without a hash then
        // succeeds.
        String path = call("finish", "\"id\":\"" + id + "\",\"size\":3").getString("path");
        // The same artifact path rewritten into another scope's directory is refused.
        String elsewhere = path.replace(SCOPE, "ef".repeat(32));
        assertEquals("invalid_library_handle", fails("inspect", "\"path\":\"" + elsewhere + "\""));
        // A path that climbs with ../.. from the artifact into this scope's staging directory is
        // refused too.
        assertEquals("invalid_library_handle", fails("inspect", "\"path\":\"" + path + "/../../staging/" + id + "\""));
    }

    @Test
    public void reconcilesAScopeSelectedAfterARestart() throws Exception {
        String named = begin();
        String loose = begin();
        String namedPath = call("finish", "\"id\":\"" + named + "\"").getString("path");
        String loosePath = call("finish", "\"id\":\"" + loose + "\"").getString("path");
        File stagedFile = new File(call("begin", "\"x\":0").getString("path"));
        assertTrue(stagedFile.isFile());
        // Only the named artifact gets a record, and photo p1 refers to it; the loose artifact and
        // the third staged file have no record.
        call("batch", "\"changes\":[{\"table\":\"artifacts\",\"id\":\"a1\",\"value\":{\"id\":\"a1\",\"path\":\"" + namedPath + "\"}},"
            + "{\"table\":\"photos\",\"id\":\"p1\",\"value\":{\"id\":\"p1\",\"original\":\"a1\"}}]");

        // After the restart, the first call on the scope reconciles it. The recorded artifact is
        // kept, and the loose artifact and the staged file are deleted.
        calls.restart();
        call("list", "\"table\":\"photos\"");
        assertTrue(new File(namedPath).isFile());
        assertFalse(new File(loosePath).exists());
        assertFalse(stagedFile.exists());
    }
}
