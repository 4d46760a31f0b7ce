package net.minecraft.src;

/** Stand-in for the game's client world, under the name GameEntryPoint looks up. */
public class UtCil {
	public final String server;

	public UtCil(String server) {
		this.server = server;
	}
}
