/*
 * Tears the service down: deletes the shared memory, stops and forgets every resource thread pool
 * in db.threadMap, removes all host bindings, then notifies the page. A nonzero native result is
 * only logged, so the later steps still run; an exception skips the remaining steps but not the
 * notification.
 */
package tcp;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class StopServiceCommand extends Command
{
	public StopServiceCommand(String notifyFunc)
	{
		this.notifyFunc = notifyFunc;
	}
	
	@Override
	public void execute()
	{		
		int ret = 0;
		ExecutorService threadPool = null;
		String resId = null;
		boolean bRet = false;
		
		try
		{
	    	ret = SslPfwJni.deleteSharedMemory();
	    	if(ret != 0)
	    	{
	    		log.log(Level.SEVERE, "deleteSharedMemory error("+ret+")");
	    		// keep going so the other resources are still released
	    	}
	    	else
	    	{
	    		log.info("deleteSharedMemory ok");
	    	}
			
	        // Entries are removed through the iterator, so the map is emptied while it is
	        // traversed.
	        Iterator<Map.Entry<String, ExecutorService>> itor = db.threadMap.entrySet().iterator();
	        while(itor.hasNext())
	        {
                Map.Entry<String, ExecutorService> entry = itor.next();

	            resId = entry.getKey(); 
	            threadPool = entry.getValue(); 
	            // Interrupts the forwarder threads; SvpnToAppFwd checks the interrupt flag each
	            // time a read times out.
	            threadPool.shutdownNow();
	            
	            try 
	            {
					// Waits up to 10 seconds per pool; false is only logged and the entry is
					// removed anyway.
					bRet = threadPool.awaitTermination(10, TimeUnit.SECONDS);
				} 
	            catch (InterruptedException e) 
	            {
	            	bRet = false;
				}
	            itor.remove();	
	            log.log(Level.INFO, "turnOffResource shutdownNow ret = " + bRet + ", resId = " + resId);
	        }
	        
	        HostIp hostIp = new HostIp();
	        hostIp.delHostAll();
			
		} catch (Exception e) {
			log.severe("stop service command got exception :" + e);
		}
		
		// Outside the try so the page is notified even after an exception.
		notifyWeb();
		
		return;
	}

}
