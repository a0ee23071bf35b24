/*
 * Turns Java source text into a live object of a given interface type. The first load parses the
 * text with JavaParser, requires exactly one public top-level type, writes the text under that
 * type's name into a new directory in the working directory named after System.nanoTime(),
 * compiles it there with the system compiler, and passes the class file to the second load. The
 * second load reads the binary class name from the class file's constant pool through
 * getClassName, climbs to the class root, loads the class with a new URLClassLoader and
 * instantiates it. The temp directory is deleted after success and after a LoadingException.
 */
import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

public class PluginLoader {
	
	/**
	 * Checked exception used by both load methods, carrying either a readable message or a wrapped
	 * IO or reflection cause.
	 */
	public static class LoadingException extends Exception {
		
		public LoadingException(String message) {
			super( message);
		}
		
		public LoadingException(Throwable cause) {
			super( cause);
		}
	}
	
	/**
	 * Returns an instance of the single public top-level class in plugin, which must be assignable
	 * to pluginInterface and have a public no-argument constructor. The two files are declared
	 * outside the try so the catch block can delete whatever was created before a failure; both
	 * are still null when parsing or the type checks fail.
	 */
	public <OBJECT> OBJECT load( String plugin, Class<OBJECT> pluginInterface) throws LoadingException {
		File tempDir = null;
		File sourceFile = null;
		
		try {		
			final JavaParser javaParser = new JavaParser();
			final ParseResult<CompilationUnit> parseResult = javaParser.parse( plugin);
		
			if (parseResult.isSuccessful() == false) {
				StringBuilder message = new StringBuilder();
				
				message.append( "Parsing source file failed:\n");
				parseResult.getProblems().forEach( problem -> message.append( String.format( "%s\n", problem.getVerboseMessage())));
				
				throw new LoadingException( message.toString());
			}
			
			assert parseResult.getResult().isPresent();	// Parsing is successful
		
			final Set<TypeDeclaration<?>> publicTopLevelClasses = parseResult.getResult().get().getTypes().stream()
					.filter( TypeDeclaration::isTopLevelType)					// Top level type
					.filter( TypeDeclaration::isPublic)						// Public
					.filter( typeDeclaration -> typeDeclaration.getModifiers().contains( Modifier.privateModifier()) == false)	// Not private
					.filter( typeDeclaration -> typeDeclaration.getModifiers().contains( Modifier.protectedModifier()) == false)	// Not protected
					.collect( Collectors.toSet());
		
			if (publicTopLevelClasses.isEmpty()) {
				throw new LoadingException( "Did not found a public top level class in the source code");
			}
		
			// Java allows just one public top level class per source file
			if (publicTopLevelClasses.size() > 1) {
				throw new LoadingException( "Found multiple public top level classes in the source code");
			}
		
			// The name is resolved against the working directory; createDirectory throws if it
			// already exists, and that IOException becomes a LoadingException.
			tempDir = new File( Long.toString( System.nanoTime())).getAbsoluteFile();
			Files.createDirectory( tempDir.toPath());
			
			if (tempDir.exists() == false) {
				throw new LoadingException( "Could not create temp directory: " + tempDir.getAbsolutePath());
			}
		
			final String className = publicTopLevelClasses.iterator().next().getName().asString();
			// Package com.example gives com/example/ with the platform separator, and no package
			// gives an empty string, so the path below matches where the -d option places the
			// class.
			final String packagePath = parseResult.getResult().get().getPackageDeclaration()
					.map( declaration -> declaration.getNameAsString().replace( '.', File.separatorChar) + File.separator).orElse( "");
		
			// The file is named after the public class because javac rejects a public class
			// declared in a file of another name.
			sourceFile = new File( tempDir, String.format( "%s.java", className)).getAbsoluteFile();
			Files.createFile( sourceFile.toPath());
			
			if (sourceFile.exists() == false) {
				throw new LoadingException( String.format( "Could not create temp file: %s", sourceFile.getAbsolutePath()));
			}
			
			try (DataOutputStream outputStream = new DataOutputStream( new FileOutputStream( sourceFile))) {
				outputStream.write( plugin.getBytes( StandardCharsets.UTF_8));
			}

			final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			
			// Null streams leave the compiler's output on the standard streams; the return code is
			// not read, so a compile failure surfaces when the class file is opened, as a
			// LoadingException wrapping the missing-file error.
			compiler.run( null, null, null, "-encoding", "UTF-8", "-d", tempDir.getAbsolutePath(), sourceFile.getAbsolutePath());

			final File classFile = tempDir.toPath().resolve( String.format( "%s%s.class", packagePath, className)).toFile();
			final OBJECT classObject = load( pluginInterface, classFile);	// Get object of selected class
			
			// Deletion is confirmed through exists, and a leftover file or directory turns a
			// successful load into a LoadingException.
			FileUtils.deleteDirectory( tempDir);
			
			if (sourceFile.exists() == true) {
				throw new LoadingException( String.format( "Could not delete temp file: %s", sourceFile.getAbsolutePath()));
			}
			
			if (tempDir.exists() == true) {
				throw new LoadingException( String.format( "Could not delete temp directory: %s", tempDir.getAbsolutePath()));
			}
			
			return classObject;
		
		} catch (LoadingException e) {
			// A second deletion attempt; a leftover file or directory or an IO error replaces the
			// original exception, otherwise e is rethrown.
			try {
				if (tempDir != null) {
					FileUtils.deleteDirectory( tempDir);
				}
				
				if ((sourceFile != null) && (sourceFile.exists() == true)) {
					throw new LoadingException( String.format( "Could not delete temp file: %s", sourceFile.getAbsolutePath()));
				}
				
				if ((tempDir != null) && (tempDir.exists() == true)) {
					throw new LoadingException( String.format( "Could not delete temp directory: %s", tempDir.getAbsolutePath()));
				}
			} catch (IOException ioException) {
				throw new LoadingException( ioException);
			}
			
			throw e;
			
		} catch (IOException e) {
			throw new LoadingException( e);
		}
	}

