/*
 * Integer result codes, such as those returned by HostIp's hosts-file methods; 0 means success and
 * every failure code is negative.
 */
package tcp;

public class ErrorCode
{
	public static final int OK = 0; //正确
	public static final int INTERRUPTED = -1; //阻塞被打断
	public static final int CLOSED = -2;//链接关闭
	public static final int BUFFER_OVERFLOW = -3; //数据缓存区溢出
	public static final int MSG_VRESION = -4;  //消息版本号错误
	public static final int MSG_TYPE = -5;  //消息类型错误
	public static final int MSG_LENGTH = -6; //消息长度错误
	public final static int LOAD_LIBRARY = -7; //加载dll异常
	public final static int HOSTFILE_OPR_ERR = -9;  //操作host文件失败
}
