/*
 * Maintains the hosts-file lines that carry the marker constant. delHostAll rewrites the file
 * without any tagged line. updateHostBinding rewrites it so each valid host in the mapping table
 * has a tagged line with its address and resource ids, or no line once its id list is empty.
 * allocIp fills that table, and both file methods read the whole file into memory before reopening
 * it for writing, returning 0 or HOSTFILE_OPR_ERR.
 */
package tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

public class HostIp 
{
	DataBase db = DataBase.getDataBase();
	// 删除所有插件的Host记录
  public int delHostAll()
  {
	  int ret = 0;
 
	  BufferedReader bufferReader = null;
	  BufferedWriter bufferWriter = null;
	  ArrayList<String> newLines = new ArrayList<String>();

	  String hostPath = db.hostPath;
	  try
	  {
		  bufferReader = new BufferedReader(new FileReader(hostPath));

		  String lineStr = null;

		  while((lineStr = bufferReader.readLine()) != null)
		  {
			  // The marker may appear anywhere in a line; untagged lines are kept in their
			  // original order.
			  if (-1 == lineStr.indexOf(Constant.PF_HOSTIP_COMMENT))
			  {
				  newLines.add(lineStr);
			  }
		  }

		  // FileWriter truncates the file, so it is opened only after all lines have been read
		  // into newLines.
		  bufferWriter = new BufferedWriter(new FileWriter(hostPath));

		  Iterator<String> iter = newLines.iterator();
		  while(iter.hasNext())
		  {
			  bufferWriter.write(iter.next());
			  bufferWriter.newLine();
		  }
		  bufferWriter.flush();
	  }
	  catch (IOException e)
	  {
		  e.printStackTrace();
		  ret = ErrorCode.HOSTFILE_OPR_ERR;
	  }
	
	  finally
	  {
		  try 
		  {
			  if (null != bufferReader)
			  {
				  bufferReader.close();
			  }
			  if (null != bufferWriter)
			  {
				  bufferWriter.close();
			  }
		  } 
		  catch (IOException e)
		  {
			  e.printStackTrace();
		  }
	  }
	  
	  return ret;
  }

