/*
 * Stand-in for the VPN gateway that the applet forwards to. It listens with TLS on 127.0.0.1
 * (key pair from javax.net.ssl.keyStore) and reads the HTTP POSTs that AppToSvpnFwd writes: the
 * first, of type 0, opens a TCP connection to the target of its resource id, the following ones
 * carry data to it. What the target answers goes back as the responses that SvpnToAppFwd reads.
 * The session cookie is the sign-in service's, which is not rebuilt: any is accepted.
 * Usage: VpnGateway PORT RESID=HOST:PORT ...
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public class VpnGateway
{
	private static final int MAX_DATA = 16384 - 12;

	public static void main(String[] args) throws IOException
	{
		Map<String, String> targets = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
		{
			String[] pair = args[i].split("=", 2);
			targets.put(pair[0], pair[1]);
		}
		ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(
			Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		while (true)
		{
			Socket ssl = server.accept();
			new Thread(() -> serve(ssl, targets)).start();
		}
	}

	private static void serve(Socket ssl, Map<String, String> targets)
	{
		Socket target = null;
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(ssl.getInputStream()));
			String path = null;
			while (null != (path = readRequest(in)))
			{
				int version = in.readInt();
				int type = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (0x00010000 != version)
				{
					break;
				}
				if (0 == type)
				{
					// path: /sslvpn/dynamic/<userId>/3/<resId>/10/
					String address = targets.get(path.split("/")[5]);
					if (null == address)
					{
						System.err.println("gateway: no target for " + path);
						break;
					}
					String[] hostPort = address.split(":");
					target = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
					Socket from = target;
					new Thread(() -> answer(from, ssl)).start();
				}
				else if (null != target)
				{
					target.getOutputStream().write(data);
				}
			}
		}
		catch (Exception e)
		{
			if (!ssl.isClosed())
			{
				System.err.println("gateway: " + e);
			}
		}
		close(ssl);
		close(target);
	}

	// reads the head of a request, returns its path, or null at the end of the stream
	private static String readRequest(DataInputStream in) throws IOException
	{
		String line = readLine(in);
		if (null == line)
		{
			return null;
		}
		String path = line.split(" ")[1];
		while (0 < readLine(in).length())
		{
		}
		return path;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = 0;
		while ('\n' != (c = in.read()))
		{
			if (-1 == c)
			{
				return null;
			}
			line.write(c);
		}
		return line.toString("ISO-8859-1").trim();
	}

	// sends what the target answers back to the applet, at most 16384 bytes of body a response
	private static void answer(Socket target, Socket ssl)
	{
		try
		{
			InputStream in = target.getInputStream();
			// one response is flushed whole, as one write to the TLS connection
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ssl.getOutputStream(), 2 * 16384));
			byte[] data = new byte[MAX_DATA];
			int n = 0;
			while (-1 != (n = in.read(data)))
			{
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (n + 12) + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.writeInt(0x00010000);
				out.writeInt(1);
				out.writeInt(n);
				out.write(data, 0, n);
				out.flush();
			}
		}
		catch (IOException e)
		{
			if (!target.isClosed())
			{
				System.err.println("gateway: " + e);
			}
		}
		close(ssl);
		close(target);
	}

	private static void close(Socket socket)
	{
		try
		{
			if (null != socket)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
	}
}
