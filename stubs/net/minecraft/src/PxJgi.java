package net.minecraft.src;

/** Stand-in for the game's screen base class, under the name GameEntryPoint looks up. */
public class PxJgi {
}
