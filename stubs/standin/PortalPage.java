/*
 * Stand-in for the browser and the VPN portal page that loads PfwApplet. Like the page's
 * JavaScript, it calls the applet: it creates the applet and calls init(), then reads one call a
 * line from standard input and makes it. At the end of input it unloads the applet as the browser
 * does, with destroy(). The callbacks the page gets are printed by netscape.javascript.JSObject.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import tcp.PfwApplet;

public class PortalPage
{
	public static void main(String[] args) throws IOException
	{
		PfwApplet applet = new PfwApplet();
		applet.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		while (null != (line = in.readLine()))
		{
			String[] a = line.trim().split("\\s+");
			if (a[0].equals("startService") && 6 == a.length)
			{
				applet.startService(a[1], a[2], a[3], a[4], a[5]);
			}
			else if (a[0].equals("setResource") && 6 == a.length && a[4].matches("-?\\d+"))
			{
				applet.setResource(a[1], a[2], a[3], Integer.parseInt(a[4]), a[5]);
			}
			else if (a[0].equals("turnOnResources") && 2 == a.length)
			{
				applet.turnOnResources(a[1]);
			}
			else if (a[0].equals("turnOffResources") && 2 == a.length)
			{
				applet.turnOffResources(a[1]);
			}
			else if (a[0].equals("stopService") && 2 == a.length)
			{
				applet.stopService(a[1]);
			}
			else
			{
				System.err.println("usage: startService IP PORT USERID COOKIE NOTIFY | setResource IP PORT RESID ISDOMAIN NOTIFY"
					+ " | turnOnResources NOTIFY | turnOffResources NOTIFY | stopService NOTIFY");
			}
		}
		applet.destroy();
	}
}
