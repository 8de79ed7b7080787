/*
 * Checks edge cases of the small static helpers directly in the plain JVM, with no Host call:
 * random ranges that include both ends and do not overflow, binary search over a bounded range,
 * integer powers, bit reads over a byte buffer, placeholder replacement, a byte merge that undoes
 * itself, and reading bytes from a stream that trickles them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;

import org.junit.Test;

/** Edge rules of the small helpers (plain JVM: no resources needed). */
public class LayerRulesTest {

    @Test
    public void randomBoundsAreInclusiveAndOverflowSafe() {
        for (int i = 0; i < 1000; i++) {
            assertTrue(MathUtil.random(0, Integer.MAX_VALUE) >= 0);
            // Called only to show that the full int span does not throw; any result is allowed.
            MathUtil.random(Integer.MIN_VALUE, Integer.MAX_VALUE);
            int v = MathUtil.random(-2, 2);
            assertTrue(v >= -2 && v <= 2);
            int p = RandomUtil.randomPercent();
            assertTrue(p >= 0 && p < 100);
        }
        assertEquals(3, MathUtil.random(3, 3));
    }

    @Test
    public void binarySearchPowerAndBitBuffers() {
        int[] a = { 1, 3, 5, 7 };
        assertEquals(2, MathUtil.binarySearch(a, 5, -1, 3));
        assertTrue(MathUtil.binarySearch(a, 4, -1, 3) < 0);
        // With both bounds at -1 the range holds nothing, so even the present value 1 is not
        // found.
        assertTrue(MathUtil.binarySearch(a, 1, -1, -1) < 0);
        assertEquals(1000, IntMath.power(10, 3));
        assertEquals(1, IntMath.power(7, 0));
        byte[] bits = new byte[6];
        BitBufferWriter.writeShort(bits, 0, (short) 12);
        BitBufferWriter.writeShort(bits, 2, (short) 7);
        bits[5] = 8;
        assertTrue(BitSet.get(bits, 11));
        assertFalse(BitSet.get(bits, 10));
        // Bit 2423 lies far past the six bytes and reads as false.
        assertFalse(BitSet.get(bits, 2423));
        assertEquals(7, BitSet.cardinality(bits));
    }

    @Test(timeout = 5000)
    public void anArgumentThatHoldsAPlaceholderIsKeptAsItIs() {
        assertEquals("50%0s off", StringUtil.replaceArgs("%0s off", new String[] { "50%0s" }));
    }

    @Test
    public void mergeIsAnInvolutionAndReadBytesLeavesTheStreamOpen() throws Exception {
        byte[] data = { 1, 2, 3, 4, 5 };
        ByteMerger.merge(data, new byte[] { 9, 8 });
        ByteMerger.merge(data, new byte[] { 9, 8 });
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, data);
        // a stream that hands out one byte per read and refuses to close
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Returning at most one byte per call makes readBytes loop until it has all three.
                return super.read(b, off, len > 0 ? 1 : 0);
            }

            public void close() {
                throw new IllegalStateException("closed");
            }
        });
        // The next read returning 4 shows that exactly three bytes were taken and the stream was
        // not closed.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Buffer.readBytes(in, 3));
        assertEquals(4, in.read());
    }
}
