// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.map;

import java.awt.Image;

public interface MapCanvas {
    void drawImage(int x, int y, Image image);

}
