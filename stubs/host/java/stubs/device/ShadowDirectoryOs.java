/*
 * Stand-in of the device's directory fsync (see README.md). Robolectric opens files with
 * RandomAccessFile, which refuses a directory (ErrnoException EIO), so this shadow of
 * android.system.Os opens a directory through the host JVM's FileChannel and forces it on fsync.
 * Files keep Robolectric's own behaviour. Registered in robolectric.properties.
 */
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Directory descriptors stay in DIRECTORIES from open to close; all others go to Robolectric's own
 * Os.
 */
@Implements(Os.class)
public class ShadowDirectoryOs {
    private static final Map<FileDescriptor, FileChannel> DIRECTORIES = new ConcurrentHashMap<>();

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return reflector(OsReflector.class).open(path, flags, mode);
        try {
            FileDescriptor descriptor = new FileDescriptor();
            // Unlike Os.open on a device, flags and mode are ignored for a directory, which is
            // always opened read-only, so a write flag gives no EISDIR.
            DIRECTORIES.put(descriptor, FileChannel.open(new File(path).toPath(), StandardOpenOption.READ));
            return descriptor;
        } catch (IOException error) {
            // A device reports the failure's own errno; here each failure is EIO.
            throw new ErrnoException("open", OsConstants.EIO);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor descriptor) throws ErrnoException {
        FileChannel directory = DIRECTORIES.get(descriptor);
        if (directory == null) {
            reflector(OsReflector.class).fsync(descriptor);
            return;
        }
        try {
            directory.force(true);
        } catch (IOException error) {
            throw new ErrnoException("fsync", OsConstants.EIO);
        }
    }

    @Implementation
    protected static void close(FileDescriptor descriptor) throws ErrnoException {
        FileChannel directory = DIRECTORIES.remove(descriptor);
        if (directory == null) {
            reflector(OsReflector.class).close(descriptor);
            return;
        }
        try {
            directory.close();
        } catch (IOException error) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }

    @ForType(Os.class)
    interface OsReflector {
        @Static @Direct FileDescriptor open(String path, int flags, int mode) throws ErrnoException;

        @Static @Direct void fsync(FileDescriptor descriptor) throws ErrnoException;

        @Static @Direct void close(FileDescriptor descriptor) throws ErrnoException;
    }
}
