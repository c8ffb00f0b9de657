/*
 * Serializable reply object holding a matrix string, a status code and an MWIDTH by MHEIGHT int
 * grid, read back by Client.
 */
package tokens;

import java.io.Serializable;

public class Pin implements Serializable {

    static final long serialVersionUID = 2010050404L;
    protected String MATRIX = "10x10";
    protected int MWIDTH = 144;
    protected int MHEIGHT = 182;
    protected int Status = 999;
    /**
     * Sized from the initial field values, 144 by 182; later width or height setters do not resize
     * it.
     */
    int[][] mask1A = new int[MWIDTH][MHEIGHT];

    /**
     * Copies element by element into a fresh array of the current MWIDTH by MHEIGHT size, so the
     * argument must be at least that large in both dimensions.
     */
    public void setMask1A(int[][] Mask1A) {
        this.mask1A = new int[MWIDTH][MHEIGHT];
        for (int i = 0; i < MWIDTH; i++) {
            for (int j = 0; j < MHEIGHT; j++) {
                this.mask1A[i][j] = Mask1A[i][j];
            }
        }
    }

    public void setMatrix(String matrix) {
        this.MATRIX = matrix;
    }

    public void setTokenWidth(int mWidth) {
        this.MWIDTH = mWidth;
    }

    public void setTokenHeight(int mHeight) {
        this.MHEIGHT = mHeight;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public String getMatrix() {
        return MATRIX;
    }

    public int[][] getMask1A() {
        return mask1A;
    }

    public int getMWidth() {
        return MWIDTH;
    }

    public int getMHeight() {
        return MHEIGHT;
    }

    public int getStatus() {
        return Status;
    }
}
