package bratania.android.geohash12;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Geohash12Test {

    /** A point encodes to its 12-character geohash and decodes back to within the cell. */
    @Test
    public void encodeThenDecodeGivesThePointBack() {
        final String geohash = Geohash12.encode(57.64911, 10.40744);
        // A fixed expected hash pins the exact encoding, not just the round trip.
        assertEquals("u4pruydqqvj8", geohash);

        final double[] latLon = Geohash12.decode(geohash);
        // 1e-6 degrees is wider than a 12-character cell, so the decoded centre falls within it.
        assertEquals(57.64911, latLon[0], 1e-6);
        assertEquals(10.40744, latLon[1], 1e-6);
    }
}
