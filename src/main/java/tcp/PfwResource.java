/*
 * Record of one resource to map: its address, port, resource id string, an isDomain flag and the
 * page callback name, stored as public fields by the constructor.
 */
package tcp;

public class PfwResource
{
	public String ip;
	public String port;
	public String resId;
	public int isDomain;
	//分别表示资源端ip，资源端端口，资源ID字符串, 前端回调函数名称
	public String notifyFunc;
	
	/********************************************
	  功能描述 : PfwResource的构造方法
	  输入参数 : 资源端ip，资源端端口，资源ID字符串，是否是域名，前端回调函数名称
	  返回值 ： 无
	********************************************/
	public PfwResource (String ip, String port, String resId, int isDomain, String notifyFunc)
	{
		this.ip = ip;
		this.port = port;
		this.resId = resId;
		this.isDomain = isDomain;
		this.notifyFunc = notifyFunc;
	}
}
