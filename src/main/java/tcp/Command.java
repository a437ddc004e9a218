/*
 * Base for commands that the controller thread runs one by one through execute. The notifyWeb
 * overloads report results by evaluating a JavaScript call on the page window stored in DataBase.
 */
package tcp;

import java.util.logging.Logger;

public abstract class Command
{
	protected Logger log = Logger.getLogger("com.sslvpn.esap.huawei.www");
	//全局变量数据库，单件模式
	protected DataBase db = DataBase.getDataBase();
	//前端回调函数名字
	protected String notifyFunc = null;
	
	public abstract void execute();
	
	/******************************
	  功能描述 : 回调结果无返回值
	  输入参数 : 无
	  返回值 ： 无
	******************************/
	protected void notifyWeb()
	{
		// With no callback name, the result is dropped silently; e.g. notifyFunc "done" with
		// msgCode -3 evaluates "done(-3)".
		if (null != notifyFunc)
		{
			String javascript = notifyFunc + "()";
			db.window.eval(javascript);
		}
	}
		
    /******************************
	  功能描述 : 只有单个整型返回值
	  输入参数 : 无
	  返回值 ： 无
	******************************/
	protected void notifyWeb(int msgCode)
	{
		if (null != notifyFunc)
		{
			String javascript = notifyFunc + "(" + msgCode + ")";
			db.window.eval(javascript);
		}
	}
	
	/******************************
	  功能描述 : 有两个整型返回值
	  输入参数 : 无
	  返回值 ： 无
	******************************/
	protected void notifyWeb(int resId, int msgCode)
	{
		if (null != notifyFunc)
		{
			// Arguments are passed to the page in the order resId, then msgCode.
			String javascript = notifyFunc + "(" + resId + "," + msgCode + ")";
			db.window.eval(javascript);
		}
	}
}
