/*
 * Stores the VPN gateway address and user session in the shared DataBase, brings the installed LSP
 * to the version the plugin expects, then creates the shared memory. The first failing step
 * reports its own MsgCode through notifyWeb and ends the command; success reports OPERATION_OK.
 */
package tcp;

import java.util.logging.Level;

public class StartServiceCommand extends Command
{
	private String ip = null;
	private String port = null;
	private String userId = null;
	private String cookie = null;
	
	public StartServiceCommand(String ip, String port, String userId, String cookie, String notifyFunc)
	{
		this.ip = ip;
		this.port = port;
		this.userId = userId;
		this.cookie = cookie;
		// Kept in the notifyFunc field inherited from Command, which notifyWeb uses to reach the
		// page.
		this.notifyFunc = notifyFunc;
	}
	
	@Override
	public void execute()
	{		
		int ret = 0;
		
		// 获取VPN IP 和Port
		db.vpnIp = ip;
		db.vpnPort = port;
		db.userId = userId;
		db.cookie = cookie;
		
		String lspFullPath = db.sysDir + db.fileSep;
		try
		{
			/* 
			 * 已经安装过的版本获取lsp版本小于当前版本更新后进行安装
			 * 如果当前版本与安装的版本一致，不需要进行安装
			 */
			ret = SslPfwJni.getLspVersion();
			// Four cases: -1 means none installed, so install; lower than db.currentLspVersion
			// means remove then install, e.g. installed 3 with current 4; higher is refused as a
			// mismatch; equal skips straight to the shared memory.
			if(-1 == ret)
			{
	        	// 安装LSP
	        	ret = SslPfwJni.installLsp(lspFullPath);
	        	if(ret != 0)
	        	{
	        		log.log(Level.SEVERE, "installLsp error("+ret+")");
	        		notifyWeb(MsgCode.INSTALL_LSP_FAILED);
	        		return;
	        	}
	        	else
	        	{
	        		log.info("installLsp ok");
	        		String javascript = "parent.setPFInstallFlag()"; 
	        		// Tells the page, through the browser window held in db.window, that the LSP
	        		// is now installed.
	        		db.window.eval(javascript);
	        	}
			}
			else if(ret < db.currentLspVersion)
			{
				// 删除已安装的低版本，并安装RC指定版本的LSP
	        	ret = SslPfwJni.removeLsp();
	        	if(ret != 0)
	        	{
	        		log.log(Level.SEVERE, "remove old version Lsp error("+ret+")");
	        		notifyWeb(MsgCode.UPDATE_LSP_FAILED);
	        		return;
	        	}
	  			
	        	// 安装LSP
	        	ret = SslPfwJni.installLsp(lspFullPath);
	        	if(ret != 0)
	        	{
	        		log.log(Level.SEVERE, "update lsp version error("+ret+")");
	        		notifyWeb(MsgCode.UPDATE_LSP_FAILED);
	        		return;
	        	}
	        	else
	        	{
	        		log.info("removeLsp and installLsp ok");
	        		String javascript = "parent.setPFInstallFlag()"; 
	        		db.window.eval(javascript);
	        	}
			}
			else if(ret > db.currentLspVersion)
			{
				log.log(Level.SEVERE, "plugin version and system lsp versoin not match");
        		notifyWeb(MsgCode.PLUGINS_VER_AND_LSP_VER_MATCH_FAILED);
        		return;
			}
				        	
			// Reached on every success path, including when the installed LSP was already current.
			ret = SslPfwJni.createSharedMemory();
			if(ret != 0)
			{
				log.log(Level.SEVERE, "createSharedMemory error("+ret+")");
	        	notifyWeb(MsgCode.CREATE_SHARED_MEM_FAILED);
	        	return;
			}

            
	   		notifyWeb(MsgCode.OPERATION_OK);
	   		log.log(Level.INFO, "StartServiceCommand execute ok");

		}
		catch(Exception e)
		{
			// Exceptions from the native calls or from the page eval all end up reported as
			// START_SERVICE_FAILED.
			log.severe("start service command got exception :" + e);
			notifyWeb(MsgCode.START_SERVICE_FAILED);
		}
		
		return;
	}

}
