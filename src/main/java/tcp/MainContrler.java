/*
 * Runs the command loop on its own thread: appendCommand queues Command objects, and run() takes
 * and executes them one at a time in queue order. After a StopServiceAndExitCommand executes, the
 * JVM exits. An exception escaping the loop runs a StopServiceCommand with no callback, and exits
 * the JVM only when the page's checkIf call returned null.
 */
package tcp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainContrler implements Runnable
{
	//web发给我们的命令队列
	private BlockingQueue<Command> queue = null;
	private Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	//全局变量数据库
	private DataBase db = DataBase.getDataBase();
	
	public MainContrler()
	{
		queue = new LinkedBlockingQueue<Command>();
	}
	
	public void run()
	{
		Object hasIfApplet = null;
		String javascript = "parent.checkIf()";
		// The result is kept to decide, on failure, whether to end the JVM.
		hasIfApplet = db.window.eval(javascript);
		log.info("hasIfApplet = " + hasIfApplet);
		
		try 
		{
			Command cmd = null;
			setDefaultUncaughtExceptionHandle();
			
			while (true)
			{
				cmd = queue.take();
				cmd.execute();
				if(cmd instanceof StopServiceAndExitCommand)
				{
					log.log(Level.INFO,"StopServiceAndExitCommand");
					// Runtime.exit ends the whole JVM, not just this thread.
					Runtime.getRuntime().exit(0);
				}
			}
		}
		catch (Exception e)
		{
			log.log(Level.INFO,"MainContrler got exception and exit jvm:", e);
			//异常情况清除TCP全局变量
			Command cmd = new StopServiceCommand(null);
			cmd.execute();
			if (null == hasIfApplet)
			{
				Runtime.getRuntime().exit(0);
			}
		}
	}
	
	/****************************************************
	  功能描述 ：将命令加入到队列中
	  输入参数 ：待执行命令
	  返回值  ：无
	****************************************************/
	public void appendCommand(Command cmd)
	{
		try
		{
			// put on this unbounded queue does not wait for space; if it is interrupted, the
			// command is logged and dropped.
			queue.put(cmd);
		}
		catch (InterruptedException e) 
		{
			log.log(Level.WARNING, "appendCommand error", e);
			e.printStackTrace();
		}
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
