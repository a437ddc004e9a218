package tcp;

public class Utils
{
	/******************************
	  功能描述 : 判断字符串是否为空
	  输入参数 : 待判断的字符串
	  返回值 ： null或长度为0时返回true
	******************************/
	public static boolean isEmpty(String str)
	{
		// A null string is checked first, so it never reaches length().
		return null == str || 0 == str.length();
	}
}
