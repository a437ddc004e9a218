/*
 * String constants for building and matching hosts-file lines: the loopback prefix for mapped
 * addresses, the marker that tags lines this program owns, and separators.
 */
package tcp;

public class Constant
{

	public final static String HOSTIP_PRE  = "127.1.1.";
	public final static String PF_HOSTIP_COMMENT = "sslvpn {72818F53-93F6-4b42-8A84-2DD234EFEFD1}";
	public static final String ONE_SPACE = " ";
	public static final String HOST_COMMENT_FLAG = "#"; 
	public static final String LINE = "-";

}
