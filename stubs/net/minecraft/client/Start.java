package net.minecraft.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.minecraft.src.PxJgi;
import net.minecraft.src.UtCil;
import net.minecraft.src.XcFTb;

/**
 * Stand-in for the game client's entry point. It prints its arguments and Config/launcher.cfg,
 * joins a world on --serverip, leaves it after about 3 s for the multiplayer screen, as after a
 * disconnect (for the main menu with -Dstandin.mainMenu=true), and then stays alive: only
 * GameEntryPoint's watcher ends it.
 */
public final class Start {
	private Start() {
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Game stand-in arguments: " + Arrays.toString(args));
		File config = new File("Config/launcher.cfg");
		System.out.println(config.isFile()
				? "Config/launcher.cfg:\n" + new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
				: "Config/launcher.cfg not found");

		String server = "";
		for (String arg : args) {
			if (arg.startsWith("--serverip=")) {
				server = arg.substring("--serverip=".length());
			}
		}
		Minecraft game = new Minecraft();
		game.theWorld = new UtCil(server);
		Minecraft.instance = game;
		System.out.println("Joined " + server);

		Thread.sleep(3000L);
		game.theWorld = null;
		boolean mainMenu = Boolean.getBoolean("standin.mainMenu");
		game.currentScreen = mainMenu ? new PxJgi() : new XcFTb();
		System.out.println("Left the world, " + (mainMenu ? "main menu" : "multiplayer screen") + " shown");
		// The main thread is not a daemon, so the game stays until something calls System.exit.
		while (true) {
			Thread.sleep(1000L);
		}
	}
}
