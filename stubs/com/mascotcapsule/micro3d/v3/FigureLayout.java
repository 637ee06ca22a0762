// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans trans) {
    }

    public void setPerspective(int zNear, int zFar, int width, int height) {
    }

    public void setCenter(int x, int y) {
    }
}
