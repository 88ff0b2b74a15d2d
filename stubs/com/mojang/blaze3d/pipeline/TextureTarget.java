// Stand-in for the host's TextureTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
