// Stand-in for the host's JsonOps: only the members this mod calls.
package com.mojang.serialization;

public class JsonOps {
}
