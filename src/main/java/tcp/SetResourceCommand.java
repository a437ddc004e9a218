/*
 * Command that records one resource for later mapping; its execute sends no page callback.
 */
package tcp;

public class SetResourceCommand extends Command
{	
	private PfwResource pfwRes = null;
	/********************************************
	  功能描述 : SetResourceCommand的构造方法
	  输入参数 : 待设置资源的ip，端口，ID，映射类型，前端回调函数
	  返回值 ： 无
	********************************************/
	public SetResourceCommand(String ip, String port, String resId, int isDomain, String notifyFunc)
    {
    	pfwRes = new PfwResource(ip, port, resId, isDomain, notifyFunc);
    }
	
	/****************************************************
	  功能描述 : 将待映射资源加入到映射集合
	  输入参数 : 无
	  返回值 ： 无
	****************************************************/
	@Override
	public void execute() 
	{
		// Resources stay in the order they were set, and a resource set twice appears twice.
		db.resources.addLast(pfwRes);
	}
}
