/*
 * Checks that keys written by ParcelWriter into a Parcel can be found again after rewinding, with
 * each value written straight onto the parcel right after its key. It also checks that a second
 * writer over the same parcel nests its own keys inside an outer entry.
 */
package parcel.writer;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {
    @Test
    public void entriesAreFoundAgainByKeyWithNestedReaders() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.writeKey(1);
        parcel.writeInt(10);
        writer.writeKey(3);
        // Entry 3 holds entries of its own, written by a writer of their own.
        ParcelWriter inner = new ParcelWriter(parcel);
        inner.writeKey(7);
        parcel.writeString("seven");
        inner.writeKey(8);
        parcel.writeInt(80);
        writer.writeKey(5);
        parcel.writeInt(50);

        // Rewinds to the start and reads with a fresh ParcelWriter over the same parcel.
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.findKey(1));
        assertEquals(10, parcel.readInt());
        // 2 would sort between 1 and 3: the search stops at 3.
        assertFalse(reader.findKey(2));
        assertTrue(reader.findKey(3));
        // The nested reader covers entry 3's own keys; finding 8 skips 7 unread, and the outer
        // reader still reaches 5 afterwards.
        ParcelWriter nested = reader.beginNested();
        assertTrue(nested.findKey(8));
        assertEquals(80, parcel.readInt());
        assertTrue(reader.findKey(5));
        assertEquals(50, parcel.readInt());
        parcel.recycle();
    }
}
