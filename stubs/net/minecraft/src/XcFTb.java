package net.minecraft.src;

/** Stand-in for the game's multiplayer screen, under the name GameEntryPoint looks up. */
public class XcFTb extends PxJgi {
}
