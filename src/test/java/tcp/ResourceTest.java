/*
 * Checks what turning resources on and off does to the hosts file and to the applet's listeners on
 * 127.0.0.116. Each test starts the service on the shared applet before it runs and stops it
 * afterwards. Each test uses its own resource ids, so the listener ports (28060 plus the id) and
 * hosts lines of one test do not clash with another's.
 */
package tcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceTest
{
	private PfwApplet applet = Page.applet();

	/**
	 * Builds the line expected in the hosts file: address, host, the marker comment and the ids,
	 * each separated by a space and ending with the platform's line separator.
	 */
	private static String hostLine(String ip, String host, String ids)
	{
		return ip + " " + host + " # " + Constant.PF_HOSTIP_COMMENT + " " + ids + System.lineSeparator();
	}

	/**
	 * A refused connection means no listener; other failures, such as a timeout, propagate and
	 * fail the test.
	 */
	private static boolean listening(int port) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.116", port))
		{
			return true;
		}
		catch (ConnectException e)
		{
			return false;
		}
	}

	@Before
	public void startService() throws Exception
	{
		applet.startService("127.0.0.1", "1", "5", "Auth=1", "ready");
		Page.expect("ready(0)");
	}

	@After
	public void stopService() throws Exception
	{
		applet.stopService("stopped");
		Page.expect("stopped()");
	}

	@Test
	public void turnOnMapsHostAndListens() throws Exception
	{
		applet.setResource("intranet.example", "80", "4", 1, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(4,0)", "onOn()");
		assertTrue(Page.hostsFile().contains(hostLine("127.1.1.5", "intranet.example", "4")));
		assertTrue(listening(28064));
	}

	@Test
	public void turnOffRemovesLineAndListener() throws Exception
	{
		applet.setResource("off.example", "80", "11", 1, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(11,0)", "onOn()");
		applet.setResource("off.example", "80", "11", 1, "offRes");
		applet.turnOffResources("onOff");
		Page.expect("offRes(11,0)", "onOff()");
		assertFalse(Page.hostsFile().contains("off.example"));
		// 28060 + 11: the listener must be gone as well as the line.
		assertFalse(listening(28071));

		// a host left with no id gets no line back at the next turn-on
		applet.setResource("127.0.0.1", "80", "12", 0, "onRes");
		applet.turnOnResources("onOnAgain");
		Page.expect("onRes(12,0)", "onOnAgain()");
		assertFalse(Page.hostsFile().contains("off.example"));
	}

	@Test
	public void stopServiceClearsHostsAndListeners() throws Exception
	{
		applet.setResource("stop.example", "80", "15", 1, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(15,0)", "onOn()");
		// The @After method stops the service again and still expects its callback.
		applet.stopService("onStop");
		Page.expect("onStop()");
		// No marked line may remain, not just this resource's.
		assertFalse(Page.hostsFile().contains(Constant.PF_HOSTIP_COMMENT));
		assertFalse(listening(28075));
	}

	@Test
	public void takenPortMovesListener() throws Exception
	{
		// Port 28076, the one resource 16 would use, is taken first, so the listener is expected
		// 1000 higher, on 29076.
		try (ServerSocket taken = new ServerSocket(28076, 50, InetAddress.getByName("127.0.0.116")))
		{
			applet.setResource("127.0.0.1", "80", "16", 0, "onRes");
			applet.turnOnResources("onOn");
			Page.expect("onRes(16,0)", "onOn()");
			assertTrue(listening(29076));
		}
	}

	@Test
	public void resourcesOfOneHostShareLine() throws Exception
	{
		applet.setResource("shared.example", "80", "17", 1, "onRes");
		applet.setResource("shared.example", "81", "18", 1, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(17,0)", "onRes(18,0)", "onOn()");
		assertTrue(Page.hostsFile().contains(hostLine("127.1.1.18", "shared.example", "17-18")));

		applet.setResource("shared.example", "80", "17", 1, "offRes");
		applet.turnOffResources("onOff");
		Page.expect("offRes(17,0)", "onOff()");
		assertTrue(Page.hostsFile().contains(hostLine("127.1.1.18", "shared.example", "18")));
	}

	@Test
	public void hostWithSpaceGetsNoLine() throws Exception
	{
		// A host with a space still gets its callback but no line; the good host beside it, id 20,
		// gets 127.1.1.21.
		applet.setResource("bad host", "80", "19", 1, "onRes");
		applet.setResource("good.example", "80", "20", 1, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(19,0)", "onRes(20,0)", "onOn()");
		assertFalse(Page.hostsFile().contains("bad host"));
		assertTrue(Page.hostsFile().contains(hostLine("127.1.1.21", "good.example", "20")));
	}

	@Test
	public void resIdNotNumberIsSkipped() throws Exception
	{
		// No callback for "x" is awaited, since expect passes over any extra ones; resource 21
		// must still listen, on 28081.
		applet.setResource("127.0.0.1", "80", "x", 0, "onRes");
		applet.setResource("127.0.0.1", "80", "21", 0, "onRes");
		applet.turnOnResources("onOn");
		Page.expect("onRes(21,0)", "onOn()");
		assertTrue(listening(28081));
	}
}
