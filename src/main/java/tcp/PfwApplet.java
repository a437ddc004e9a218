/*
 * Applet entry point called from page script. init sets up logging, stores the page window in
 * DataBase, clears tagged hosts lines and initialises the native SslPfwJni. Only if that returns 0
 * does it start the MainContrler thread and call the page's notifyPf. The public service methods
 * just wrap their arguments in commands and queue them, so results come back later through the
 * named callbacks.
 */
package tcp;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class PfwApplet extends JApplet
{
	//控制端
	private MainContrler mainContrler = null;
	//主线程
	private Thread mainThread = null;
	private Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	private DataBase db = null;
	private static final long serialVersionUID = -391462597390040884L;
	//指向dll的动态对象
	private SslPfwJni jni = null;
	private int logSize = 10 * 1024 * 1024;
   
	/*
	 * 功能：web页面发来的启动服务的命令
	 */
	public void startService(String ip, String port, String userId, String cookie,String notifyFunc)
	{		
		log.info(ip + "," + port + "," + notifyFunc);
		Command cmd = new StartServiceCommand(ip, port, userId, cookie,notifyFunc);
		// If init stopped before creating the controller, mainContrler is null and this call
		// throws NullPointerException.
		mainContrler.appendCommand(cmd);
	}
	
	/****************************************************
	  功能描述 ：web页面发来的停止插件的命令
	  输入参数 ：前端的回调函数名称
	  返回值  ：无 
	****************************************************/
	public void stopService(String notifyFunc)
	{		
		log.info(notifyFunc);
		Command cmd = new StopServiceCommand(notifyFunc );		
		mainContrler.appendCommand(cmd);
	}

	/****************************************************
	  功能描述 ：web页面发来的设置本地映射相关信息命令
	  输入参数 ：资源端ip，资源端端口，资源ID字符串，前端回调函数名称
	  返回值  ：无
	****************************************************/
	public void setResource(String ip, String port, String resId, int isDomain, String notifyFunc)
	{
		log.info(ip + "," + port + "," + resId + "," + notifyFunc);
		Command cmd = new SetResourceCommand(ip, port, resId, isDomain, notifyFunc);
		mainContrler.appendCommand(cmd);
	}

	/****************************************************
	  功能描述 ：web页面发来的恢复映射的命令
	  输入参数 ：前端的回调函数名称
	  返回值  ：无 
	****************************************************/
	public void turnOnResources(String notifyFunc)
	{
		log.info("notifyFunc : " + notifyFunc);
		Command cmd = new TurnOnCommand(notifyFunc);
		mainContrler.appendCommand(cmd);
	}
	
	/****************************************************
	  功能描述 ：web页面发来的撤销映射的命令
	  输入参数 ：前端的回调函数名称
	  返回值  ：无 
	****************************************************/
	public void turnOffResources(String notifyFunc)
	{
		log.info(notifyFunc);
		Command cmd = new TurnOffCommand(notifyFunc);
		mainContrler.appendCommand(cmd);
	}
	
	/****************************************************
	  功能描述 ：打开pfwApplet时，为pfwApplet产生一个子线程，子线程处理web页面发来的命令
	  输入参数 ：无
	  返回值  ：无 
	****************************************************/
	@Override
	public void init()
	{
		initLogger();
		log.entering("PfwApplet", "init");
		
		db = DataBase.getDataBase();
		// Set before the controller thread starts, because MainContrler.run evaluates script on
		// this window straight away.
		db.window = JSObject.getWindow(this);
		
		try 
		{
			//初始化时，首先删除Host记录
			HostIp hostIp = new HostIp();
			// A failure to clear the hosts file is only logged; startup continues.
			if(0 != hostIp.delHostAll())
			{
				log.log(Level.INFO,"clear host file fail");
			}
			
			jni = new SslPfwJni();
			// A nonzero result ends init with no controller thread and no notifyPf call.
			if(0 != jni.init())
			{
				return;
			}
			mainContrler = new MainContrler();
			mainThread = new Thread(mainContrler);
			mainThread.start();
		
			String javascript = "parent.notifyPf()";
			db.window.eval(javascript);
		} 
		catch (Exception e) 
		{
			log.log(Level.INFO, "pfwApplet Init exception:", e);
		}
	}
	
	/****************************************************
	  功能描述 ：关闭映射服务器
	  输入参数 ：无
	  返回值  ：无 
	****************************************************/
	public void destroy()
	{
		log.entering("PfwApplet", "destroy");

		try 
		{
			//给调度层添加消息，结束线程
			Command cmd = new StopServiceAndExitCommand();
			mainContrler.appendCommand(cmd);
			// Blocks until the controller thread has run every command queued ahead of the stop
			// command.
			mainThread.join();
		} catch (Exception e)
		{
			log.log(Level.INFO, "destroy got exception:", e);
		}
	}
	
	/****************************************************
	  功能描述 ：配置log实体
	  输入参数 ：无
	  返回值  ：无 
	****************************************************/
	private void initLogger()
	{		
		//如果命令行指定了日志实现类，直接跳过去，不覆盖配置
		if (System.getProperty("java.util.logging.config.class") == null
				&& System.getProperty("java.util.logging.config.file") == null)
		{		
				try 
				{
					//设置全局Logger的日志级别
					log.setLevel(Level.ALL);
					// "%h" expands to the user's home directory; logging rotates over 2 files of
					// up to logSize (10 MiB) each and appends to an existing file.
					final int LOG_ROTATION_COUNT = 2;
					//将日志内容写到文件中
					Handler fileHandler = new FileHandler(
							"%h/sslvpnTcpForward.log", logSize, LOG_ROTATION_COUNT, true);
			
					{
						fileHandler.setFormatter(new SimpleFormatter());//添加上SimpleFormatter的Handler
						fileHandler.setLevel(Level.ALL);
					}
					
					//给Logger实例对象log添加一个Handler
					log.addHandler(fileHandler);
				}
				catch (IOException e)
				{
					// If the file handler cannot be created, logging still goes to the console
					// handler added below.
					log.log(Level.SEVERE, "Can't create log file handler", e);
				}
		
				{
					//将日志内容打印到控制台
					Handler consoleHandler = new ConsoleHandler();
					//显示所有的信息
					consoleHandler.setLevel(Level.ALL);
					//给Logger实例对象log添加一个Handler
					log.addHandler(consoleHandler);
				}
		
				//不使用父Logger的handler，也就是上级的handler
				log.setUseParentHandlers(false);
				
				log.log(Level.INFO,"initLogger");
		}
	}

	 //添加主函数，进行方法测试
		public static void main(String[] args)
		{	
		    // Runs init and three commands in the order a page would, then sleeps forever so the
		    // controller thread keeps working.
		    PfwApplet applet = new PfwApplet();
		    applet.init();
		    
		    applet.startService("10.138.84.49","80","5","Auth=1011"," ");
		    applet.setResource("1.1.1.1", "3389", "0", 0, "");
		    
		    applet.turnOnResources(" ");
	
		    while(true)
		    {
		    	try
		    	{
					Thread.sleep(4000);
				} 
		    	catch (InterruptedException e) 
		    	{
					e.printStackTrace();
				}
		    }
		}
}
