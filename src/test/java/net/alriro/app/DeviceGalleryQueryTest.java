/*
 * DeviceGalleryQuery's rules that the gallery jobs rest on: photo ids, paging cursors, and the
 * access level for each API level and grant.
 */
package net.alriro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DeviceGalleryQueryTest {
    @Test
    public void acceptsOnlyPositiveIdsThatFitALong() {
        // An id is accepted only as decimal digits with no leading zero, greater than 0 and at
        // most Long.MAX_VALUE.
        assertEquals(42L, DeviceGalleryQuery.id("42"));
        assertEquals(Long.MAX_VALUE, DeviceGalleryQuery.id(String.valueOf(Long.MAX_VALUE)));
        // The last string is Long.MAX_VALUE + 1. null, zero, a leading zero, a sign and a letter
        // are each rejected too.
        for (String id : new String[] { null, "0", "042", "-1", "4a", "9223372036854775808" }) {
            assertThrows(String.valueOf(id), IllegalArgumentException.class, () -> DeviceGalleryQuery.id(id));
        }
    }

    @Test
    public void readsCursorsOfDateAndId() {
        assertNull(DeviceGalleryQuery.cursor(null));
        // A cursor is "date:id", split into its two strings; a null cursor gives null.
        assertArrayEquals(new String[] { "1700", "42" }, DeviceGalleryQuery.cursor("1700:42"));
        // Rejected: an id missing, an id of 0, an empty date, a third part, and a date too large
        // for a long.
        for (String cursor : new String[] { "1700", "1700:0", ":42", "1700:42:1", "99999999999999999999:1" }) {
            assertThrows(cursor, IllegalArgumentException.class, () -> DeviceGalleryQuery.cursor(cursor));
        }
    }

    @Test
    public void mapsGrantsToAccessByApiLevel() {
        // At level 32 only the first flag gives full. At 33 the second flag gives full, and the
        // third alone is denied. At 34 the third alone gives limited. At 35 the first alone is
        // denied.
        assertEquals("full", DeviceGalleryQuery.access(32, true, false, false));
        assertEquals("denied", DeviceGalleryQuery.access(32, false, true, true));
        assertEquals("full", DeviceGalleryQuery.access(33, false, true, false));
        assertEquals("denied", DeviceGalleryQuery.access(33, false, false, true));
        assertEquals("limited", DeviceGalleryQuery.access(34, false, false, true));
        assertEquals("denied", DeviceGalleryQuery.access(35, true, false, false));
    }
}
