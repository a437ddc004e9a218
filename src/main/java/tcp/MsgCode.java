/*
 * Result codes sent to page callbacks through Command.notifyWeb: 0 for success and a distinct
 * negative value for each failing step, such as setting up communication or shared memory,
 * threads, binding, sockets, lsp install or update, version match, service start and hosts-file
 * setup.
 */
package tcp;

public class MsgCode
{
	//操作成功返回值
	public static final int OPERATION_OK = 0;
	//映射TCP的初始化通信失败
	public static final int SET_SHARED_MEMORY_FAILED = -1;
	//创建接收线程失败
	public static final int CRATE_ACCEPT_THREAD_FAILED = -2;
	//进程绑定端口失败
	public static final int BIND_FAILED = -3;
	//创建通信的socket失败
	public static final int CREATE_SERVER_SOCKET_FAILED = -4;
	//安装lsp时失败
	public static final int INSTALL_LSP_FAILED = -5;
	//更新lsp时失败
	public static final int UPDATE_LSP_FAILED = -6;
	//插件版本和lsp版本不匹配
	public static final int PLUGINS_VER_AND_LSP_VER_MATCH_FAILED = -7;
	//创建共享内存失败
	public static final int CREATE_SHARED_MEM_FAILED = -8;
	//创建服务失败
	public static final int START_SERVICE_FAILED = -9;
	//设置hosts文件失败
	public static final int SET_HOSTFILE_FAILED = -10;
}
