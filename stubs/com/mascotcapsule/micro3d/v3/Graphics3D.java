// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public Graphics3D() {
    }

    public void bind(Graphics graphics) {
    }

    public void release(Graphics graphics) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void drawCommandList(Texture[] textures, int x, int y, FigureLayout layout, Effect3D effect, int[] commands) {
    }

    public void flush() {
    }

    public void dispose() {
    }
}
