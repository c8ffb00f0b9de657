/*
 * Builds a four-character string by XOR-ing result[0..3] with MATRIX characters at indexes 4, 7,
 * 10 and 13; a null result gives an empty string.
 */
package org.calvitor.rclient;

public class decoder {

    public static synchronized String decodePin(final int[] result, final String MATRIX) {
       
      String securepin = "";
      int dMatrix = 4;
      if (result != null) {
                for (int i = 0; i < 4; i++) {
                    int xor=(result[i] ^ MATRIX.charAt(dMatrix));
                    securepin = (securepin + (char)(xor));
                     dMatrix+=3;
                }
            }
       return securepin;
     }
}
