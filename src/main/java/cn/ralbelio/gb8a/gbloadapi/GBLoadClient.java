/*
 * Holds one management socket to a load server, chosen from a host list, and tracks the load
 * statements opened through it. connect takes m_managementSockLock, opens the first host that
 * accepts a socket, then requests the node list (NLST) and the 65536-entry hash table (HTAB) and
 * sets the port on every node. startLoad needs that socket connected and adds each prepared
 * Statement to a list under m_stmtsLock. commit, rollback and release walk that list in insertion
 * order, and disconnect marks each statement before closing the socket.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class GBLoadClient {
	
	private final static Logger logger = Logger.getLogger(GBLoadClient.class);
	/**
	 * Shared by every client in the JVM, so successive connect calls start at different hosts of
	 * the list.
	 */
	private static AtomicInteger s_ipIndex = new AtomicInteger(0);
	private Socket m_managementSock = null;
	private Lock m_managementSockLock = new ReentrantLock();
	/**
	 * Statements prepared by startLoad that are still tracked; guarded by m_stmtsLock and shrunk
	 * by remove and release.
	 */
	private List<Statement> stmts = new ArrayList<Statement>();
	private Lock m_stmtsLock = new ReentrantLock();

	/**
	 * One node from the node list reply: IP, dpname and State come from the reply, nodeIndex is
	 * its position in that reply, and port is set by initClusterInfoUnlock.
	 */
	public class ClusterNode {
		public String IP = null;
		public int port = -1;
		public String dpname = null;
		public int State;
		public int nodeIndex;
	}
	/**
	 * Keyed by nodeIndex (0, 1, 2 … in reply order) and rebuilt on each successful node list read.
	 */
	private Map<Integer, ClusterNode> m_clusterNodeMap = new HashMap<Integer, ClusterNode>();

	/**
	 * Returns the live map, so callers see the refill done by a later connect.
	 */
	public Map<Integer, ClusterNode> getClusterNodeMap()
	{
		return m_clusterNodeMap;
	}
	
	/**
	 * Caller must hold m_managementSockLock. Sends the NLST tag with a zero length, then reads a
	 * reply whose length SockUtil.checkHeaderAndGetLength gives for the NACK tag. Returns 0 on
	 * success, or -1 on a non-positive length, a null read or an IOException. The old map is
	 * cleared only once the reply bytes are in hand.
	 */
	private int getClusterNodesUnlock() throws GBLoadException
	{
		int rv = -1;
		
		if (m_managementSock != null && m_managementSock.isConnected()) {
			try {
				m_managementSock.getOutputStream().write("NLST".getBytes());
				m_managementSock.getOutputStream().write(SockUtil.intToBytesB(0));

				int len = SockUtil.checkHeaderAndGetLength(m_managementSock, "NACK");
				if(len <= 0) {
					logger.error("get cluster nodes error:"+len);
					return rv;
				}
				
				byte[] resp = SockUtil.readBytes(m_managementSock, len);
				if (resp == null) {
					return rv;
				}
				else {
					m_clusterNodeMap.clear();
				}

				int nodeIDIndex = 0;
				int headByteIndex = 0;
				int currentIndex = 0;
				int totalField = 3;
				ClusterNode cn = null;
				// Splits the reply on commas into repeating triples of IP, dpname and State;
				// h1,dp1,1,h2,dp2,0 yields node 0 = (h1, dp1, 1) and node 1 = (h2, dp2, 0).
				for (int i = 0; i < len; i++) {

					if (resp[i] == ',' || i == len - 1) {

						if (currentIndex % totalField == 0) {
							cn = new ClusterNode();
							cn.IP = new String(resp, headByteIndex, i - headByteIndex);
						} else if (currentIndex % totalField == 1) {
							assert (cn != null);
							cn.dpname = new String(resp, headByteIndex, i - headByteIndex);
						} else {
							assert (cn != null);
							// The last field has no trailing comma, so at the final byte the span
							// includes byte i itself; for the final 0 above, the span is one byte
							// long instead of zero.
							if (i == len - 1) {
								cn.State = Integer.parseInt(new String(resp, headByteIndex, i - headByteIndex + 1));
							} else {
								cn.State = Integer.parseInt(new String(resp, headByteIndex, i - headByteIndex));
							}
							// nodeIDIndex counts completed triples, so keys run densely from 0.
							cn.nodeIndex = nodeIDIndex;
							m_clusterNodeMap.put(nodeIDIndex, cn);
							nodeIDIndex++;
							cn = null;
						}

						headByteIndex = i + 1;
						currentIndex++;
					}
				}
				rv = 0;
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		} else {
			logger.error("Management sock is not connected.");
		}
		
		return rv;
	}

	public final static int clusterHashTableSize = 65536;
	/**
	 * Filled with key and value pairs read from the HTAB reply; 65536 is only the initial
	 * capacity.
	 */
	private  Map<Integer, Integer> m_clusterHashTable = new Hashtable<Integer, Integer>(clusterHashTableSize);
	public   Map<Integer, Integer> getClusterHashTable() {
		return m_clusterHashTable;
	}
	
	/**
	 * Caller must hold m_managementSockLock. Returns 0 after loading every entry, or -1 when the
	 * reply length is not exactly 524288, the read returns null or an IOException occurs.
	 */
	private int getHashTableUnlock() throws GBLoadException {
		int rv = -1;

		if (m_managementSock != null && m_managementSock.isConnected()) {
			try {

				m_managementSock.getOutputStream().write("HTAB".getBytes());
				m_managementSock.getOutputStream().write(SockUtil.intToBytesB(0));

				int len = SockUtil.checkHeaderAndGetLength(m_managementSock, "HACK");
				// 524288 = 65536 entries × 8 bytes, each entry being two 4-byte ints.
				if (len != 524288) {
					logger.error("get cluster hash table ack error:"+len);
					return rv;
				}
				
				byte[] resp = SockUtil.readBytes(m_managementSock, len);
				if (resp == null) {
					return rv;
				}
				else { 
					m_clusterHashTable.clear();

				}
				
				for (int i = 0; i < clusterHashTableSize; i++) {
					// Entry i has its key at offset i*8 and its value at i*8+4; for i = 2 that is
					// bytes 16..19 and 20..23. A repeated key overwrites the earlier value.
					m_clusterHashTable.put(SockUtil.bytesToIntB(resp, i*8), SockUtil.bytesToIntB(resp, i*8+4));
					
				}
				
				rv = 0;

			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		} else {
			logger.error("Management sock is not connected.");
		}

		return rv;
	}

	/**
	 * Returns 0 at once if a connected socket is already held, without rereading cluster info.
	 * Otherwise it throws GBLoadException when no host accepts a socket or cluster info cannot be
	 * read, and each failure path closes the socket and sets it to null so the next call starts
	 * afresh. An empty IPList makes the modulo throw ArithmeticException, which the general
	 * handler rethrows as GBLoadException.
	 */
	public int connect(List<String> IPList, int port, String username, String password) throws GBLoadException {
		int rv = -1;

		try {

			m_managementSockLock.lock();

			if (m_managementSock != null) {
				if (m_managementSock.isConnected()) {
					return 0;
				} else {
					m_managementSock.close();
					m_managementSock = null;
				}
			}

			// try the hosts round-robin, starting at a rotating index
			int myIndex = s_ipIndex.getAndIncrement() % IPList.size();
			String errMsg = "";
			// With three hosts and a counter value of 4, myIndex is 1: hosts 1 and 2 are tried
			// here, then host 0 in the wrap-around loop.
			for(int i = myIndex; i< IPList.size(); i++)
			{
				String ip = IPList.get(i);
				try {
					m_managementSock = new Socket(ip, port);
					if(m_managementSock != null)
					{
						break;
					}
				}
				catch(Exception e)
				{
					errMsg = e.getMessage();
				}
			}
			
			// The wrap-around pass runs only when the first pass started past index 0 and found no
			// host.
			if(m_managementSock == null && myIndex > 0)
			{
				for(int i = 0; i< myIndex; i++)
				{
					String ip = IPList.get(i);
					try {
						m_managementSock = new Socket(ip, port);
						if(m_managementSock != null)
						{
							break;
						}
					}
					catch(Exception e)
					{
						errMsg = e.getMessage();
					}
				}
			}
			
			if(m_managementSock == null)
			{
				throw new GBLoadException("connect error: " + errMsg);
			}
			
			// Runs while the lock is still held, so no other thread uses the socket until the node
			// list and hash table are read.
			rv = initClusterInfoUnlock(port);

		} catch (UnknownHostException e) {
			logger.error(e.getMessage());
			logger.debug(e.getStackTrace());
			if (m_managementSock != null) {
				try {
					if (!m_managementSock.isClosed()) {
						m_managementSock.close();
					}
					m_managementSock = null;
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					logger.debug(e1.getStackTrace());
				}
			}
			throw new GBLoadException(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
			if (m_managementSock != null) {
				try {
					if (!m_managementSock.isClosed()) {
						m_managementSock.close();
					}
					m_managementSock = null;
				} catch (IOException e1) {
					logger.error(e1.getMessage());
					logger.debug(e1.getStackTrace());
				}
			}
			throw new GBLoadException(e.getMessage());
		} finally {
			m_managementSockLock.unlock();
		}

		return rv;
	}

	/**
	 * Accepts hosts separated by semicolons, for example h1;h2;h3.
	 */
	public int connect(String IPs, int port, String username, String password) throws GBLoadException {
		String[] myips = IPs.split(";");
		return connect(Arrays.asList(myips), port, username, password);
	}

	/**
	 * The node list is read before the hash table, and the port is written into nodes only after
	 * both reads succeed. Any failure throws GBLoadException, which makes connect close the
	 * socket.
	 */
	private int initClusterInfoUnlock(int port) throws UnknownHostException, IOException, GBLoadException {
		int rv = -1;
		/*
		 * Do following things:
		 * 1. get nodes, to get ip.
		 * 2. get hashtable, to get nodeID of host.
		 * 3. Set port in clusterNodeMap
		 */
		rv = getClusterNodesUnlock();
		if (rv == 0) {
			rv = getHashTableUnlock();
			if (rv == 0) { // success get all info.
				for (Map.Entry<Integer,ClusterNode> entry : m_clusterNodeMap.entrySet()) {
					ClusterNode cn = entry.getValue();
					cn.port = port;
				}
			}
		}
		if (rv != 0) {
			throw new GBLoadException("get cluster node list error.");
		}
		
		return rv;
	}

	/**
	 * Marks every tracked statement first, under m_stmtsLock, then sends the exit message if
	 * connected. The finally block closes and nulls the socket even if sending the exit fails, so
	 * a later connect opens a new socket; IOExceptions are logged and rethrown.
	 */
	public int disconnect() throws IOException, GBLoadException {
		int rv = -1;

		try {
			
			m_stmtsLock.lock();
			for(Statement stmt:stmts)
			{
				stmt.markAlone();
			}
			m_stmtsLock.unlock();
			
			m_managementSockLock.lock();

			if (m_managementSock != null) {
				try {
					if (m_managementSock.isConnected()) {
						SockUtil.sendExit(m_managementSock);
					}
				} finally {
					m_managementSock.close();
					m_managementSock = null;
				}
			}

			rv = 0;
		} catch (IOException e) {
			logger.debug(e.getStackTrace());
			logger.warn(e.getMessage());
			throw e;
		} finally {
			m_managementSockLock.unlock();
		}

		return rv;
	}
	
	/**
	 * Throws GBLoadException unless connected. Table state and metadata are fetched over the
	 * management socket, with its lock passed to SockUtil. Only a statement whose prepare returns
	 * 0 is tracked and returned; otherwise the method returns null.
	 */
	public Statement startLoad(String dbName, String tableName, List<String> columns) throws GBLoadException
	{
		Statement stmt = null;
		
		if(m_managementSock != null && m_managementSock.isConnected())
		{
			stmt = new Statement(dbName, tableName, columns,this);
			stmt.setTableState(SockUtil.getTableState(m_managementSock, m_managementSockLock, dbName, tableName));
			stmt.setTableMetadata(SockUtil.getTableMetadata(m_managementSock, m_managementSockLock, dbName, tableName));
			if(stmt.prepare() == 0)
			{
				m_stmtsLock.lock();
				stmts.add(stmt);
				m_stmtsLock.unlock();
				
				// More than 8 tracked statements only logs a warning; nothing is refused.
				if(stmts.size() > 8)
				{
					logger.warn("too much statement on this GBLoadClient. you may need to build a new GBLoadClient.");
				}
				
			}
			else
			{
				stmt = null;
			}
		}
		else
		{
			throw new GBLoadException("GBLoad Client has not connected to GBLoad Server.");
		}
		
		return stmt;
	}
	
	/**
	 * Commits statements in the order startLoad added them and stops at the first nonzero result,
	 * returning it, so statements after it are not committed. Returns 0 when none are tracked.
	 */
	public int commit() throws IOException, GBLoadException
	{
		int rv = 0;
		
		m_stmtsLock.lock();
		try {
			for(Statement stmt:stmts)
			{
				rv = stmt.commit();
				if(rv != 0)
				{
					break;
				}
			}
		} finally {
			m_stmtsLock.unlock();
		}
		
		return rv;
	}
	
	/**
	 * Uses the same order and stop rule as commit, applied to rollback.
	 */
	public int rollback() throws IOException, GBLoadException
	{
		int rv = 0;
		m_stmtsLock.lock();
		try {
			for(Statement stmt:stmts)
			{
				rv = stmt.rollback();
				if(rv != 0)
				{
					break;
				}
			}
		} finally {
			m_stmtsLock.unlock();
		}
		return rv;
	}
	
	public void release() throws GBLoadException
	{
		m_stmtsLock.lock();
		try {
			for(Statement stmt:stmts)
			{
				// Each statement is released with false. The list is then emptied, so later commit or
				// rollback calls do nothing. A failed release keeps the list, so another release
				// reaches the statements after it.
				stmt.release(false);
			}
			stmts.clear();
		} finally {
			m_stmtsLock.unlock();
		}
	}

	/**
	 * Drops one statement from tracking, so client-wide commit, rollback and release skip it.
	 */
	public void remove(Statement stmt) {
		m_stmtsLock.lock();
		stmts.remove(stmt);
		m_stmtsLock.unlock();
	}

}
