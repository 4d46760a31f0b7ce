package net.minecraft.client;

import net.minecraft.src.PxJgi;
import net.minecraft.src.UtCil;

/**
 * Stand-in for the game singleton: what GameEntryPoint's reflection looks for, a static getter of
 * its own type and one field each of the screen and world types.
 */
public class Minecraft {
	static volatile Minecraft instance;

	public volatile PxJgi currentScreen;
	public volatile UtCil theWorld;

	public static Minecraft getMinecraft() {
		return instance;
	}
}
