/*
 * Fixed-size grid of bytes stored row by row and addressed as (x, y), with x as the column.
 * toString renders 0 and 1 cells and prints anything else as a blank.
 */
package app.bytes;

public final class ByteMatrix {

    /**
     * Indexed as cells[y][x]: height rows of width bytes each. Out-of-range coordinates throw
     * ArrayIndexOutOfBoundsException.
     */
    public final byte[][] cells;
    public final int width;
    public final int height;

    public ByteMatrix(int width, int height) {
        cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public byte get(int x, int y) {
        return cells[y][x];
    }

    /**
     * The value is narrowed to a byte, so only its low 8 bits are kept; 256 stores 0.
     */
    public void set(int x, int y, int value) {
        cells[y][x] = (byte) value;
    }

    public void setBit(int x, int y, boolean bit) {
        cells[y][x] = (byte) (bit ? 1 : 0);
    }

    @Override
    public String toString() {
        // Each cell takes two characters; a 2-by-1 matrix holding 1 and 0 prints " 1 0\n".
        final StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            byte[] bytesX = cells[y];
            for (int x = 0; x < width; ++x) {
                switch (bytesX[x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
