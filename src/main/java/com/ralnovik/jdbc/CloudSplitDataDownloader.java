package com.ralnovik.jdbc;

import com.ralnovik.tools.dbclient.DBConnectionHelper;
import com.ralnovik.tools.util.PropertiesLoader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * CloudSplitDataDownloader is used for client to get data from every tablet
 * 
 * If the server table is not split, then it will get all the data from this table;
 * if the server table is split, then it will collect data from all the tablets, tablet by tablet.
 * 
 * 1. Users can get all the SplitMetaData information of the table, then get the real data split by split.
 * 2. Users can get all the real data as two dimension array.
 * 
 * @see CloudSplitMetaData
 * @see CloudTabletServerConnection
 * @see CloudResultSet
 */
public class CloudSplitDataDownloader {
	private CloudResultSet rs;
	private CloudConnection conn;
	Map<RemoteTabletId,Integer> tabletIdIndexMap = new HashMap<RemoteTabletId,Integer>();
	Map<Integer,RemoteTabletId> indexTabletIdMap = new HashMap<Integer,RemoteTabletId>();
	
	public static void main (String[] args) throws Exception {
        Properties properties = PropertiesLoader.load("sqlexe");
        String server = properties.getProperty("sqlexe.server", "localhost");
        String user = properties.getProperty("sqlexe.user", "system");
        String password = properties.getProperty("sqlexe.password", "CHANGEME");
        String sql = properties.getProperty("sqlexe.sql", "select * from hashgroupby");
        
        Connection conn = DBConnectionHelper.connect(server,user,password);
		Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        
		//get all tablets' metadata
		CloudSplitDataDownloader downloader = new CloudSplitDataDownloader(rs);
		CloudSplitMetaData[] cloudSplitMetaDatas = downloader.getSplitMetaDatas();
		// Null here covers both no tablets and no split metadata.
		if (cloudSplitMetaDatas == null) {
			System.out.println("No tablets");
			conn.close();
			return;
		}
		
		//get the data of all tablets
		Object[][] records = downloader.getSplitDatas(cloudSplitMetaDatas);
		
		//print the data
		System.out.println("Records : ");
		StringBuilder sb = new StringBuilder("");
		// Column names come from the first split only.
		for(int i=0;i<cloudSplitMetaDatas[0].getColumnName().length;i++) {
			sb.append("    ");
			sb.append(cloudSplitMetaDatas[0].getColumnName()[i]);
            sb.append("    ");
		}
		System.out.println(sb);
		sb = new StringBuilder("");
        for (int i = 0; i < records.length; i++) {
            for (int j=0;j<records[i].length;j++) {
            	sb.append("    ");
            	sb.append(records[i][j]);
            	sb.append("    ");
            }
            System.out.println(sb);
            sb = new StringBuilder("");
        }

        conn.close();
    }
	
	/**
	 *  The given ResultSet must be a CloudResultSet;
	 *  its connection is used to reach the tablet servers.
	 */
	public CloudSplitDataDownloader(ResultSet rs) throws Exception {
		this.rs = (CloudResultSet)rs;
		conn = (CloudConnection) ((CloudResultSet)rs).getConnection();
	}
	
	/**
	 *   Get the CloudSplitMetaData[] of the table, including all its tablets.
	 */
	public CloudSplitMetaData[] getSplitMetaDatas() throws Exception {
		// The two maps built here are what getSplitData uses to find a tablet by index. Until this
		// method has run, the getSplitData methods return null.
		RemoteTabletId[] remoteTabletIds = rs.getTabletIds();
		
		
		if(remoteTabletIds == null || remoteTabletIds.length ==0) {
			return null;
		}
		
		for(int i=0;i<remoteTabletIds.length;i++) {
			tabletIdIndexMap.put(remoteTabletIds[i], i);
			indexTabletIdMap.put(i, remoteTabletIds[i]);
		}
		
		/*Map< 
		 *		TabletServer, 
		 *		Map<
		 *			RemoteTabletId, 
		 *			Integer
		 *		> 
		 * >*/
		Map<String,Map<RemoteTabletId,Integer>> serverTabletIdIndexMapMap = new HashMap<String,Map<RemoteTabletId,Integer>>();
		// Tablets are grouped by server so that each server is asked once for all its tablets'
		// metadata, along with each tablet's position.
		for(int i=0;i<remoteTabletIds.length;i++) {
			RemoteTabletId remoteTabletId = remoteTabletIds[i];
			String tabletServer = remoteTabletId.getTabletServer();
			Map<RemoteTabletId,Integer> tabletIdIndexMapTmp = serverTabletIdIndexMapMap.get(tabletServer);
			if(tabletIdIndexMapTmp==null) {
				tabletIdIndexMapTmp = new HashMap<RemoteTabletId,Integer>();
				serverTabletIdIndexMapMap.put(tabletServer, tabletIdIndexMapTmp);
			}
			
			tabletIdIndexMapTmp.put(remoteTabletId, tabletIdIndexMap.get(remoteTabletId));
		}
		
		List<CloudSplitMetaData> cloudSplitMetaDataList = new ArrayList<CloudSplitMetaData>();
		Iterator<Entry<String,Map<RemoteTabletId,Integer>>> iterator = serverTabletIdIndexMapMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<String,Map<RemoteTabletId,Integer>> entry = iterator.next();
			String tabletServer = entry.getKey();
			CloudTabletServerConnection tsconn = conn.connectTabletServer(tabletServer);

			Map<RemoteTabletId,Integer> tmpMap = entry.getValue();
			CloudSplitMetaData[] cloudSplitMetaDatas = tsconn.getSplitMetaDatas(tmpMap);
			if(cloudSplitMetaDatas!=null && cloudSplitMetaDatas.length!=0) {
				cloudSplitMetaDataList.addAll(Arrays.asList(cloudSplitMetaDatas));
			}
		}
		
