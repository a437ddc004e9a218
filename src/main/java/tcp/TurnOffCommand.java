/*
 * Turns off every resource. It first drops each domain resource's id from the host table and
 * rewrites the hosts file, then removes each resource from db.resources, stops its thread pool,
 * clears its shared-memory slot and notifies the page for it, and finally sends a closing notice.
 * cancelHostMapping must run first because it walks db.resources, which the loop then empties.
 * turnOffResource overwrites the shared notifyFunc with each resource's own callback, so execute
 * restores the constructor's callback before the final notice.
 */
package tcp;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class TurnOffCommand extends Command
{
	/**
	 * Keeps the constructor's callback so it survives the per-resource changes to notifyFunc.
	 */
	private String notifyCompletFunc = null;
	
	public TurnOffCommand(String notifyFunc)
	{
		this.notifyFunc = notifyFunc;
		this.notifyCompletFunc = notifyFunc;
	}
	
	@Override
	public void execute()
	{		
		int ret = 0;
		PfwResource res = null;

		ret = cancelHostMapping();
		if(ret != 0)
	    {
		    log.severe("reset host file failed!");
		}
		
        // 停止每一个资源的线程，并把数据库中的资源信息清空
		ListIterator<PfwResource> iter = db.resources.listIterator();			
		while(iter.hasNext()) 
		{
			res = iter.next();
			// Removed before the shutdown, so a resource is dropped even when turning it off
			// throws.
			iter.remove();
			try
			{
				turnOffResource(res);
			}
			catch (Exception e)
			{
				log.severe("turnOffResource resId=" + res.resId + "; " + e);
			}
	    }
		
		// 恢复为全部关闭完成的通知函数
		notifyFunc = notifyCompletFunc;
		notifyWeb();
		
		return;
	}

	private void turnOffResource(PfwResource res)
	{
		ExecutorService threadPool = null;
		boolean bRet = false;
		int iRet = 0;
		// A non-numeric id throws before the pool or shared memory is touched; execute logs it and
		// moves to the next resource.
		int resId = Integer.parseInt(res.resId);
		
		notifyFunc = res.notifyFunc;
		
		// 中断该资源的服务线程
		threadPool = db.threadMap.get(res.resId);
		if(null != threadPool)
		{
			threadPool.shutdownNow();
	        try 
	        {
				bRet = threadPool.awaitTermination(10, TimeUnit.SECONDS);
			} 
	        catch (InterruptedException e) 
	        {
	        	bRet = false;
			}
	        db.threadMap.remove(res.resId);			
	        log.log(Level.INFO, "turnOffResource shutdownNow ret = " + bRet + ", resId = " + res.resId);
		}

		// 清除该资源在共享内存中的配置
		iRet = SslPfwJni.setSharedMemory(resId, null, 0, null, 0, 0);
		if(iRet != 0)
		{
			log.log(Level.SEVERE, "turnOffResource setSharedMemory ret = " + iRet + ", resId = " + res.resId);
		}

		notifyWeb(resId, MsgCode.OPERATION_OK);
		
		return;
	}
	
	private int cancelHostMapping()
	{
		int ret = 0;
		PfwResource pfwRes = null;
		String host = null;
		Iterator<PfwResource> itor = db.resources.iterator();
			
		while(itor.hasNext())
		{
			pfwRes = itor.next();
			
			// only domain resources have hosts-file lines, so skip those with isDomain 0
			if(0 == pfwRes.isDomain)
			{
				continue;
			}

			// Keys are compared in lower case, so "Mail.Corp" and "mail.corp" reach the same
			// entry.
			host = pfwRes.ip.toLowerCase();
			if(db.hostMapTab.containsKey(host))
			{
				IpInfo ipInfo = db.hostMapTab.get(host);
				ipInfo.getIdList().remove(pfwRes.resId);
			}  
		}
	
		// 更新host文件
		HostIp hostIp = new HostIp();
		// The whole table is written back at once; execute only logs a nonzero result.
		ret = hostIp.updateHostBinding(db.hostMapTab);

		
		return ret;
	}


}
