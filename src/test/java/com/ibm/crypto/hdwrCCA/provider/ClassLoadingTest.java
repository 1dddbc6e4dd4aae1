/*
 * Finds every class file in the package directory under the code location of IBMJCECCA and loads
 * and initializes each one on a separate daemon thread, allowing two seconds per class. It then
 * checks that every static String[] field of each class holds only empty strings.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every class of the build loads quickly, with its decoded strings blank. */
class ClassLoadingTest {

	@Test
	void everyClassInitializesWithBlankStrings() throws Exception {
		// The code location is resolved as a file path, so this test expects the classes to sit in
		// a directory rather than a jar.
		Path root = Paths.get(IBMJCECCA.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path dir = root.resolve("com/ibm/crypto/hdwrCCA/provider");
		List<String> names;
		try (Stream<Path> files = Files.list(dir)) {
			// Cuts ".class" (six characters) off each name; nested classes such as
			// KeyProtector$SealedKey are loaded as well.
			names = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".class"))
					.map(n -> "com.ibm.crypto.hdwrCCA.provider." + n.substring(0, n.length() - 6))
					.sorted().collect(Collectors.toList());
		}
		assertFalse(names.isEmpty());
		// Daemon threads keep a static initializer that never returns from holding the JVM open
		// after the test fails.
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		ClassLoader loader = getClass().getClassLoader();
		for (String name : names) {
			// Passing true runs the static initializers, which is the step being timed.
			Future<Class<?>> load = pool.submit(() -> Class.forName(name, true, loader));
			Class<?> c;
			try {
				c = load.get(2, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				fail(name + " hangs in its static initializer");
				// fail always throws, so this return is never reached; it is there so that c is
				// definitely assigned below.
				return;
			} catch (ExecutionException e) {
				fail(name + " does not load: " + e.getCause());
				return;
			}
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == String[].class) {
					// Needed because the string tables are private fields.
					f.setAccessible(true);
					String[] decoded = (String[]) f.get(null);
					for (String s : decoded) {
						assertEquals("", s, name + "." + f.getName());
					}
				}
			}
		}
	}
}
