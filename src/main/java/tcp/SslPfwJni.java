/*
 * Extracts native libraries bundled with the class into the system directory, then loads the JNI
 * bridge and, through it, the LSP API library. The static native methods give the command classes
 * LSP install and removal, a version query and shared-memory control. init must succeed before any
 * of them is called, because a native method runs only after the library holding it has been
 * loaded.
 */
package tcp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SslPfwJni
{
	private Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	private DataBase db = DataBase.getDataBase();

	/**
	 * Receives the directory holding the extracted libraries; StartServiceCommand passes sysDir
	 * with a trailing separator.
	 */
	public native static int installLsp(String dirPath);
    
	public native static int removeLsp();
    
	public native static int createSharedMemory();
    
	public native static int deleteSharedMemory();
    
	/**
	 * TurnOffCommand clears a resource's slot by passing its id with null strings and zeros.
	 */
	public native static int setSharedMemory(int pid, String vip, int vport, String lsp, int lspPort, int netExceptionDetect);

	private native static int loadLspApi(String libPath);

	/**
	 * StartServiceCommand treats -1 as nothing installed and compares any other value with
	 * db.currentLspVersion.
	 */
	public native static int getLspVersion();

	public SslPfwJni()
	{
	}
	
	/**
	 * Returns ErrorCode.OK or ErrorCode.LOAD_LIBRARY; a missing or unwritable file is only logged
	 * and skipped, so just the two library loads decide the result.
	 */
	public int init()
	{
		FileOutputStream out = null;
		InputStream in = null;
		List<FileInfo> fileList = new LinkedList<FileInfo>();
		fileList.add(new FileInfo("pfwJni.dll", db.sysDir));
		fileList.add(new FileInfo("lspApi.dll", db.sysDir));
		fileList.add(new FileInfo("HuaweiSvpnLspV2.dll", db.sysDir));
		Iterator<FileInfo> fileListIterator = fileList.iterator();
		while(fileListIterator.hasNext())
		{
			FileInfo fileInfo = fileListIterator.next(); 
			try 
			{
				// A relative name is resolved against the package directory of this class, so the
				// files must sit beside it under tcp.
				URL resource = SslPfwJni.class.getResource(fileInfo.getFileName());
				
				if(null == resource)
				{
					log.info("File: " + fileInfo.getFileName() + " lost.");
					continue;
				}
				File fout = new File(fileInfo.getFileDestLocation() + db.fileSep + fileInfo.getFileName()); // 输出文件位置
				
				// 如果文件已经存在，打印日志，并覆盖文件
				if(true == fout.exists())
				{
					log.info("File: " + fileInfo.getFileName() + " already exsists, OVERWIRTE it.");
				}
				in = resource.openStream();
				out = new FileOutputStream(fout);
				for(int c=in.read(); -1 != c; c=in.read())
				{
					out.write(c);
				}
				
				log.info("File: " + fileInfo.getFileName() + " wirte ok.");
			}
			catch (IOException e)
			{
				log.log(Level.SEVERE, "Write file " + fileInfo.getFileName() + "error", e);
			}
			finally
			{
				// Close failures are swallowed so one file's problem does not stop the remaining
				// extractions.
				try
				{
					if(null != in)
					{
						in.close();
					}
					if(null != out)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
					;
				}
			}
		}
		
		// load library pfwJni
		try 
		{
			// The name is mapped to the platform file name and searched on java.library.path;
			// until this succeeds, calling any native method here throws UnsatisfiedLinkError.
			System.loadLibrary("pfwJni");
		} 
		catch(UnsatisfiedLinkError | Exception e)
		{
			log.log(Level.SEVERE, "loadLibrary pfwJni fail." , e);
			return ErrorCode.LOAD_LIBRARY;
		}
		log.info("LoadLibrary pfwJni ok.");
		
		// load dll 
		try
		{
			// loadLspApi is itself native, so it can run only after pfwJni is loaded; any nonzero
			// return counts as failure.
			int ret = loadLspApi("lspApi.dll");
			if(0 != ret)
			{
				log.info("loadLspApi fail." + ret);
				return ErrorCode.LOAD_LIBRARY;
			}
		}
		catch(Exception e)
		{
			log.info("loadLspApi fail.");
			return ErrorCode.LOAD_LIBRARY;
		}
		log.info("loadLspApi ok.");
						
		return ErrorCode.OK;
	}
}
