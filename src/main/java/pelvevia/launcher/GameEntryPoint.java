/*
 * Wraps the client's own startup. It starts a background daemon thread and then calls main of the
 * Start class by reflection with the same arguments. Every half second the thread reads the
 * Minecraft singleton through a static getter and two fields found by type, and it remembers
 * whether a world was ever loaded. It calls System.exit(0) once the world is gone, a screen has
 * been shown for at least 1800 ms, and that screen is of the multiplayer screen class. Any failure
 * in the watcher ends only that thread and leaves the game running.
 */
package pelvevia.launcher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class GameEntryPoint {
	private static final String MINECRAFT_CLASS = "net.minecraft.client.Minecraft";
	private static final String START_CLASS = "net.minecraft.client.Start";
	private static final String GUI_SCREEN_CLASS = "net.minecraft.src.PxJgi";
	private static final String WORLD_CLASS = "net.minecraft.src.UtCil";
	private static final String MULTIPLAYER_SCREEN_CLASS = "net.minecraft.src.XcFTb";

	private GameEntryPoint() {
	}

	public static void main(String[] args) throws Exception {
		startDisconnectWatcher();
		// The cast to Object passes args as a single argument instead of spreading the array as
		// varargs.
		Class.forName(START_CLASS)
				.getMethod("main", String[].class)
				.invoke(null, (Object) args);
	}

	private static void startDisconnectWatcher() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Every Throwable is swallowed here, including a ClassNotFoundException or an
				// IllegalStateException from the lookups, so the watcher simply stops.
				try {
					watchLoop();
				} catch (Throwable ignored) {
				}
			}
		}, "mdz-disconnect-watcher");
		// As a daemon, this thread does not keep the JVM alive after the game's own threads end.
		thread.setDaemon(true);
		thread.start();
	}

	// Exits the client once it has left a world and stayed on the multiplayer screen for a while.
	private static void watchLoop() throws Exception {
		Class<?> minecraftClass = Class.forName(MINECRAFT_CLASS);
		Class<?> guiScreenClass = Class.forName(GUI_SCREEN_CLASS);
		Class<?> worldClass = Class.forName(WORLD_CLASS);

		Method getMinecraft = findSingletonGetter(minecraftClass);
		Field currentScreen = findFieldOfType(minecraftClass, guiScreenClass);
		Field theWorld = findFieldOfType(minecraftClass, worldClass);

		// Once set, inWorld stays true for the rest of the run. A menuSince of 0 means the menu
		// timer is not running.
		boolean inWorld = false;
		long menuSince = 0L;

		while (true) {
			// A null result means the client is not initialized yet, so the loop waits a full
			// second before retrying.
			Object mc = getMinecraft.invoke(null);
			if (mc == null) {
				sleep(1000L);
				continue;
			}

			Object world = theWorld.get(mc);
			Object screen = currentScreen.get(mc);

			if (world != null) {
				inWorld = true;
				menuSince = 0L;
			} else if (inWorld && screen != null) {
				if (menuSince == 0L) {
					menuSince = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - menuSince >= 1800L
						&& MULTIPLAYER_SCREEN_CLASS.equals(screen.getClass().getName())) {
					System.exit(0);
				}
			} else {
				// When there is no screen, or no world has been loaded yet, the timer resets and
				// must start again.
				menuSince = 0L;
			}

			sleep(500L);
		}
	}

	/**
	 * Returns the first static, no-argument method whose return type is owner. getDeclaredMethods
	 * has no defined order, so any one of several such methods could be chosen.
	 */
	private static Method findSingletonGetter(Class<?> owner) {
		for (Method method : owner.getDeclaredMethods()) {
			if (!Modifier.isStatic(method.getModifiers())
					|| method.getParameterTypes().length != 0
					|| !owner.equals(method.getReturnType())) {
				continue;
			}
			method.setAccessible(true);
			return method;
		}
		throw new IllegalStateException("Minecraft singleton getter not found");
	}

	/**
	 * Returns the first declared field whose type is expectedType or one of its subtypes; the
	 * order of declared fields is not defined.
	 */
	private static Field findFieldOfType(Class<?> owner, Class<?> expectedType) {
		for (Field field : owner.getDeclaredFields()) {
			if (expectedType.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				return field;
			}
		}
		throw new IllegalStateException("Field of type " + expectedType.getName()
				+ " not found in " + owner.getName());
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag that Thread.sleep cleared when it threw.
			Thread.currentThread().interrupt();
		}
	}
}
