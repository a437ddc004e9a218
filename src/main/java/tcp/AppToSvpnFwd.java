/*
 * Forwards bytes from one local application socket channel to the gateway socket, wrapping each
 * chunk in its own HTTP POST whose body starts with a 12-byte binary header. run() first sends a
 * header-only connect request. It then loops, reading the channel and sending one framed request
 * per read, until end of stream or an I/O error; after that both sockets are closed. Both send
 * methods share writeBuffer, and they read the gateway address, user id and cookie from the shared
 * DataBase on every request.
 */
package tcp;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppToSvpnFwd implements Runnable
{
	private Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	//数据库指针
	private DataBase db = DataBase.getDataBase();
	//浏览器段
	private SocketChannel appSc = null;
	//服务器段
	private Socket sslSock = null;
	private int resId = 0;  //资源id
	/**
	 * Holds the encoded HTTP head before it is written; its 8192-byte capacity bounds the head
	 * length, and a longer head makes put throw BufferOverflowException.
	 */
	private ByteBuffer writeBuffer = ByteBuffer.allocate(DataBase.appWriteBufSize);
	
	/****************************************************************
	  功能描述 ： 转发器的构造方法
	  输入参数 ： 浏览器端sc， ssl插件到服务器端的socket， id
	  返回值  ： 无
	****************************************************************/
	public AppToSvpnFwd(SocketChannel appSc, Socket sslSock, int resId)
	{
		this.appSc = appSc;
		this.sslSock = sslSock;
		this.resId = resId;
	}
	
	public void run()
	{
		String threadName = Thread.currentThread().getName();
		// Appending the channel and resource id to the thread name lets log lines from concurrent
		// forwarders be told apart.
		threadName = threadName + appSc + resId;
		Thread.currentThread().setName(threadName);
		// This sets the JVM-wide default handler, not one for this thread only.
		setDefaultUncaughtExceptionHandle();
		try
		{

			//ssl到服务器端的socket
			DataOutputStream out = 
					      new DataOutputStream(new  BufferedOutputStream(sslSock.getOutputStream()));
			
			ByteBuffer readBuffer = ByteBuffer.allocate(DataBase.appReadBufSize);
			int readByteCnt = 0;
			
			//发送第一个请求包
			sendConnectRequest(out);
			
			while (true)
			{
				readBuffer.clear();
				// Each read yields at most appReadBufSize, 4096 bytes, so one POST body is at most
				// 4108 bytes; a read of 0 loops again, and -1 means the application closed its
				// side.
				readByteCnt = appSc.read(readBuffer);
				if (0 < readByteCnt)
				{
					sendTcpData(out, readBuffer, readByteCnt);
				}
				//-1，客户端close了
				else if (-1 == readByteCnt)
				{
					log.log(Level.INFO,"appSc.read(readBuffer) = 0, exit AppToSvpnFwd");
					break;
				}
				//没有读到数据，继续读
				else if (0 == readByteCnt)
				{
					continue;
				}
				else
				{
					log.log(Level.SEVERE,"readByteCnt < 0 && != -1");
				}
			}
		}
		catch (IOException e) 
		{
			// An IOException from either socket ends this forwarder; the finally block then closes
			// both.
			log.log(Level.WARNING, "exit AppToSvpnFwd", e);
		}
		finally
		{
			//close两个连接
			try
			{
				appSc.close();
			}
			catch (IOException e)
			{
				//nothing todo
			}
			
			try
			{
				sslSock.close();
			}
			catch (IOException e)
			{
				//nothing todo
			}
		}
	}
	
	/******************************************
	  功能描述 ：二次封装数据，转发tcp包
	  输入参数 ：ssl插件socket， 待发送tcp， 数据大小
	  返回值  ：无
	******************************************/
	private void sendTcpData(DataOutputStream out, ByteBuffer readBuffer, int readByteCnt) throws IOException
	{
		// Content-Length counts the 12-byte prefix plus the payload, e.g. 100 bytes read gives
		// Content-Length 112.
		StringBuilder head = new StringBuilder();
		head.append("POST /sslvpn/dynamic/");
		head.append(db.userId);
		head.append("/3/");
		head.append(resId);
		head.append("/10/ HTTP/1.1\r\n");
		head.append("Host: ");
		head.append(db.vpnIp + ":" + db.vpnPort);
		head.append("\r\nCookie: ");
		head.append(db.cookie);
		head.append("\r\nContent-Length: ");
		head.append(readByteCnt + 12);
		head.append("\r\nConnection: Keep-Alive\r\n\r\n");
		String request = head.toString();
		
		// The buffer is reused across calls, so it is cleared before put; the head is then written
		// straight from the backing array from index 0.
		writeBuffer.clear();
		writeBuffer.put(request.getBytes());
		writeBuffer.flip();
		out.write(writeBuffer.array(), 0 , writeBuffer.remaining());

		// The prefix is four single bytes 0,1,0,0, then the int 1, then the payload length;
		// DataOutputStream writes both ints big-endian in 4 bytes each.
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(1);
		out.writeInt(readByteCnt);
		// flip sets the limit to the read position, so remaining() equals readByteCnt; writing
		// from array offset 0 works because run clears readBuffer before each read.
		readBuffer.flip();
		out.write(readBuffer.array(), 0 , readBuffer.remaining());

		out.flush();
	}
	
	/**
	 * Builds the same head as sendTcpData with a fixed Content-Length of 12, and a body that is
	 * only the prefix with both ints 0. It is called once, before any data, while writeBuffer is
	 * still at position 0.
	 */
	private void sendConnectRequest(DataOutputStream out) throws IOException
	{
		StringBuilder head = new StringBuilder();
		head.append("POST /sslvpn/dynamic/");
		head.append(db.userId);
		head.append("/3/");
		head.append(resId);
		head.append("/10/ HTTP/1.1\r\n");
		head.append("Host: ");
		head.append(db.vpnIp + ":" + db.vpnPort);
		head.append("\r\nCookie: ");
		head.append(db.cookie);
		head.append("\r\nContent-Length: 12");
		head.append("\r\nConnection: Keep-Alive\r\n\r\n");
		String request = head.toString();
		writeBuffer.put(request.getBytes());
		writeBuffer.flip();
		out.write(writeBuffer.array(), 0 , writeBuffer.remaining());
		
		//纯头的第一个包，需要带12字节
		out.writeByte(0);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(0);
		out.writeInt(0);
		// Without flush the BufferedOutputStream could keep the request and the gateway would
		// never see it.
		out.flush();
	}
	
	/****************************************************
	  功能描述 ：设置默认的未捕获异常处理器，记录异常日志
	  输入参数 ：无
	  返回值  ：无
	****************************************************/
	private void setDefaultUncaughtExceptionHandle()
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{  
		    public void uncaughtException(Thread t, Throwable e)
		    {  
		        log.log(Level.SEVERE, "uncaughtException", e);
		     }  
		});
	}
}
