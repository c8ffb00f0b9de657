/*
 * XORs each PIN digit with the matrix characters at 4, 7, 10 and 13 and checks that decoding
 * restores the PIN; a null mask must decode to an empty string.
 */
package org.calvitor.rclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecoderTest {

    @Test
    public void decodesPinFromMatrixPositions() {
        String matrix = "ABCDxyzKLMpqrSTUVW";
        String pin = "4711";
        int[] result = new int[4];
        for (int i = 0; i < 4; i++) {
            result[i] = pin.charAt(i) ^ matrix.charAt(4 + 3 * i);
        }
        assertEquals(pin, decoder.decodePin(result, matrix));
        assertEquals("", decoder.decodePin(null, matrix));
    }
}
