// Stand-in for the Paper API (see README): only the members the plug-in and the stand-in server call.
package org.bukkit.util;

/** Nothing in the stand-in world moves, so a velocity holds no state. */
public class Vector {
    public Vector(double x, double y, double z) {
    }
}
