/*
 * Stand-in of media3's export failure (see README.md).
 */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
