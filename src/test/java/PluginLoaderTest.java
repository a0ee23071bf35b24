/*
 * Tests that PluginLoader turns Java source text or a compiled class file into an instance of a
 * requested interface, and reports each kind of bad source with a LoadingException whose message
 * starts with a fixed text. Source cases compare the working directory's file names before and
 * after loading, so any file the loader writes there must be gone when load returns or throws.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoaderTest {

	/**
	 * One public top-level class with an implicit no-argument constructor, whose get returns a
	 * fixed string.
	 */
	private static final String PLUGIN = "public class Greeter implements java.util.function.Supplier<String> {\n"
			+ "\tpublic String get() { return \"hello\"; }\n}\n";

	private final PluginLoader loader = new PluginLoader();

	@Test
	void loadsPluginFromSourceAndRemovesTempFolder() throws Exception {
		final Set<String> before = Set.of( new File( ".").list());

		assertEquals( "hello", loader.load( PLUGIN, Supplier.class).get());
		assertEquals( "hello", loader.load( "package plugins;\n" + PLUGIN, Supplier.class).get());
		// An extra non-public top-level class must not stop the public one from being found.
		assertEquals( "hello", loader.load( PLUGIN + "class Helper {}\n", Supplier.class).get());
		// Non-ASCII characters must come through compiling and loading unchanged.
		assertEquals( "\u00e9t\u00e9 \u2192", loader.load( PLUGIN.replace( "hello", "\u00e9t\u00e9 \u2192"), Supplier.class).get());
		assertEquals( before, Set.of( new File( ".").list()));
	}

	@Test
	void loadsPluginFromClassFileGivenByName( @TempDir Path dir) throws Exception {
		final Path source = Files.writeString( dir.resolve( "Greeter.java"), PLUGIN);

		// Compiles into the working directory; run returns 0 only on success, and null streams
		// mean the standard ones.
		assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", ".", source.toString()));

		try {
			assertEquals( "hello", loader.load( Supplier.class, new File( "Greeter.class")).get());
		} finally {
			// Deleted in finally so the class file does not stay behind when the assertion fails.
			Files.delete( Path.of( "Greeter.class"));
		}

		final Path packaged = Files.writeString( source, "package plugins;\n" + PLUGIN);

		assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", dir.toString(), packaged.toString()));
		// With a package, -d puts the class under plugins/, so the loader gets a file nested below
		// its package root.
		assertEquals( "hello", loader.load( Supplier.class, dir.resolve( "plugins/Greeter.class").toFile()).get());
	}

	@Test
	void reportsSourceFailuresAndRemovesTempFolder() {
		assertFailure( "Parsing source file failed:\n(line 1", "public class {");
		assertFailure( "Did not found a public top level class", "import java.util.List;");
		assertFailure( "Found multiple public top level classes", "public class First {} public class Second {}");
		assertFailure( "java.io.FileNotFoundException: ", "public class Broken { int number = \"text\"; }");
		assertFailure( "Public class Plain in the source code can not be assigned to java.util.function.Supplier",
				"public class Plain {}");
		assertFailure( "Public class Named in the source code has no constructor without arguments",
				"public class Named implements java.util.function.Supplier<String> {\n"
						+ "\tpublic Named( String name) {}\n\tpublic String get() { return null; }\n}\n");
	}

	private void assertFailure( String expectedStart, String source) {
		final Set<String> before = Set.of( new File( ".").list());
		final PluginLoader.LoadingException exception = assertThrows( PluginLoader.LoadingException.class,
				() -> loader.load( source, Supplier.class));

		// Passing the full message as the failure text shows what was actually reported on a
		// mismatch.
		assertTrue( exception.getMessage().startsWith( expectedStart), exception.getMessage());
		assertEquals( before, Set.of( new File( ".").list()));
	}
}
