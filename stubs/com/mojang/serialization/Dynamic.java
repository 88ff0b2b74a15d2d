// Stand-in for the host's Dynamic: only the members this mod calls.
package com.mojang.serialization;

public class Dynamic {
}
