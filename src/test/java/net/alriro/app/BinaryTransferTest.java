/*
 * The rules of a binary chunk transfer, as PhotoLibraryBinaryBridge applies them to the chunks that
 * the page posts: chunk order, the declared total, finish at exactly that total, and a
 * failed transfer staying failed.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryTransferTest {
    /**
     * SCOPE is 64 characters, "12" repeated 32 times; the last assertion of the second test shows
     * that a two-character scope is refused when the transfer is constructed.
     */
    private static final String SCOPE = "12".repeat(32);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PhotoLibraryFiles files;

    @Before
    public void files() throws IOException {
        // The TemporaryFolder rule gives each test a new root, so transfers in one test never find
        // files left by another.
        files = new PhotoLibraryFiles(folder.getRoot());
    }

    @Test
    public void finishesOnlyAtExactlyTheDeclaredTotal() throws IOException {
        BinaryTransfer transfer = new BinaryTransfer(files, SCOPE, 5);
        transfer.append(0, new byte[] { 1, 2, 3 });
        // Only chunk 0 has arrived, which is 3 of the 5 declared bytes, so finish throws with the
        // message incomplete_artifact.
        assertEquals("incomplete_artifact", assertThrows(IOException.class, transfer::finish).getMessage());
        transfer.append(1, new byte[] { 4, 5 });
        // Chunk 1 brings the count to exactly 5, 3 + 2, and the finished file holds the bytes in
        // chunk order.
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(transfer.finish().toPath()));
        // A transfer that has finished cannot finish again.
        assertThrows(IOException.class, transfer::finish);
    }

    @Test
    public void failsForGoodOnAChunkOutOfOrderOrPastTheTotal() throws IOException {
        BinaryTransfer outOfOrder = new BinaryTransfer(files, SCOPE, 4);
        // Index 1 arrives before index 0, so it is out of order. The next line shows that the
        // valid chunk 0 is then refused as well, because the transfer stays failed.
        assertThrows(IOException.class, () -> outOfOrder.append(1, new byte[] { 1 }));
        assertThrows(IOException.class, () -> outOfOrder.append(0, new byte[] { 1 }));

        BinaryTransfer tooLong = new BinaryTransfer(files, SCOPE, 4);
        tooLong.append(0, new byte[] { 1, 2, 3 });
        // 3 + 2 = 5 bytes would go past the total of 4, so the append fails. After that, a 1-byte
        // chunk 1 that would reach exactly 4 is refused, and so is finish.
        assertThrows(IOException.class, () -> tooLong.append(1, new byte[] { 4, 5 }));
        assertThrows(IOException.class, () -> tooLong.append(1, new byte[] { 4 }));
        assertThrows(IOException.class, tooLong::finish);

        // A malformed scope fails in the constructor itself, with invalid_library_handle as the
        // message.
        assertEquals("invalid_library_handle", assertThrows(IOException.class, () -> new BinaryTransfer(files, "AB", 4)).getMessage());
    }
}
