// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public Effect3D(Light light, int shading, boolean transparency, Texture sphereTexture) {
    }

    public void setLight(Light light) {
    }
}
