/*
 * Process-wide singleton that holds the gateway session (address, port, user id, cookie) and the
 * page window used for callbacks. It also holds the resource list, the host mapping table, buffer
 * sizes and the hosts file path. The constructor derives that path by running the Windows shell's
 * set command and reading SystemRoot from its output.
 */
package tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import netscape.javascript.JSObject;

public class DataBase
{
    public String vpnIp = null;
	public String vpnPort = null;
	public String userId = null;
	public String cookie = null;
	//回调js函数
	public JSObject window = null;
	//需要建立映射的资源数组
	public LinkedList<PfwResource> resources = null;
	//管理线程池
	public HashMap<String, ExecutorService> threadMap = null;
	//全局host映射表
	public HashMap<String , IpInfo> hostMapTab = null;
	//端口号起始点
	public final int listenPortStart = 28060;
	public static final String localIp = "127.0.0.116";
	//接收浏览器数据的缓存区大小
	public static final int appReadBufSize = 4096;
	//发送数据给服务器的缓存大小
	public static final int appWriteBufSize = 8192;
	public static final int sslReadBufSize = 8 * 1024;
	public static final int sslWriteBufSize = 8 * 1024;
	public String tmpDir = null;
	//文件系统分隔符
	public String fileSep = null;
	//系统盘路径
	public String sysDir = null;
	public String hostPath = null;
	
	//当前版本号
	public int currentLspVersion = 2;
	
	private static DataBase db = null;
	
	/**
	 * Synchronized so that concurrent first calls create a single shared instance.
	 */
	public static synchronized DataBase getDataBase()
	{
		if(null == db)
		{
			db = new DataBase();
		}
		
		return db;
	}
	
	/****************************************
	  功能描述 ：数据存储结构的初始化函数
	  输入参数 ：无
	  返回值  ：--
	****************************************/
	public DataBase()
	{
		resources = new LinkedList<PfwResource>();
		threadMap = new HashMap<String, ExecutorService>();
		hostMapTab = new HashMap<String, IpInfo>();
		Properties propList = System.getProperties();
		tmpDir = propList.getProperty("java.io.tmpdir");
		fileSep = propList.getProperty("file.separator");
	
		 try
		 {
			 //获取环境变量：
			 String command = "cmd.exe /c set";

			 Process process = Runtime.getRuntime().exec(command);

			 BufferedReader br = 
				 new BufferedReader(new InputStreamReader(process.getInputStream()));

			 String line = null;
			 String systemRoot = null;
			 while((line = br.readLine()) != null)
			 {
				 if(line.contains("SystemRoot"))
				{
					 // substring(11) drops the 11 characters of "SystemRoot=" and keeps the value;
					 // a later matching line overwrites an earlier one, since contains matches
					 // anywhere in the line.
					 systemRoot = line.substring(11);
				}
			 }
			 br.close();
			 //拼出hosts文件地址
			 sysDir = systemRoot + fileSep + "system32";
			 hostPath = sysDir + fileSep + "drivers" + fileSep + "etc" + fileSep + "hosts";
		 }
		 catch (IOException e)
		 {
			 e.printStackTrace();
		 }
	}
	
}
