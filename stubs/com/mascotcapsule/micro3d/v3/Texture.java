// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(byte[] data, boolean forModel) {
        if (data == null) {
            throw new NullPointerException();
        }
    }

    public void dispose() {
    }
}