  /* update Host binding information on Host file*/
  public int updateHostBinding(HashMap<String, IpInfo> hostToIpMap)
  {   
	  int ret = 0;
	  String hostPath = db.hostPath;
	  BufferedReader bufferReader = null;
	  BufferedWriter bufferWriter = null;
	  ArrayList<String> newLines = new ArrayList<String>();

	  try
	  {
		  bufferReader = new BufferedReader(new FileReader(hostPath));

		  String lineStr = null;

		  //先将host文件的内容都读取到内存中
		  while((lineStr = bufferReader.readLine()) != null)
		  {
			  newLines.add(lineStr);
		  }
		  
		  // Hosts that fail isHostToken are skipped, so no line is written for a name that would
		  // not fit as one space-separated field.
		  Iterator<Map.Entry<String, IpInfo>> mapIter = hostToIpMap.entrySet().iterator();                 
		  while (mapIter.hasNext())
		  {
			  boolean findFlag = false;
			  Map.Entry<String, IpInfo> entry = mapIter.next();
			  String host = entry.getKey();
			  IpInfo ipInfo = entry.getValue();
			  if (!isHostToken(host))
			  {
				  continue;
			  }

			  ListIterator<String> listIter = newLines.listIterator();
			  while(listIter.hasNext()) 
			  {
				  lineStr = listIter.next();
				  // Tagged lines have the form "ip host # marker ids", so field 1 is the host;
				  // lines with fewer than two fields are skipped, and the comparison is
				  // case-sensitive against the key, which allocIp lowercases.
				  String[] lineSplitArr = lineStr.split(Constant.ONE_SPACE);
				  if (null == lineSplitArr || 2 > lineSplitArr.length){
					  continue;
				  }
				  //如果发现此行有关于此主机名称的记录，修改此行为新的ip地址
				  if (host.equals(lineSplitArr[1]) && 
					  -1 != lineStr.indexOf(Constant.PF_HOSTIP_COMMENT))
				  {
					  findFlag = true;
					  //如果域名已删除,同时把host中的映射关系给删除
					  if (0 == ipInfo.getIdList().size()){
						  // An empty id list removes the line; the scan goes on so every other
						  // tagged line for this host is also handled.
						  listIter.remove();
						  continue;
					  }
					  StringBuffer sb = new StringBuffer();
					  String idStr = null;
					  for(int index = 0; index < ipInfo.getIdList().size(); index++)
					  {
						  if (0 < index){
							  sb.append(Constant.LINE);
						  }
						  sb.append(ipInfo.getIdList().get(index));
					  }
					  idStr = sb.toString();
					  sb = new StringBuffer();
					  sb.append(ipInfo.getIpStr()).append(Constant.ONE_SPACE).append(host)
					    .append(Constant.ONE_SPACE).append(Constant.HOST_COMMENT_FLAG)
					    .append(Constant.ONE_SPACE).append(Constant.PF_HOSTIP_COMMENT)
					    .append(Constant.ONE_SPACE).append(idStr);
					  listIter.set(sb.toString());
				  }
			  }

			  //如果通过比对文件中并没有此主机名称的记录，且此主机仍有资源ID，则在文件尾添加此行
			  if (!findFlag && 0 < ipInfo.getIdList().size())
			  {
				  StringBuffer sb = new StringBuffer();
				  String idStr = null;
				  for(int index = 0; index < ipInfo.getIdList().size(); index++)
				  {
					  if (0 < index){
						  sb.append(Constant.LINE);
					  }
					  sb.append(ipInfo.getIdList().get(index));
				  }
				  idStr = sb.toString();
				  sb = new StringBuffer();
				  sb.append(ipInfo.getIpStr()).append(Constant.ONE_SPACE).append(host)
				    .append(Constant.ONE_SPACE).append(Constant.HOST_COMMENT_FLAG)
				    .append(Constant.ONE_SPACE).append(Constant.PF_HOSTIP_COMMENT)
				    .append(Constant.ONE_SPACE).append(idStr);
				  listIter.add(sb.toString());
			  }
		  }

		  bufferWriter = new BufferedWriter(new FileWriter(hostPath));

		  Iterator<String> iter = newLines.iterator();
		  while(iter.hasNext())
		  {
			  bufferWriter.write(iter.next());
			  bufferWriter.newLine();
		  }
		  bufferWriter.flush();
	  }
	  catch (IOException e)
	  {
		  e.printStackTrace();
		  ret = ErrorCode.HOSTFILE_OPR_ERR;
	  }
	  finally
	  {
		  try {
			  if (null != bufferReader) {
				  bufferReader.close();
			  }
			  if (null != bufferWriter) {
				  bufferWriter.close();
			  }
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
	  
	  return ret; 
  }
  
  /**
   * Returns the address mapped to host, allocating 127.1.1.(resId+1) for a new lowercased host,
   * e.g. resId "3" gives 127.1.1.4. Only resId 0 to 253 pass the range check, and a non-numeric
   * resId throws NumberFormatException. A known host keeps its address and gets resId appended,
   * even if already listed; an invalid host or an out-of-range id yields null.
   */
  public static String allocIp(String resId,	String host, HashMap<String, IpInfo> hostToIpMap)
  {
	  int id = 0;
	  String ipAddr = null;
	  
	  if (!isHostToken(host))
	  {
		  return null;
	  }
	  
	  //从解析缓存中获取ip
	  String lowerHost = host.toLowerCase();
	  if (!hostToIpMap.containsKey(lowerHost))
	  {
		  id = Integer.parseInt(resId) + 1;
		  if (0 < id && 255 > id){
			ipAddr = Constant.HOSTIP_PRE + id; 
			//无ip和映射关系，则新分配一个
			ArrayList<String> idList = new ArrayList<String>();
			idList.add(resId);
			IpInfo ipInfo = new IpInfo(ipAddr,idList);
			hostToIpMap.put(lowerHost, ipInfo);
		  }else{
			return null;
		  }
	  }else{
		  //查找缓存,存在查找的IP 
		  IpInfo ipInfo = hostToIpMap.get(lowerHost);
		  ipAddr = ipInfo.getIpStr();
	      ipInfo.getIdList().add(resId);
	  }

	  return ipAddr;
  }

  // 主机名必须是单个字段，不能含空白或控制字符
  private static boolean isHostToken(String host)
  {
	  if (null == host || 0 == host.length())
	  {
		  return false;
	  }
	  for (int i = 0; i < host.length(); i++)
	  {
		  char c = host.charAt(i);
		  if (Character.isWhitespace(c) || Character.isISOControl(c))
		  {
			  return false;
		  }
	  }
	  return true;
  }
}
