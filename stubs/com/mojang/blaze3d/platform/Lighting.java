// Stand-in for the host's Lighting: only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
}
