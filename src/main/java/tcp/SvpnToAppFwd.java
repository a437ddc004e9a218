/*
 * Carries data from the VPN SSL socket to a local application channel. Each incoming message is an
 * HTTP-style response: readHttpResponseHead scans the header for Content-Length,
 * readHttpResponseData reads exactly that many body bytes, and processSvpnData checks a 12-byte
 * header of three ints before writing the rest to the application. The contentLength field carries
 * the length from the first step to the other two, so they must run in that order for each
 * message. The loop stops at the first nonzero code, and both sockets are then closed.
 */
package tcp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SvpnToAppFwd implements Runnable
{
	private Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	private Socket sslSock = null;
	private SocketChannel appSc = null;
	
	private int resId = 0;
	/**
	 * Header text of the current message, rebuilt from empty for each header.
	 */
	private StringBuilder response = null;
	private byte crlf13 = 13;
	private byte crlf10 = 10;
	/**
	 * Body length from the latest header, or 0 when the header has none.
	 */
	private int contentLength = 0;
	
	public SvpnToAppFwd(Socket sslSock, SocketChannel appSc, int resId)
	{
		this.sslSock = sslSock;
		this.appSc = appSc;
		this.resId = resId;
	}
	
	@Override
	public void run()
	{		
		String threadName = Thread.currentThread().getName();
		threadName = threadName + sslSock + resId;
		Thread.currentThread().setName(threadName);
		
		// The default handler is process-wide, so each run replaces the handler set by any earlier
		// thread.
		setDefaultUncaughtExceptionHandle();
		
        try
        {    
        	DataInputStream in = new DataInputStream(new BufferedInputStream(sslSock.getInputStream()));
        	
           	
        	ByteBuffer readBuffer = ByteBuffer.allocate(DataBase.sslReadBufSize);
        	int ret = 0;
       		do    
       		{
       	    	ret = readHttpResponseHead(in);
       			if(0 != ret)
       			{
       				log.log(Level.INFO, "readHttpResponseHead(" + ret + ")");
       				return;
       			}
       			// The buffer only ever grows: a 70000-byte body larger than the default gets a
       			// 70000-byte buffer, kept for later messages.
       			if(contentLength > readBuffer.capacity())
       			{
       				readBuffer = ByteBuffer.allocate(contentLength);
       			}
       			
	        	ret = readHttpResponseData(in, readBuffer);
	        	if(0 != ret)
	        	{
	        		log.log(Level.INFO, "readHttpResponseData(" + ret + ")");
	        		return;
	        	}
	  			
	  			ret = processSvpnData(readBuffer);
       		}
       		while(0 == ret);
        	
        	if(0 != ret)
        	{
        		log.log(Level.INFO, "processSvpnData(" + ret + ")");
        	}
					
		}
		catch (IOException e)
		{
			log.log(Level.WARNING, "exit SvpnToAppFwd", e);
		}
		finally
		{
			try 
			{
				sslSock.close();
			} 
			catch (IOException e) 
			{
				;
			}	
			
			try 
			{
				appSc.close();
			} 
			catch (IOException e) 
			{
				;
			}
		}
		
		return;
	}

	private int processSvpnData(ByteBuffer readBuffer)  throws IOException
	{	
		// 直接把数据写给应用程序通道
		readBuffer.flip();
		int version = readBuffer.getInt();
		int msgType = readBuffer.getInt();
		int msgLength = readBuffer.getInt();
		
		if(version != 65536)
		{
			return ErrorCode.MSG_VRESION;
		}
		if(msgType != 1)
		{
			return ErrorCode.MSG_TYPE;
		}
		// The length field counts the payload without the 12 header bytes, e.g. a 112-byte body
		// must carry 100.
		if(msgLength != contentLength-12)
		{
			return ErrorCode.MSG_LENGTH;
		}

        
        // A channel from accept starts in blocking mode, in which a write returns only once all
        // remaining bytes are sent.
        appSc.write(readBuffer);
		
		return ErrorCode.OK;

	}

	
	private void getContentLength(String tempStr)
	{
		// Matching is case-sensitive and needs one space after the colon; digits are collected up
		// to the next CR or LF, so "Content-Length: 112\r\n" gives 112.
		String contentLengthField = "Content-Length: ";
		int clIndex = tempStr.indexOf(contentLengthField);
		if(clIndex != -1)
		{
			StringBuffer sb = new StringBuffer();
			byte[] headBytes = tempStr.getBytes();
			
			int i = clIndex + contentLengthField.length();
			while(headBytes[i] != crlf13 && headBytes[i] != crlf10 )
			{
				sb.append((char)headBytes[i++]);
			}
			
			// Any non-numeric text throws NumberFormatException, which is not an IOException, so
			// it leaves run only after the finally block closes both sockets.
			contentLength = Integer.parseInt(sb.toString());
		}
		else
		{
			contentLength = 0;
		}
	}

	private int readHttpResponseHead(DataInputStream in) throws IOException
	{
    	byte[] oneByte = new byte[1];
    	// Counts consecutive CR or LF bytes; four in a row, as in the blank line "\r\n\r\n", ends
    	// the header.
    	int crlfNum = 0;
    	int rcnt = 0;

    	response = new StringBuilder();
    	while(true)
    	{
        	try
        	{
            	// A timed-out read is retried unless the thread is interrupted, which is how
            	// shutdownNow ends this loop.
            	rcnt = in.read(oneByte); // 每次只读一个字节，效率很低，后续需要优化
        	}
            catch(SocketTimeoutException ste)
            {
            	// 如果是外部中断，直接退出
            	if(Thread.interrupted())
            	{
            		log.log(Level.INFO, "exit SvpnToAppFwd-->readHttpResponseHead interrupted");
            		return ErrorCode.INTERRUPTED;
            	}
            	continue;
            }

            if(-1 == rcnt)
            {
            	log.info("-1 == rcnt");
            	return ErrorCode.CLOSED;
            }
            
        	if((oneByte[0] == crlf13)|| (oneByte[0] == crlf10))
        	{
        		crlfNum += 1;
        	}
        	else
        	{
        		crlfNum = 0;
        	}
        	// Each byte is decoded on its own with the default charset, which keeps ASCII header
        	// text intact.
        	response.append(new String(oneByte, 0, 1));

    		if(crlfNum == 4)
    		{
    			String tempStr = response.toString();
    			getContentLength(tempStr);
    			return ErrorCode.OK;
    		}    		
    	}
	}
	
	private int readHttpResponseData(DataInputStream in, ByteBuffer readBuffer) throws IOException
	{
		int rcnt = 0;
		int offset = 0;
		int remainning = 0;
		byte[] buffer = null;
		
		buffer = new byte[contentLength];
		readBuffer.clear();
		rcnt = 0;
		offset = 0;
		remainning = contentLength;
		while(true)
    	{
        	try
        	{
            	// read may return fewer bytes than asked, so offset and remainning advance until
            	// the whole body is in.
            	rcnt = in.read(buffer, offset, remainning);
        	}
            catch(SocketTimeoutException ste)
            {
            	// 如果是外部中断，直接退出
            	if(Thread.interrupted())
            	{
            		log.log(Level.INFO, "exit SvpnToAppFwd-->readHttpResponseData interrupted");
            		return ErrorCode.INTERRUPTED;
            	}
            	continue;
            }

            if(-1 == rcnt)
            {
            	log.info("readHttpResponseData -1 == rcnt");
            	return ErrorCode.CLOSED;
            }
            
        	
    		remainning -= rcnt;
    		offset += rcnt;
    		
    		if(0 == remainning)
    		{
    			// readBuffer was cleared above, so after the put its position equals
    			// contentLength, ready for the flip in processSvpnData.
    			readBuffer.put(buffer, 0, contentLength);
    			return ErrorCode.OK;
    		}    		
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
