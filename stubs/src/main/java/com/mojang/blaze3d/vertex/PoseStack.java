// Stand-in for Mojang's PoseStack: a stack of 2D translate/scale transforms, enough for GUI drawing positions.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] pose = {1f, 1f, 0f, 0f};

    public void pushPose() {
        stack.push(pose.clone());
    }

    public void popPose() {
        pose = stack.pop();
    }

    public void translate(float x, float y, float z) {
        pose[2] += pose[0] * x;
        pose[3] += pose[1] * y;
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        pose[0] *= x;
        pose[1] *= y;
    }

    /** Screen x of a GUI x under the current pose (the stand-in's own helper). */
    public int screenX(float x) {
        return Math.round(pose[2] + pose[0] * x);
    }

    /** Screen y of a GUI y under the current pose (the stand-in's own helper). */
    public int screenY(float y) {
        return Math.round(pose[3] + pose[1] * y);
    }
}
