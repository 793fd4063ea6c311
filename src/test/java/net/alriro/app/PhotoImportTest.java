/*
 * Importing a gallery photo by id, a photo from the system picker, and a photo from
 * the camera app, each into a library scope.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.console.WebLayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each test sends a PhotoLibrary method and its JSON options through the calls rule. It answers
 * any gallery, picker, camera or permission step the plugin starts, then checks what comes back
 * and which files remain.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoImportTest {
    /**
     * A 64-character hex scope. Every call here names it, so imported files land under
     * photo-library-v1/ plus this scope.
     */
    private static final String SCOPE = "9f".repeat(32);
    /**
     * Opens an options object with the scope but leaves the brace unclosed. Each call adds either
     * "}" alone or more fields and then "}". For example, SCOPED + "}" gives {"scope":"9f9f..."}.
     */
    private static final String SCOPED = "{\"scope\":\"" + SCOPE + "\"";
    @Rule public final WebCalls calls = new WebCalls();


    /**
     * The scope's staging directory, used to show that a refused import leaves no partly written
     * file behind.
     */
    private File staging() {
        return new File(calls.web.activity.getFilesDir(), "photo-library-v1/" + SCOPE + "/staging");
    }

    @Test
    public void importsAGalleryPhotoById() throws Exception {
        // Makes a 64 by 48 image named photo.png; addToGallery returns the gallery id that
        // importDevicePhoto takes as a string.
        File source = calls.image("photo.png", 64, 48);
        long id = calls.web.addToGallery(source);
        // The resolved value describes the imported copy: its mime type, original name, byte size,
        // path and hash.
        JSONObject photo = calls.resolve("PhotoLibrary", "importDevicePhoto", SCOPED + ",\"id\":\"" + id + "\"}").getJSONObject("value");
        assertEquals("image/png", photo.getString("mime"));
        assertEquals("photo.png", photo.getString("name"));
        assertEquals(source.length(), photo.getLong("size"));
        // The copy at the returned path must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(photo.getString("path")).toPath()));
        // Only the length of the hash is checked here: 64 characters.
        assertEquals(64, photo.getString("hash").length());

        // A zero id and a non-numeric id are both refused as invalid_gallery_id before any lookup
        // result is checked.
        assertEquals("invalid_gallery_id", calls.reject("PhotoLibrary", "importDevicePhoto", SCOPED + ",\"id\":\"0\"}"));
        assertEquals("invalid_gallery_id", calls.reject("PhotoLibrary", "importDevicePhoto", SCOPED + ",\"id\":\"abc\"}"));
        // An id 100 past the one just added must also reject, but its message is not checked.
        calls.reject("PhotoLibrary", "importDevicePhoto", SCOPED + ",\"id\":\"" + (id + 100) + "\"}");
    }

    @Test
    public void importsAPickedPhoto() throws Exception {
        // send starts the call without waiting, so the test can answer the picker before it awaits
        // the result.
        WebLayer.Call pick = calls.send("PhotoLibrary", "pickPhoto", SCOPED + "}");
        ShadowActivity.IntentForResult picker = calls.startedForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        // The picker is answered with a 40 by 40 JPEG, and the import takes its mime type and name
        // from that file.
        calls.web.answerActivity(picker, calls.image("shot.jpg", 40, 40));
        JSONObject photo = calls.await(pick).data().getJSONObject("value");
        assertEquals("image/jpeg", photo.getString("mime"));
        assertEquals("shot.jpg", photo.getString("name"));

        // Cancelling the picker, by answering with null, resolves with a null value instead of
        // rejecting.
        WebLayer.Call cancelled = calls.send("PhotoLibrary", "pickPhoto", SCOPED + "}");
        calls.web.answerActivity(calls.startedForResult(), null);
        assertTrue(calls.await(cancelled).data().isNull("value"));
    }

    @Test
    public void takesAPhotoWithTheCameraApp() throws Exception {
        // The first capture attempt has its camera permission request answered with no grants.
        WebLayer.Call refused = calls.send("PhotoLibrary", "takePhoto", SCOPED + "}");
        ShadowActivity.PermissionsRequest asked = calls.permissionRequest(null);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        calls.web.answerPermissions(asked, Collections.emptyList());
        // A refusal here comes back through await as data whose message is camera_access_denied;
        // reject is not used for it.
        assertEquals("camera_access_denied", calls.await(refused).data().getString("message"));

        WebLayer.Call take = calls.send("PhotoLibrary", "takePhoto", SCOPED + "}");
        // The second attempt grants CAMERA, so the plugin goes on to launch the camera intent.
        calls.web.answerPermissions(calls.permissionRequest(asked), Collections.singleton(Manifest.permission.CAMERA));
        ShadowActivity.IntentForResult camera = calls.startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to a FileProvider URI under the app's authority, not to a raw file
        // path.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("net.alriro.app.fileprovider", output.getAuthority());
        // While one capture is waiting for the camera, a second takePhoto is refused at once with
        // camera_busy.
        assertEquals("camera_busy", calls.reject("PhotoLibrary", "takePhoto", SCOPED + "}"));

        calls.web.answerActivity(camera, calls.image("shot.jpg", 80, 60));
        JSObject taken = calls.await(take).data();
        assertEquals(SCOPE, taken.getString("scope"));
        JSONObject photo = taken.getJSONObject("value");
        assertEquals("image/jpeg", photo.getString("mime"));
        // The imported photo is named after the last segment of the output URI given to the
        // camera.
        assertEquals(output.getLastPathSegment(), photo.getString("name"));
        File captures = new File(calls.web.activity.getFilesDir(), "camera-captures/" + SCOPE);
        // Once imported, the capture file is gone from camera-captures for this scope.
        assertEquals(0, captures.list().length);
    }

    @Test
    public void refusesAnImageTooSmallAndLeavesNothingStaged() throws Exception {
        WebLayer.Call pick = calls.send("PhotoLibrary", "pickPhoto", SCOPED + "}");
        // A 16 by 16 image is refused, while the 40 by 40 one in importsAPickedPhoto is accepted.
        calls.web.answerActivity(calls.startedForResult(), calls.image("tiny.png", 16, 16));
        assertEquals("invalid_image", calls.await(pick).data().getString("message"));
        // A refused image must not leave a staged file behind.
        assertEquals(0, staging().list().length);
    }
}