	@SuppressWarnings( "unchecked")
	public <OBJECT> OBJECT load( Class<OBJECT> pluginInterface, File plugin) throws LoadingException {
		try {
			final String className = getClassName( plugin);
			File classRoot = plugin.getAbsoluteFile().getParentFile();
			
			// One step up per dot in the binary name: for com.example.Foo at
			// root/com/example/Foo.class, two dots take the folder from root/com/example to root.
			for (int dot = className.indexOf( '.'); dot >= 0; dot = className.indexOf( '.', dot + 1)) {
				classRoot = classRoot.getParentFile();	// Up from the package's folders
			}
			
			final URL classUrl = classRoot.toURI().toURL();
			final URLClassLoader classLoader = URLClassLoader.newInstance( new URL[] { classUrl});
			
			classLoader.loadClass( className);
			
			// With initialize false, static initializers do not run here; they run at newInstance
			// below.
			final Class<?> compiledClass = Class.forName( className, false, classLoader);
			
			if (pluginInterface.isAssignableFrom( compiledClass) == false) {
				throw new LoadingException( String.format( "Public class %s in the source code can not be assigned to %s", className, pluginInterface.getCanonicalName()));
			}
			
			// getConstructors returns only public constructors, so this requires exactly what
			// getConstructor below looks up.
			if (Arrays.asList( compiledClass.getConstructors()).parallelStream()
					.noneMatch( constructor -> constructor.getParameterCount() == 0)) {
				throw new LoadingException( String.format( "Public class %s in the source code has no constructor without arguments", className));
			}
			
			return (OBJECT) compiledClass.getConstructor().newInstance();
		} catch (IOException | ReflectiveOperationException e) {
			throw new LoadingException( e);
		}
	}
	
	// The class's name with its package, as the class file itself gives it
	private String getClassName( File plugin) throws IOException {
		final int[] entrySizes = { 0, 0, 0, 4, 4, 8, 8, 2, 2, 4, 4, 4, 4, 0, 0, 3, 2, 4, 4, 2, 2 };	// Bytes after each constant pool tag
		
		try (DataInputStream inputStream = new DataInputStream( new FileInputStream( plugin))) {
			inputStream.skipBytes( 8);	// Magic number and version
			
			// The count read first is the number of pool entries plus one, since entries are
			// numbered from 1; texts keeps tag 1 strings and classNameIndexes keeps, for tag 7
			// entries, the index of their name string.
			final String[] texts = new String[inputStream.readUnsignedShort()];
			final int[] classNameIndexes = new int[texts.length];
			
			for (int index = 1; index < texts.length; index++) {
				final int tag = inputStream.readUnsignedByte();
				
				if (tag == 1) {
					// readUTF matches the class file's length-prefixed modified UTF-8 strings.
					texts[index] = inputStream.readUTF();
				} else if (tag == 7) {
					classNameIndexes[index] = inputStream.readUnsignedShort();
				} else {
					inputStream.skipBytes( entrySizes[tag]);
					// Skipping the extra slot keeps index equal to the entry numbers used by later
					// references.
					index += ((tag == 5) || (tag == 6)) ? 1 : 0;	// Long and double take two entries
				}
			}
			
			inputStream.skipBytes( 2);	// Access flags
			
			// The this-class index points to a tag 7 entry whose name index leads to the internal
			// name, so com/example/Foo is returned as com.example.Foo.
			return texts[classNameIndexes[inputStream.readUnsignedShort()]].replace( '/', '.');
		}
	}
}