		// Null, never an empty array, means there is no metadata.
		if(cloudSplitMetaDataList==null || cloudSplitMetaDataList.size()==0) {
			return null;
		}
		
		// Servers come out of a HashMap in no fixed order, so the sort gives callers one stable
		// order.
		Collections.sort(cloudSplitMetaDataList);
		CloudSplitMetaData[] result = new CloudSplitMetaData[cloudSplitMetaDataList.size()];
		return cloudSplitMetaDataList.toArray(result);
	}
	
	/**
	 *   To get one tablet's data according to the table's CloudSplitMetaData.
	 */
	public Object[][] getSplitData(CloudSplitMetaData cloudSplitMetaData) throws Exception {
		if(cloudSplitMetaData == null) {
			return null;
		}
		
		int index = cloudSplitMetaData.getIndex();
		RemoteTabletId remoteTabletId = indexTabletIdMap.get(index);
		if(remoteTabletId==null) {
			return null;
		}
		String tabletServer = remoteTabletId.getTabletServer();
		CloudTabletServerConnection tsconn = conn.connectTabletServer(tabletServer);
		return tsconn.getSplitData(remoteTabletId);
	}
	
	/**
	 *   To get all the tablets' data according to all the tablets' CloudSplitMetaData.
	 */
	public Object[][] getSplitDatas(CloudSplitMetaData[]  cloudSplitMetaDatas) throws Exception {
		if(cloudSplitMetaDatas == null || cloudSplitMetaDatas.length==0) {
			return null;
		}
		
		int totalRecordCount = 0;
		
		for(int i=0;i<cloudSplitMetaDatas.length;i++) {
			totalRecordCount+=cloudSplitMetaDatas[i].getRecordCount();
		}
		
		// Arrays.asList is backed by the array, so this sorts the caller's array in place.
		List<CloudSplitMetaData> cloudSplitDataList = Arrays.asList(cloudSplitMetaDatas);
		Collections.sort(cloudSplitDataList);
		
		// The array is sized from the record counts in the metadata, and each split's rows are
		// copied into it in sorted order.
		Object[][] objects = new Object[totalRecordCount][];
		
		int cpt = 0;
		for(int i=0;i<cloudSplitDataList.size();i++) {
			Object[][] object = getSplitData(cloudSplitDataList.get(i));
			for(int j=0;j<object.length;j++) {
				objects[cpt++] = object[j];
			}
		}
		
		return objects;
	}
	
	/**
	 *   Get part records of the tablet's data with start size and size
	 */
	public Object[][] getSplitData(int start, int size, CloudSplitMetaData cloudSplitMetaData) throws Exception {
		if(cloudSplitMetaData == null) {
			return null;
		}
		
		if(size<0) {
			throw new Exception("Load record should more than 0.");
		}
		
		// A size of zero returns an empty array without contacting a server.
		if(size==0) {
			return new Object[0][0];
		}
		
		if(start>=cloudSplitMetaData.getRecordCount()) {
			throw new Exception("Start size more than record count.");
		}
		
		// A negative start is clamped only after the check against the record count.
		if(start<0) {
			start = 0;
		}
		
		// A request that covers the whole split fetches it without offsets. Otherwise size is cut
		// to the rows left: count 10, start 7, size 5 gives 3.
		if(start==0 && size>=cloudSplitMetaData.getRecordCount()) {
			return getSplitData(cloudSplitMetaData);
		}else if(start + size>cloudSplitMetaData.getRecordCount()) {
			size = cloudSplitMetaData.getRecordCount() - start;
		}
		
		int index = cloudSplitMetaData.getIndex();
		RemoteTabletId remoteTabletId = indexTabletIdMap.get(index);
		if(remoteTabletId==null) {
			return null;
		}
		String tabletServer = remoteTabletId.getTabletServer();
		CloudTabletServerConnection tsconn = conn.connectTabletServer(tabletServer);
		
		return tsconn.getSplitData(remoteTabletId, start, size);
	}
	
	/**
	 *   To get part records of the tablet's data across all the tablets with start size and size
	 * 	 Meanwhile all the tablets' data will seen as a whole range, so you can get records among different tablet, if the start size is across these tablets. 
	 */
	public Object[][]getSplitDatas(int start, int size, CloudSplitMetaData[]  cloudSplitMetaDatas) throws Exception {
		
		if(cloudSplitMetaDatas == null || cloudSplitMetaDatas.length==0) {
			return null;
		}
		
		if(size<=0) {
			throw new Exception("Load record should more than 0.");
		}

		int length = cloudSplitMetaDatas.length;
		
		List<CloudSplitMetaData> cloudSplitMetaDataList = new ArrayList<CloudSplitMetaData>();
		
		cloudSplitMetaDataList.addAll(Arrays.asList(cloudSplitMetaDatas));
		
		// The caller's array is sorted as a copy and left unchanged.
		Collections.sort(cloudSplitMetaDataList);	
		
		CloudSplitMetaData[] rangeSplitMetaDatas = cloudSplitMetaDataList.toArray(new CloudSplitMetaData[length]);
		
		int totalRecordCount = 0;
		int[] tabletRecordCount = new int[length];
		int[] arr= new int[length];
		for(int i=0;i<length;i++) {
			int recordCount = rangeSplitMetaDatas[i].getRecordCount();
			tabletRecordCount[i] = recordCount;
			totalRecordCount += recordCount;
			arr[i] = totalRecordCount;
		}
		if(start>=totalRecordCount) {
			throw new Exception("Start size more than total record count.");
		}
		
		if(start<0) {
			start = 0;
		}

		if(start+size>totalRecordCount) {
			size = totalRecordCount - start;
		}
		
		//binary search to find start position
		int startPos = Arrays.binarySearch(arr, start);
		if(startPos<0) {
			startPos=-(startPos+1);
		}else {
			startPos+=1;
		}
		//binary search to find end position
	    int endPos = Arrays.binarySearch(arr, start+size);
	    if(endPos<0) {
	    	endPos=-(endPos+1);
	    }else {
	    	endPos+=1;
	    }
	    
	    //startPos=0 endPos=3 size=12
		//ts 	0 	1 	2 	3 	4 	5
		//cnt 	6	3	2	8	4	5
		//arr	6	9	11	19	23	28
	    int loadedCount=0;
	    // size has already been clamped, so every row copied below fits.
	    Object[][] records = new Object[size][];
	    int cpt=0;
	    // The range lies in one split, so the start is shifted by the rows of all earlier splits.
	    if(startPos==endPos) {
	    	if(endPos>0) {
	    		return getSplitData(start-arr[endPos-1], size, rangeSplitMetaDatas[endPos]);
	    	}else {
	    		return getSplitData(start, size, rangeSplitMetaDatas[0]);
	    	}	
	    }else {
	    	// With start 4, size 12: split 0 gives 2 rows, splits 1 and 2 give all 5, and split 3
	    	// gives the remaining 5.
	    	for(int i=startPos;i<=endPos;i++) {
	    		//first
	    		if(i==startPos) {
	    			if(i==0) {
	    				Object[][] object = getSplitData(start, tabletRecordCount[i]-(start), rangeSplitMetaDatas[i]);
	    				for(int j=0;j<object.length;j++) {
	    					records[cpt++] = object[j];
	    				}
	    				loadedCount+=tabletRecordCount[i]-(start);
	    			}else {
	    				Object[][] object = getSplitData(start-arr[i-1], tabletRecordCount[i]-(start-arr[i-1]), rangeSplitMetaDatas[i]);
	    				for(int j=0;j<object.length;j++) {
	    					records[cpt++] = object[j];
	    				}
	    				loadedCount+=tabletRecordCount[i]-(start-arr[i-1]);
	    			}
	    			
	    		}else if(i<endPos) {
	    			Object[][] object = getSplitData(rangeSplitMetaDatas[i]);
	    			for(int j=0;j<object.length;j++) {
	    				records[cpt++] = object[j];
	    			}
	    			loadedCount+=tabletRecordCount[i];
	    		}else {
	    			//last
	    			if(size-loadedCount==0) {
	    				return records;
	    			}else {
	    				Object[][] object = getSplitData(0, size-loadedCount, rangeSplitMetaDatas[i]);
	    				for(int j=0;j<object.length;j++) {
	    					records[cpt++] = object[j];
	    				}
	    			}
	    		}
	    	}
	    	return records;
	    }
	}
	
	/**
	 * Only the result set is closed; the connection stays open. A failure is printed and not
	 * rethrown.
	 */
	public void close() {
		try {
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
