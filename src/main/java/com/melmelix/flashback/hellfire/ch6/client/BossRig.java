/*
 * Resolves a table of bone rows into model parts once, then poses all of them on each apply() call
 * from per-bone angle and scale arrays. Bones are indexed in table order, so the angle and scale
 * arrays must follow that order and hold at least size() entries.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import net.minecraft.client.model.geom.ModelPart;

final class BossRig
{
    final ModelPart root;
    private final String[] names;
    private final ModelPart[] parts;
    private final char[] axis;

    BossRig(ModelPart rootPart, String[][] table)
    {
        root = rootPart;
        int n = table.length;
        names = new String[n];
        parts = new ModelPart[n];
        axis = new char[n];

        for (int i = 0; i < n; i++)
        {
            names[i] = table[i][0];
            // Parents are searched only among rows already filled, so a parent named on a later
            // row or not at all makes bone() return -1 and the array access throws.
            ModelPart parent = table[i][1].isEmpty()
                ? rootPart
                : parts[bone(table[i][1])];
            parts[i] = parent.getChild(names[i]);
            // Only the first character counts; anything but 'x' or 'y' rotates about z in apply().
            axis[i] = table[i][2].charAt(0);
        }
    }

    int size()
    {
        return names.length;
    }

    int bone(String name)
    {
        for (int i = 0; i < names.length; i++)
        {
            // The null check matters during construction, when names of later rows are still
            // unset; the first match wins.
            if (names[i] != null && names[i].equals(name))
            {
                return i;
            }
        }

        return -1;
    }

    void show(String boneName, boolean visible)
    {
        int i = bone(boneName);

        if (i >= 0)
        {
            parts[i].visible = visible;
        }
    }

    void apply(float[] angle, float[] scale)
    {
        for (int i = 0; i < parts.length; i++)
        {
            ModelPart p = parts[i];
            // Each part goes back to its rest pose and becomes visible before the angle is added,
            // so angles are offsets from rest rather than adding up over frames, and show(name,
            // false) only sticks if called after apply().
            p.resetPose();
            p.visible = true;

            float a = angle[i];
            switch (axis[i])
            {
                case 'x':
                    // The x angle is added while y and z are subtracted: 0.5 on a 'y' bone gives
                    // yRot = rest yaw - 0.5.
                    p.xRot += a;
                    break;
                case 'y':
                    p.yRot -= a;
                    break;
                default:
                    p.zRot -= a;
                    break;
            }

            float s = scale[i];
            p.zScale = s;
            p.yScale = s;
            p.xScale = s;
        }
    }
}
