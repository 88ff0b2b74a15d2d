// Stand-in for the host's Axis: only the members this mod calls.
package com.mojang.math;

public class Axis {
}
