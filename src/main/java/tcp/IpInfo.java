/*
 * Mutable host-table entry: the address given to a host and its list of resource ids. getIdList
 * returns the list itself, so allocIp appends in place.
 */
package tcp;

import java.util.ArrayList;

/**
 *功能：此内部类为域名解析映射表，记录映射关系
 *
 */

class IpInfo 
{
	private String ipStr = null;
	private ArrayList<String> idList = null;
	
	IpInfo(String ipStr, ArrayList<String> idList)
	{
		this.ipStr = ipStr;
		this.idList = idList;
	}
	
	public String getIpStr() {
		return ipStr;
	}
	
	public void setIpStr(String ipStr)
	{
		this.ipStr = ipStr;
	}
	
	public ArrayList<String> getIdList()
	{
		return idList;
	}
	
	public void setIdList(ArrayList<String> idList)
	{
		this.idList = idList;
	}
}
