package tcp;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * The page's side for the tests: one applet for the test JVM, whose callbacks, printed by the
 * JSObject stand-in, are read here, and the applet's files and processes.
 */
class Page
{
	/**
	 * Needs the SystemRoot variable, as Windows sets it; without it the class cannot load.
	 */
	static final Path hosts = Paths.get(System.getenv("SystemRoot"), "system32", "drivers", "etc", "hosts");
	static final Path lspVersion = Paths.get(System.getenv("SystemRoot"), "system32", "lspVersion");
	private static final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();
	private static PfwApplet applet = null;

	static synchronized PfwApplet applet()
	{
		// One applet per test JVM, made and initialised on first use and shared by every test
		// class.
		if (null == applet)
		{
			final StringBuilder line = new StringBuilder();
			// Each line printed on standard output becomes one queued callback. write is
			// synchronized because callbacks can print from several threads into the one builder.
			// Each byte is taken as one char.
			System.setOut(new PrintStream(new OutputStream()
			{
				@Override
				public synchronized void write(int b)
				{
					if ('\n' == b)
					{
						callbacks.add(line.toString());
						line.setLength(0);
					}
					else
					{
						line.append((char) b);
					}
				}
			}, true));
			applet = new PfwApplet();
			applet.init();
		}
		return applet;
	}

	// waits for each of these callbacks in turn, passing over the others
	static void expect(String... lines) throws InterruptedException
	{
		for (String line : lines)
		{
			String got = null;
			do
			{
				// Waits at most 30 s for each line. Lines passed over are dropped, so a later
				// expect cannot find them.
				got = callbacks.poll(30, TimeUnit.SECONDS);
				assertNotNull("no callback " + line, got);
			}
			while (!got.equals(line));
		}
	}

	static String hostsFile() throws IOException
	{
		return new String(Files.readAllBytes(hosts));
	}

	// starts a class of the build in a JVM of its own, set up as this one
	static Process start(String mainClass) throws IOException
	{
		return start(mainClass, System.getProperty("java.library.path"));
	}

	static Process start(String mainClass, String libraryPath) throws IOException
	{
		// Leaving out jdk.jsobject makes the JSObject on the class path the one used. Standard
		// error goes to target/<mainClass>.log.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.se",
			"-Djava.library.path=" + libraryPath,
			"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
			"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", "target/classes", mainClass)
			.redirectError(Paths.get("target", mainClass + ".log").toFile()).start();
	}
}
