package com.example.imagetopainting.model;

/**
 * A block of tiles by 1-based inclusive corners, column then row: x1,y1 is the top-left tile and
 * x2,y2 the bottom-right one.
 */
public record Region(int x1, int y1, int x2, int y2) {
    /**
     * For example, columns 1 to 3 of row 2 give 3 tiles.
     */
    public int tileCount() {
        return (x2 - x1 + 1) * (y2 - y1 + 1);
    }
}
