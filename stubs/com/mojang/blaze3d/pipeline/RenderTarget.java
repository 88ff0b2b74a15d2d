// Stand-in for the host's RenderTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
