// Stand-in for the host's BufferBuilder: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
