/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject, which JDK 17 does not
 * offer in this form. The page's window prints each script it is given on standard output,
 * one a line, as the page would run it, and returns null. It is used while the JDK's own
 * jdk.jsobject module is left out (--limit-modules java.se).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object eval(String script)
	{
		System.out.println(script);
		// Always null here, unlike the real eval, which returns the script's value.
		return null;
	}
}
