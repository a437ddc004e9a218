package tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Command that turns on every queued resource: it first maps domain resources to local IPs, then
 * drains db.resources, starting a listener for each one and reporting a per-resource result, and
 * finally sends one completion notice.
 */
public class TurnOnCommand extends Command
{
    /**
     * Keeps the constructor's callback, because turnOnResource overwrites notifyFunc with each
     * resource's own callback.
     */
    private String notifyCompletFunc = null;

    public TurnOnCommand(String notifyFunc)
    {
        this.notifyFunc = notifyFunc;
        this.notifyCompletFunc = notifyFunc;
    }

    @Override
    public void execute()
    {
        int ret = 0;
        PfwResource res = null;

        //set hosts file maping
        ret = setHostMapping();
        // A host-mapping failure is only logged; resources are still turned on, and domain
        // resources may keep their original ip.
        if (0 != ret)
        {
            log.severe("set host file failed, ret=" + ret);
        }

        //turn on all the resource
        ListIterator<PfwResource> iter = db.resources.listIterator();

        while (iter.hasNext())
        {
            res = iter.next();
            // Each resource is removed before it is turned on, so the list is empty afterwards and
            // failed resources are not retried by a later call.
            iter.remove();
          
            try 
            {
              turnOnResource(res);
            } 
            catch (Exception e) 
            {
              // Catches unchecked failures, such as parseInt on a non-numeric resId or port, so
              // one bad resource does not stop the rest.
              log.severe("turnOnResource resId=" + res.resId + "; " + e);
            }
        }

        // Restores the completion callback so that notifyWeb reports to the caller of this
        // command, not to the last resource.
        this.notifyFunc = this.notifyCompletFunc;
        notifyWeb();
    }

    private void turnOnResource(PfwResource res)
    {
        int ret = 0;
        int resId = Integer.parseInt(res.resId);
        int vpnPort = Integer.parseInt(db.vpnPort);
        // The base port is offset by resource id; for example, a start of 20000 and resId 5 give
        // 20005.
        int listernPort = db.listenPortStart + resId;
        ExecutorService threadPool = null;

        this.notifyFunc = res.notifyFunc;
        // The thread pool is kept per resId in db.threadMap and is reused if this resource is
        // turned on again.
        threadPool = db.threadMap.get(res.resId);
        if (null == threadPool)
        {
            threadPool = Executors.newCachedThreadPool();
            db.threadMap.put(res.resId, threadPool);
        }

        ServerSocketChannel sc = null;
        try 
        {
          sc = ServerSocketChannel.open();
        } 
        catch (IOException e) 
        {
          log.log(Level.SEVERE, "create server socket failed", e);
          notifyWeb(resId, MsgCode.CREATE_SERVER_SOCKET_FAILED);
          return;
        }
        
        ServerSocket ss = sc.socket();
        InetSocketAddress sa = null;
        int i = 0;
        boolean bindOk = false;
        // try the base port first, then up to two more ports 1000 apart
        for (i = 0; i < 3; i++)
        {
            try 
            {
              sa = new InetSocketAddress(DataBase.localIp, listernPort);
              ss.bind(sa);
              bindOk = true;
              break;
            } 
            catch (IOException e) 
            {
              log.log(Level.INFO, "bind socket address failed (res=" + resId + ") #" + i + sa, e);
              // With a base of 20005 the tries are 20005, 21005 and 22005.
              listernPort = listernPort + 1000;
            }
        }
        
        if(!bindOk)
        {
            //bind failed
            log.log(Level.WARNING, "Bind socket failed(res = " + resId + ")");
            try 
            {
              sc.close();
            } 
            catch (IOException e) 
            {
            }
            notifyWeb(resId, MsgCode.BIND_FAILED);
            return;
        }
        
        Runnable as = new TcpServer(sc, db.vpnIp, vpnPort, resId, threadPool);
        threadPool.submit(as);

        // This records the port that actually bound, which may be a fallback rather than the base
        // port.
        ret = SslPfwJni.setSharedMemory(resId, res.ip, 
                Integer.parseInt(res.port), DataBase.localIp, listernPort, 1);

        if (0 != ret)
        {
            // set sharedMemory error
            log.log(Level.WARNING, "setSharedMemory error(" + ret + ")");

            //shutdown threadPool
            threadPool.shutdownNow();
            try {
              threadPool.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
              log.log(Level.WARNING, "threadPool.shutdownNow()", e);
            }
            db.threadMap.remove(res.resId);
            
            notifyWeb(resId, MsgCode.SET_SHARED_MEMORY_FAILED);
            return;
        }

        notifyWeb(resId, MsgCode.OPERATION_OK);
    }

    private int setHostMapping() 
    {
        int ret = 0;
        PfwResource pfwRes = null;
        String ipAddr = null;

        Iterator<PfwResource> itor = db.resources.iterator();
        while (itor.hasNext()) 
        {
            pfwRes = itor.next();

            // Only domain resources (isDomain not 0) need an allocated IP. If allocIp returns an
            // empty value, the resource keeps its current ip.
            if (0 == pfwRes.isDomain)
            {
                continue;
            }

            ipAddr = HostIp.allocIp(pfwRes.resId, pfwRes.ip, db.hostMapTab);
            if (Utils.isEmpty(ipAddr)) 
            {
                //alloc ip for the domain failed
                log.severe("allocIp failed, resId=" + pfwRes.resId);
                continue;
            }

            pfwRes.ip = ipAddr;
        }

        HostIp hostIp = new HostIp();
        // The whole mapping table is written in one call, and its return code becomes this
        // method's result.
        ret = hostIp.updateHostBinding(db.hostMapTab);
        return ret;
    }

}
