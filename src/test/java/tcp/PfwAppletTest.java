package tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PfwAppletTest
{
	/**
	 * A hosts line in the form the applet marks as its own, which loading the applet should
	 * remove.
	 */
	private static final String APPLET_LINE = "127.1.1.9 old.example # " + Constant.PF_HOSTIP_COMMENT + " 8\n";

	// reads the callbacks of an applet in a process of its own until each of these in turn
	private static void awaitLines(Process process, String... lines) throws Exception
	{
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		for (String line : lines)
		{
			String got = null;
			// Skips lines that do not match; at end of stream got is null, so the assertion fails
			// and names the awaited line.
			while (null != (got = out.readLine()) && !got.equals(line))
			{
			}
			assertEquals(line, got);
		}
	}

	@Test(timeout = 60000)
	public void loadingClearsHostsAndNotifiesPage() throws Exception
	{
		Files.write(Page.hosts, ("127.0.0.1 localhost\n" + APPLET_LINE).getBytes());
		Process page = Page.start("standin.PortalPage");
		awaitLines(page, "parent.notifyPf()");
		assertEquals("127.0.0.1 localhost\n", Page.hostsFile());
		// Closing standard input makes the page call destroy and end, so waitFor returns.
		page.getOutputStream().close();
		page.waitFor();
	}

	@Test(timeout = 60000)
	public void withoutNativeLibraryPageIsNotToldReady() throws Exception
	{
		// The library path points at a directory without the native library; the callback must
		// then be absent from all output up to the process's exit.
		Process page = Page.start("standin.PortalPage", "target/none");
		page.getOutputStream().close();
		assertFalse(new String(page.getInputStream().readAllBytes()).contains("parent.notifyPf()"));
	}

	@Test
	public void startServiceInstallsLsp() throws Exception
	{
		Files.deleteIfExists(Page.lspVersion);
		Page.applet().startService("127.0.0.1", "1", "5", "Auth=1", "installed");
		Page.expect("parent.setPFInstallFlag()", "installed(0)");
		assertEquals("2", new String(Files.readAllBytes(Page.lspVersion)).trim());
	}

	@Test
	public void olderLspIsReplacedNewerRefused() throws Exception
	{
		// A version below the current one is overwritten with 2; a higher one, 3, is left as it is
		// and startService reports -7.
		Files.write(Page.lspVersion, "1\n".getBytes());
		Page.applet().startService("127.0.0.1", "1", "5", "Auth=1", "updated");
		Page.expect("parent.setPFInstallFlag()", "updated(0)");
		assertEquals("2", new String(Files.readAllBytes(Page.lspVersion)).trim());

		Files.write(Page.lspVersion, "3\n".getBytes());
		Page.applet().startService("127.0.0.1", "1", "5", "Auth=1", "refused");
		Page.expect("refused(-7)");
		// Restores version 2 for later tests in this JVM; this is skipped when an assertion above
		// fails.
		Files.write(Page.lspVersion, "2\n".getBytes());
	}

	@Test(timeout = 60000)
	public void unloadingStopsServiceAndEndsJvm() throws Exception
	{
		Process page = Page.start("standin.PortalPage");
		OutputStream in = page.getOutputStream();
		// An ISDOMAIN of 1 gives unload.example a hosts line, which is checked before and after
		// unloading.
		in.write(("startService 127.0.0.1 1 5 Auth=unload onStart\nsetResource unload.example 80 3 1 onRes\n"
			+ "turnOnResources onOn\n").getBytes());
		in.flush();
		awaitLines(page, "onOn()");
		assertTrue(Page.hostsFile().contains("unload.example"));
		in.close();
		// The test requires an exit within 30 seconds with value 0, and the line gone afterwards.
		assertTrue(page.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, page.exitValue());
		assertFalse(Page.hostsFile().contains("unload.example"));
		// the session cookie is not logged
		assertFalse(new String(Files.readAllBytes(Paths.get("target", "standin.PortalPage.log"))).contains("Auth=unload"));
	}

	@Test(timeout = 60000)
	public void mainStartsTrialRun() throws Exception
	{
		Process applet = Page.start("tcp.PfwApplet");
		// Lines are compared whole, leading space included, and must arrive in this order.
		awaitLines(applet, "parent.notifyPf()", " (0)", "(0,0)", " ()");
		applet.destroy();
		applet.waitFor();
	}
}
