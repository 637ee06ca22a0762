// Stand-in for the MascotCapsule Micro3D v3 renderer (draws nothing).
// Only the members the game calls are here.
package com.mascotcapsule.micro3d.v3;

// A 3x4 matrix in fixed point, 4096 = 1.0: the rotation/scale part m00..m22 and the
// translation m03, m13, m23 (plain units). A point p maps to R * p + t.
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    public void set(int m00, int m01, int m02, int m03,
                    int m10, int m11, int m12, int m13,
                    int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    // Sets the rotation part to a turn about the x axis; the translation is kept.
    public void setRotationX(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0;    m11 = c; m12 = -s;
        m20 = 0;    m21 = s; m22 = c;
    }

    // Sets the rotation part to a turn about the y axis; the translation is kept.
    public void setRotationY(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        m00 = c;  m01 = 0;    m02 = s;
        m10 = 0;  m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0;    m22 = c;
    }

    // this = a * b (b is applied first). a or b may be this.
    public void mul(AffineTrans a, AffineTrans b) {
        set(r(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20),
            r(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21),
            r(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22),
            r(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03,
            r(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20),
            r(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21),
            r(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22),
            r(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13,
            r(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20),
            r(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21),
            r(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22),
            r(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23);
    }

    // One row of a times one column of b, back to 4096 = 1.0.
    private static int r(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }
}
