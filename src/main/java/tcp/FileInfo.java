/*
 * Pair of a file name and its destination location, set once in the constructor and read through
 * two getters.
 */
package tcp;

/**
 * 此内部类记录了一个文件信息：文件名+目标位置
 * 
 */
class FileInfo 
{
	private String fileName;
	
	private String fileDestLocation;
	
	FileInfo(String fileName, String fileDestLocation)
	{
		this.fileName = fileName;
		this.fileDestLocation = fileDestLocation;
	}

	public String getFileName() 
	{
		return fileName;
	}

	public String getFileDestLocation() 
	{
		return fileDestLocation;
	}
}
