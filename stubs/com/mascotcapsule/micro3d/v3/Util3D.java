// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

// Angles: 4096 units make a full turn. sin and cos return 4096 for 1.0.
public class Util3D {
    private Util3D() {
    }

    public static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 4095) * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return (int) Math.round(Math.cos((angle & 4095) * Math.PI / 2048) * 4096);
    }

    // Integer square root, rounded down; 0 for values below 1.
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int r = (int) Math.sqrt(value);
        while ((long) r * r > value) {
            r--;
        }
        while ((long) (r + 1) * (r + 1) <= value) {
            r++;
        }
        return r;
    }
}
