// Stand-in for the host's Uniform: only the members this mod calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
}
