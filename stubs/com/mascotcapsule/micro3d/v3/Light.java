// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light() {
    }

    public void setAmbientIntensity(int intensity) {
    }

    public void setDirIntensity(int intensity) {
    }

    public void setDirection(Vector3D direction) {
    }
}
