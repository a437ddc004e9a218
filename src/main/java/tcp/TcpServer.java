/*
 * Listens on a local server channel for one resource. For each application connection it opens a
 * fresh SSL connection to the VPN gateway and submits an AppToSvpnFwd and an SvpnToAppFwd for the
 * pair to the resource's thread pool. Once both are submitted the forwarders own the sockets, and
 * nulling the references keeps the inner finally from closing them, so it closes sockets only when
 * setup failed. The accept loop runs until an exception escapes it, for instance when the thread
 * is interrupted during accept; the outer finally then closes the server channel.
 */
package tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TcpServer implements Runnable
{
	private Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	private DataBase db = DataBase.getDataBase();
	
	private String vpnIp = null;
	private int vpnPort = 0;
	private int resId = 0;
	private ExecutorService threadPool = null;
	/**
	 * A field so createSslSocket can publish it; it is set before connect, so a failed connect or
	 * handshake still leaves it for the finally block to close.
	 */
	private Socket sslSock = null;
	private ServerSocketChannel sc = null;
	
	public TcpServer(ServerSocketChannel sc, String vpnIp, int vpnPort, int resId,ExecutorService threadPool)
	{
		this.sc = sc;
		this.vpnIp = vpnIp;
		this.vpnPort = vpnPort;
		this.resId = resId;
		this.threadPool = threadPool;
	}
	
	@Override
	public void run()
	{		
		String threadName = Thread.currentThread().getName();
		threadName = threadName + sc + resId;
		Thread.currentThread().setName(threadName);
		
        setDefaultUncaughtExceptionHandle();
        
        SocketChannel appSc = null;
		try
		{
			// 设置为阻塞模式
			sc.configureBlocking(true);
			
			while(true)
			{
				// 此地方阻塞。一直阻塞到有一个应用程序访问此端口
				 appSc = sc.accept();
				 log.info("appSc = sc.accept(); appSc = " + appSc);
				 
 
				 // With linger on and a one-second timeout, close waits up to one second for
				 // unsent data.
				 appSc.socket().setSoLinger(true, 1);

				try
				{
    				createSslSocket();

        			Runnable ra = new AppToSvpnFwd(appSc, sslSock, resId);
        			Runnable rs = new SvpnToAppFwd(sslSock, appSc, resId);
        			
                    threadPool.submit(ra);  
                    threadPool.submit(rs);          	

                    // Hands both sockets to the forwarders so the finally block below leaves them
                    // open.
                    sslSock = null;
                    appSc = null;
				}
				catch (IOException e)
				{
					log.log(Level.INFO, "IOException", e);
				}
				catch (KeyManagementException e)
				{
					log.log(Level.INFO, "KeyManagementException", e);
				}
				catch (NoSuchAlgorithmException e)
				{
					log.log(Level.INFO, "NoSuchAlgorithmException", e);
				}
				finally
				{
					try
					{
						if(null != appSc)
						{
							appSc.close();
							appSc = null;
						}
					}
					catch(IOException e)	
					{
						;
					}
					
					try
					{
						if(null != sslSock)
						{
							sslSock.close();
							sslSock = null;
						}
					}
					catch(IOException e)	
					{
						;
					}					
				}
			}
		} 
		catch(IOException e)
		{
			log.log(Level.INFO, "IOException", e);
		}
		finally
		{
			try 
			{
				if(null != sc)
				{
					sc.close();
				}
					
			} 
			catch (IOException e) 
			{
				;
			}
			// Clears this thread's interrupt status before it goes back to the pool.
			Thread.interrupted();			
		}		
	}


	private void createSslSocket() throws NoSuchAlgorithmException, KeyManagementException, IOException
	{
		// Returns without creating a socket when db.vpnPort is null; the connection itself uses
		// the vpnPort field.
		if(null != db.vpnPort)
		{
			SSLSocket localSslSocket = null;
			SSLContext ctx = SSLContext.getInstance("SSL");
			// Null arguments select the default key managers, trust managers and random source.
			ctx.init(null, null, null);
			SSLSocketFactory factory = ctx.getSocketFactory();
			localSslSocket = (SSLSocket)factory.createSocket();
			sslSock = localSslSocket;
			SSLParameters sslParams = localSslSocket.getSSLParameters();
			// With HTTPS endpoint identification, the handshake checks that the server certificate
			// names the vpnIp host.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			localSslSocket.setSSLParameters(sslParams);
			// Connect times out after 5000 ms; starting the handshake here makes SSL failures
			// surface in this method rather than in the first forwarder read.
			localSslSocket.connect(new InetSocketAddress(vpnIp, vpnPort),5000);

			localSslSocket.startHandshake();
		}
	}

	
	private void setDefaultUncaughtExceptionHandle() 
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{
			@Override
			public void uncaughtException(Thread t, Throwable e) 
			{
				log.log(Level.SEVERE, "uncaughtException", e);
			}
		});
	}

}
