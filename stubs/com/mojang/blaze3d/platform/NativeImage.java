// Stand-in for the host's NativeImage: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
