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
	private static int gatewayPort = 0;
	private PfwApplet applet = Page.applet();

	// a target that echoes what it is sent, and the gateway stand-in, which knows it as resource 22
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
		try (ServerSocket free = new ServerSocket(0))
		{
			gatewayPort = free.getLocalPort();
		}
		daemon(() -> VpnGateway.main(new String[] {"" + gatewayPort, "22=127.0.0.1:" + echo.getLocalPort()}));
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

	private Socket turnOn(String resId) throws Exception
	{
		applet.startService("127.0.0.1", "" + gatewayPort, "5", "Auth=1", "ready");
		Page.expect("ready(0)");
		applet.setResource("127.0.0.1", "7", resId, 0, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(" + resId + ",0)", "onOn()");
		Socket app = new Socket("127.0.0.116", 28060 + Integer.parseInt(resId));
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
		try (Socket app = turnOn("22"))
		{
			app.getOutputStream().write(sent);
			new DataInputStream(app.getInputStream()).readFully(received);
		}
		assertArrayEquals(sent, received);
	}

	@Test
	public void connectionClosedWhenGatewayHasNoTarget() throws Exception
	{
		try (Socket app = turnOn("23"))
		{
			assertEquals(-1, app.getInputStream().read());
		}
	}
}
