import java.io.File;
import java.nio.file.Files;

/** Example: loads a plug-in from a .java or .class file as a Runnable and runs it. */
public class RunPlugin {

	public static void main( String[] args) throws Exception {
		final File file = new File( args[0]);
		final PluginLoader loader = new PluginLoader();

		try {
			// A ".class" name selects compiled loading; any other file is read as source text.
			final Runnable plugin = file.getName().endsWith( ".class")
					? loader.load( Runnable.class, file)
					: loader.load( Files.readString( file.toPath()), Runnable.class);

			plugin.run();
		} catch (PluginLoader.LoadingException e) {
			System.out.println( e.getMessage());
		}
	}
}
