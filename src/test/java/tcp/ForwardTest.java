package tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.VpnGateway;

public class ForwardTest
{
	/**
	 * Set once by startGateway before any test runs, and read by turnOn.
	 */
	private static int gatewayPort = 0;
	/**
	 * Returned whole by the sender target on each connection, and compared byte for byte by
	 * largeResponseArrivesWhole.
	 */
	private static final byte[] BLOCK = new byte[16000];
	private PfwApplet applet = Page.applet();

	// a target that echoes what it is sent, one that sends a block at once, and the gateway stand-in,
	// which knows them as resources 22 and 24
	@BeforeClass
	public static void startGateway() throws Exception
	{
		final ServerSocket echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() ->
		{
			while (true)
			{
				Socket socket = echo.accept();
				daemon(() -> socket.getInputStream().transferTo(socket.getOutputStream()));
			}
		});
		final ServerSocket sender = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() ->
		{
			while (true)
			{
				try (Socket socket = sender.accept())
				{
					socket.getOutputStream().write(BLOCK);
				}
			}
		});
		// Binding port 0 and closing it again finds a port that is free now, which the gateway
		// then takes; the loop below waits until the gateway accepts on it.
		try (ServerSocket free = new ServerSocket(0))
		{
			gatewayPort = free.getLocalPort();
		}
		daemon(() -> VpnGateway.main(new String[] {"" + gatewayPort, "22=127.0.0.1:" + echo.getLocalPort(),
			"24=127.0.0.1:" + sender.getLocalPort()}));
		while (true)
		{
			try (Socket socket = new Socket("127.0.0.1", gatewayPort))
			{
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
	}

	private interface Job
	{
		void run() throws Exception;
	}

	/**
	 * Runs the job on a daemon thread so the endless accept loops do not keep the JVM alive; any
	 * exception ends the thread unreported.
	 */
	private static void daemon(Job job)
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				job.run();
			}
			catch (Exception e)
			{
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private Socket turnOn(String vpnIp, String resId) throws Exception
	{
		applet.startService(vpnIp, "" + gatewayPort, "5", "Auth=1", "ready");
		Page.expect("ready(0)");
		applet.setResource("127.0.0.1", "7", resId, 0, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(" + resId + ",0)", "onOn()");
		Socket app = new Socket("127.0.0.116", 28060 + Integer.parseInt(resId));
		// A forward that stalls fails the read after 20 seconds instead of hanging the test.
		app.setSoTimeout(20000);
		return app;
	}

	@After
	public void stopService() throws Exception
	{
		applet.stopService("stopped");
		Page.expect("stopped()");
	}

	@Test
	public void dataGoesThroughGatewayAndBack() throws Exception
	{
		byte[] sent = new byte[10000];
		new Random(1).nextBytes(sent);
		byte[] received = new byte[sent.length];
		try (Socket app = turnOn("127.0.0.1", "22"))
		{
			app.getOutputStream().write(sent);
			new DataInputStream(app.getInputStream()).readFully(received);
		}
		assertArrayEquals(sent, received);
	}

	@Test
	public void connectionClosedWhenGatewayHasNoTarget() throws Exception
	{
		// Resource 23 is not in the gateway's list, so the gateway logs, breaks and closes the TLS
		// connection; the application should then see end of stream.
		try (Socket app = turnOn("127.0.0.1", "23"))
		{
			assertEquals(-1, app.getInputStream().read());
		}
	}

	// more than the 8192 bytes that SvpnToAppFwd reads a response into at first
	@Test
	public void largeResponseArrivesWhole() throws Exception
	{
		byte[] received = new byte[BLOCK.length];
		try (Socket app = turnOn("127.0.0.1", "24"))
		{
			// The gateway's body limit is 16384 minus 12, that is 16372 bytes, so the 16000 bytes
			// can come as a single response.
			new DataInputStream(app.getInputStream()).readFully(received);
		}
		assertArrayEquals(BLOCK, received);
	}

	// the gateway's certificate names 127.0.0.1 alone
	@Test
	public void gatewayNotNamedByCertificateIsRefused() throws Exception
	{
		// Only the host name differs from the echo test, so end of stream here shows that no
		// forward was made through the gateway.
		try (Socket app = turnOn("localhost", "22"))
		{
			assertEquals(-1, app.getInputStream().read());
		}
	}
}
