/*
 * Loads rows into one table of a cluster over one socket per node index, using length-prefixed
 * frames that start with a four-letter command tag. prepare opens a session per node index, sends
 * PREP and keeps the session id returned. addRow and addRows route each row to a session by the
 * CRC32 of its hash value, or round-robin when it has none, send DATA and record that node for the
 * transaction. commit and rollback then send COMT or ROLK only to the recorded nodes, while the
 * error-data calls query every session. Each request and its reply run under the session's lock,
 * and release closes the sockets once the reference count taken by prepare and get falls to zero.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.IOException;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class Statement {
	
	/**
	 * Lifecycle gate: prepare runs only from UNINIT and moves to PREPARED; the data, commit,
	 * rollback and error-data calls throw unless PREPARED; the last release returns to UNINIT.
	 */
	enum EStatementState {
		UNINIT, // 只初始化，还未prepare
		PREPARED // 已经prepare，也就是可以进行commit、rollback、写数据等操作
	}

	private static final Logger logger = Logger.getLogger(Statement.class);
	
	private EStatementState m_myState;
	private String db;
	private String tab;
	private List<String> columns;
	
	/**
	 * Must be set before getHashColumnIndex is called, which dereferences it.
	 */
	private TableMetadata m_tableMetadata;
	/**
	 * Must be set before prepare, which asks it for the valid table part of each data part name.
	 */
	private SockUtil.TableState m_tableState;
	
	private Map<Integer, GBLoadClient.ClusterNode> clusterNodeList; //  init from owner
	private Map<Integer, Integer> clusterHashTable; // hash key  -> node id
	
	private GBLoadClient m_owner;

	private AtomicInteger m_refCount = new AtomicInteger(0); //引用计数  used by prepare and release

	/**
	 * Set by markAlone; once true, prepare refuses to open new sessions.
	 */
	private boolean m_isMyStandAlone;
	
	private Set<Integer> toCommitNodes = new HashSet<Integer>(); // add every time after sending data success, and commit, and then clear
	
	public void setTableMetadata(TableMetadata tableMetadata) {
		m_tableMetadata = tableMetadata;
	}
	
	public void setTableState(SockUtil.TableState tableState) {
		m_tableState = tableState;
	}

	/**
	 * get db name
	 */
	public String getDBName() {
		return db;
	}

	/**
	 * get table name
	 */
	public String getTableName() {
		return tab;
	}
	
	//mark this statement is only belong to disconnected GBLoadClient.
	public void markAlone() {
		m_isMyStandAlone = true;
    }
	
	
	/**
	 * If the metadata names a hash column and this statement has a non-empty column list, the
	 * result is that column's case-insensitive position in the list, or -1 if it is absent. For
	 * columns [id, Name] and hashColumn "name" it returns 1. Otherwise the metadata's own index is
	 * returned, so a null or empty column list falls back to it.
	 */
	public int getHashColumnIndex() {
		int rv = -1;
		// hash column in paramater.
		if (m_tableMetadata.hashColumn != null && columns != null &&  columns.size() > 0) {
			for (int i = 0; i < columns.size(); ++i) {
				if (columns.get(i).compareToIgnoreCase(m_tableMetadata.hashColumn) == 0) {
					rv = i;
					break;
				}
			}
			return rv;
		} else {
			// get hash column from table metadata.
			rv = m_tableMetadata.HashColumnIndex;
			return rv;
		}
	}

	/**
	 * construct a statement
	 * 
	 * @param db
	 * @param tab
	 * @param columns
	 * @param client
	 */
	public Statement(String db, String tab, List<String> columns, GBLoadClient client) {
		this.db = db;
		this.tab = tab;
		this.columns = columns;
		
		m_owner = client;
		// The node map and hash table come from the client's getters rather than being built here;
		// a null client leaves both null, and prepare calls size() on the node map.
		if (client != null) {
			clusterNodeList = client.getClusterNodeMap();
			clusterHashTable = client.getClusterHashTable();
		} else {
			clusterNodeList = null;
			clusterHashTable = null;
		}
		m_myState = EStatementState.UNINIT;
		m_isMyStandAlone = false;
	}

	/**
	 * Per-node connection state. nodeIndex is the logical index used as the key in m_tpSessions
	 * and toCommitNodes, while cn is the node that actually hosts the valid table part and may
	 * differ. sockLock keeps each request paired with its reply on sock, and myid stays -1 until
	 * PREP returns an id.
	 */
	class TablePartSession {
		public int nodeIndex;
		public GBLoadClient.ClusterNode cn;
		public Socket sock;
		public Lock sockLock = new ReentrantLock();
		public SockUtil.TableState.TablePartState tps;
		public long myid = -1;
	}
	
	private Map<Integer, TablePartSession> m_tpSessions = new HashMap<Integer, TablePartSession>(); // table part id->TablePartSession
	
	/**
	 * prepare statement
	 * 
	 * @return 0 if success, non zero if fail
	 * 
	 */
	public int prepare() throws GBLoadException {
		int rv = 0;

		// The loop below reads the node map by keys 0 to size-1, so the map is expected to be
		// keyed by consecutive indexes starting at 0.
		if (clusterNodeList.size() == 0) {
			throw new GBLoadException("cluster node list empty.");
		}

		if (m_myState != EStatementState.UNINIT) {
			throw new GBLoadException("can't to prepare statement in state: " + m_myState);
		}
		
		if (m_isMyStandAlone) {
			throw new GBLoadException("can't to prepare statement when owner GBLoadClient is disconnected.");
		}

		// One session is opened per node index, and the first failure cleans up and breaks out, so
		// a prepare ends with either every session stored or none.
		for (int i = 0; i < clusterNodeList.size(); i++) {
			TablePartSession tpSession = new TablePartSession();
			tpSession.nodeIndex = i;
			GBLoadClient.ClusterNode staticCn = clusterNodeList.get(i);
			// The valid part for this data part name may live on another node; its nodeIndex
			// selects the node to connect to below.
			tpSession.tps = m_tableState.getValidTablePart (staticCn.dpname, i);
			if(tpSession.tps == null) {
				throw new GBLoadException("no valid table part for " + staticCn.dpname);
			}
			
			// get true node to connect.
			tpSession.cn = clusterNodeList.get(tpSession.tps.nodeIndex);
			assert (tpSession.cn.State == 1);
			try {
				// 连到table part所在的node/port
				tpSession.sockLock.lock();
				tpSession.sock = new Socket(tpSession.cn.IP, tpSession.cn.port);

				// The PREP payload is db,tab_dpname,1,col1,col2,...; for db d, table t, part p and
				// columns a and b it reads "d,t_p,1,a,b".
				StringBuilder sb = new StringBuilder();
				sb.append(db).append(",").append(tab).append("_").append(staticCn.dpname);
				sb.append(",1");
				for (String s : columns) {
					sb.append(",").append(s);
				}

				byte[] prepBytes = sb.toString().getBytes();
				// Frame layout: the 4-byte tag, the payload length as 4 bytes from intToBytesB,
				// then the payload.
				tpSession.sock.getOutputStream().write("PREP".getBytes());
				tpSession.sock.getOutputStream().write(SockUtil.intToBytesB(prepBytes.length));
				tpSession.sock.getOutputStream().write(prepBytes);

				// The reply must start with PACK. Its 12-byte body holds an 8-byte session id
				// followed by a 4-byte status at offset 8, and a non-zero status fails the
				// prepare.
				byte[] command = SockUtil.readBytes(tpSession.sock, 4);
				if (new String(command).compareToIgnoreCase("PACK") != 0) {
					rv = -1;
					logger.debug("out of stream.");
				} else {
					byte[] dataLen = SockUtil.readBytes(tpSession.sock, 4);
					int length = SockUtil.bytesToIntB(dataLen);
					if (length <= 0) {
						logger.debug("got error data length: " + length);
					} else {
						assert (length == 12);
						byte[] data = SockUtil.readBytes(tpSession.sock, length);
						long newID = SockUtil.bytesToLongB(data);
						int status = SockUtil.bytesToIntB(data, 8);

						if (status != 0) {
							logger.debug("error: prepare status(" + status + ") for dp:" + staticCn.dpname
									+ " on node:" + tpSession.cn.IP);
							rv = status;
						} else {
							// This id replaces the initial -1 and is sent with every later DATA,
							// COMT and ROLK frame for this session.
							if (newID != tpSession.myid) {
								tpSession.myid = newID;
							}
							logger.debug("success: prepare for <" + tpSession.cn.IP + ">_<" + staticCn.dpname + ">");
						}
					}
				}
				// Only sessions whose PREP succeeded are stored. Any failure stops the loop, closes
				// the sockets opened so far and clears the map.
				if (rv == 0) {
					// prepare success
					m_tpSessions.put(tpSession.nodeIndex, tpSession);
				}
				
			} catch (IOException e) {
				logger.debug("connect to <" + tpSession.cn.IP + "> error:" + e.getMessage());
				rv = -1;
				throw new GBLoadException(e.getMessage());
			} finally {
				// On failure the failing session is added as well, so its socket closes along with
				// every session opened earlier before the map is cleared. An IOException arrives
				// here with rv set to -1 while the exception keeps propagating.
				tpSession.sockLock.unlock();
				if (rv != 0) {
					m_tpSessions.put(tpSession.nodeIndex, tpSession);
					for (TablePartSession opened : m_tpSessions.values()) {
						try {
							if (opened.sock != null) {
								opened.sock.close();
							}
						} catch (IOException e) {
							logger.debug("close socket error: " + e.getMessage());
						}
					}
					m_tpSessions.clear();
				}
			}
			
			if (rv != 0) {
				break;
			}

		}

		// On the first prepare, get() raises the reference count from 0 to 1, so one matching
		// release closes the sockets.
		if (rv == 0) {
			m_myState = EStatementState.PREPARED;
			get();
		} else {
			// clear up
			m_tpSessions.clear();
		}

		return rv;
	}

	/**
	 * increase reference count
	 * 
	 * @return the latest reference count
	 */
	public int get() {
		// Each extra holder calls get once and release once; the sockets close only when the count
		// returns to 0.
		return m_refCount.incrementAndGet();
	}

	/**
	 * release resource of this statement
	 */
	public void release() throws GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			logger.warn("it's not prepared. don't need to release.");
			return;
		}
		// With a count of 2, the first release returns at 1 and only the second performs the
		// teardown. A negative result means more releases than gets and is only logged.
		int refCount = m_refCount.decrementAndGet();
		if (refCount > 0) {
			return;
		} else if (refCount >= 0) {

			GBLoadException error = null;
			// Every session is attempted even when one fails. Only the last error is kept and
			// thrown after the state reset, so the statement still ends in UNINIT.
			for (Map.Entry<Integer, TablePartSession> entry : m_tpSessions.entrySet()) {
				TablePartSession tpSession = entry.getValue();

				try {
					tpSession.sockLock.lock();

					if (tpSession.sock.isConnected()) {
						try {
							// The socket is closed even when sendExit throws.
							SockUtil.sendExit(tpSession.sock);
						} finally {
							tpSession.sock.close();
						}
					} else {
						logger.warn("socket to <" + tpSession.cn.IP + "> is disconnected.");
					}
				} catch (IOException | GBLoadException e) {
					error = new GBLoadException("Statement release error: " + e.getMessage());
				} finally {
					tpSession.sockLock.unlock();
				}
			}
			
			// remove from owner gbloadclient
			if (m_owner != null)
				m_owner.remove(this);
			
			m_myState = EStatementState.UNINIT;
			if (error != null) {
				throw error;
			}
		} else {
			logger.warn("multi-release Statement object: " + refCount);
			return;
		}
	}

	/**
	 * release resource of this statement
	 */
	public void release(boolean isRemove) throws GBLoadException {
		// Same teardown as release(), but the owner keeps its reference unless isRemove is true,
		// and any exception from a session, not only IO errors, becomes the thrown error.
		if (m_myState != EStatementState.PREPARED) {
			logger.warn("it's not prepared. don't need to release.");
			return;
		}
		int refCount = m_refCount.decrementAndGet();
		if (refCount > 0)
			return;
		else if (refCount >= 0) {

			GBLoadException error = null;
			for (Map.Entry<Integer, TablePartSession> entry : m_tpSessions.entrySet()) {
				TablePartSession tpSession = entry.getValue();

				try {
					tpSession.sockLock.lock();

					if (tpSession.sock.isConnected()) {
						try {
							SockUtil.sendExit(tpSession.sock);
						} finally {
							tpSession.sock.close();
						}
						logger.debug("success: send exit to " + tpSession.cn.IP);
					} else {
						logger.warn("socket to <" + tpSession.cn.IP + "> is disconnected.");
					}
				} catch (Exception e) {
					error = new GBLoadException("Statement release error: " + e.getMessage());
				} finally {
					tpSession.sockLock.unlock();
				}
			}
			
			// remove from owner gbloadclient
			if (m_owner != null && isRemove)
				m_owner.remove(this);
			
			m_myState = EStatementState.UNINIT;
			if (error != null) {
				throw error;
			}
		} else {
			logger.warn("multi-release Statement object: " + refCount);
			return;
		}
	}
	
	/**
	 * Round-robin counter for rows without a hash value, shared by addRow and addRows.
	 */
	private AtomicInteger m_currentNodeIndex = new AtomicInteger();

	/**
	 * A null hash value picks the next node round-robin. Otherwise the CRC32 of the value's bytes,
	 * taken modulo clusterHashTableSize, indexes the owner's hash table to find a node id.
	 * floorMod keeps the index in range after the counter wraps past Integer.MAX_VALUE into
	 * negative values: with 3 nodes, a counter of -1 gives 2. Returns null when no session is
	 * stored for that node id.
	 */
	private TablePartSession getTPSByHashValue(String hashVal) {
		int nodeID = 0;
		if(hashVal == null)
			// round-robin over nodes when the row has no hash value
			nodeID = Math.floorMod(m_currentNodeIndex.getAndIncrement(), clusterNodeList.size());
		else {
			int hashKey = (int) (SockUtil.CRC32(hashVal.getBytes()) % GBLoadClient.clusterHashTableSize);
			nodeID = clusterHashTable.get(hashKey);
		}
		return m_tpSessions.get(nodeID);
	}

	/**
	 * add a row to loading database
	 * 
	 * @param row
	 * @throws IOException
	 * @throws GBLoadException
	 */
	public int addRow(Row row) throws IOException, GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to send rows on this statement object in state: " + m_myState);
		}
		
		TablePartSession tpSession = this.getTPSByHashValue(row.getHashColumnValue());
		// Returns -1 when the row's target node has no session.
		if(tpSession == null)
			return -1;
		
		// The DATA length is row.length() plus 12, covering the 8-byte session id and the 4-byte
		// row count, so a 100-byte row declares 112.
		List<byte[]> buffers = new ArrayList<byte[]>();
		buffers.add("DATA".getBytes());
		buffers.add(SockUtil.intToBytesB(row.length()+12));
		buffers.add(SockUtil.longToBytesB(tpSession.myid));
		buffers.add(SockUtil.intToBytesB(1));
		buffers.add(row.getBytes());
		
		int rv = sendAndGetResp(buffers, "DACK", tpSession);
		
		// The node is recorded only after a DACK status of 0, so commit and rollback reach just
		// the nodes that took data; the set holds each node once.
		if (rv == 0) {
			// add this node id to transaction involved nodes list.
			try {
				toCommitNodes.add(tpSession.nodeIndex);
			} catch(Exception e) {
				rv = -1;
			}


		}
		
		logger.debug("Sent 1 rows to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		return rv;
	}

	/**
	 * add rows to loading database as a transaction
	 * 
	 * @param rows
	 * @throws IOException 
	 * @throws GBLoadException 
	 */
	public int addRows(List<Row> rows) throws IOException, GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to send rows on this statement object in state: " + m_myState);
		}
		
		int rv = 0;
		
		// prepare data buffer and row number, packet length of each table part.
		class LocalBuilder {
			ByteBuffer buffer;
			int len;
			int rows;
			
			public LocalBuilder() {
				buffer = ByteBuffer.allocate(4194304);
				len = 0;
				rows = 0;
			}
			
			public void reset() {
				len = 0;
				rows = 0;
				buffer.clear();
			}
		}
		// One builder per cluster node, keyed by ClusterNode.nodeIndex and looked up below by the
		// session's nodeIndex.
		Map<Integer, LocalBuilder> builders = new HashMap<Integer, LocalBuilder>(this.clusterNodeList.size());
		for(Map.Entry<Integer, GBLoadClient.ClusterNode> entry : this.clusterNodeList.entrySet()) {
			GBLoadClient.ClusterNode clusterNode = entry.getValue();
			LocalBuilder lb = new LocalBuilder();
			builders.put(clusterNode.nodeIndex, lb);
		}
		
		// Dispatch rows to each table part buffer. 
		int rowIndex = 0; // process index.
		// send until all rows are sent.
		List<TablePartSession> sentSessions = new ArrayList<TablePartSession>();
		// Each pass fills the builders until every row is placed or one buffer is full, then sends
		// every non-empty builder; passes repeat until all rows have gone out.
		while(rowIndex < rows.size()) {
			boolean isBufferOverflow = false;
			try {
				// try to assemble all buffers
				for(; rowIndex < rows.size(); ++rowIndex) {
					Row row = rows.get(rowIndex);
					
					// calculate which node to send
					TablePartSession tps = this.getTPSByHashValue(row.getHashColumnValue());
					
					LocalBuilder lb = builders.get(tps.nodeIndex);
					
					byte[] bytes = row.getBytes();
					// A put that does not fit throws BufferOverflowException before copying
					// anything and before rowIndex advances, so that row is placed again at the
					// start of the next pass. With 3000-byte rows, 1398 rows fit in one buffer
					// (4194000 bytes) and the 1399th overflows.
					lb.buffer.put(bytes);
					lb.len += row.length();
					lb.rows += 1;
				}
			} catch(BufferOverflowException e) {
				// buffer overflow
				logger.debug("buffer overflow, row index: " + rowIndex);
				isBufferOverflow = true;
			}
			
			// send and dump
			for(Map.Entry<Integer, LocalBuilder> entry : builders.entrySet()) {
				LocalBuilder lb = entry.getValue();
				if(lb.rows == 0) {
					continue;
				}
				
				TablePartSession tpSession = m_tpSessions.get(entry.getKey());
				// The lock taken here is released by the getResp call for this sentSessions entry, or
				// at once when the write fails.
				// ReentrantLock counts holds, so a session sent in several overflow passes appears
				// once per pass and needs one DACK read each time.
				try {
					tpSession.sockLock.lock();
					tpSession.sock.getOutputStream().write("DATA".getBytes());
					tpSession.sock.getOutputStream().write(SockUtil.intToBytesB(lb.len + 12));
					tpSession.sock.getOutputStream().write(SockUtil.longToBytesB(tpSession.myid));
					tpSession.sock.getOutputStream().write(SockUtil.intToBytesB(lb.rows));
					tpSession.sock.getOutputStream().write(lb.buffer.array(), 0, lb.len);
					sentSessions.add(tpSession);
					logger.debug("Sent " + lb.rows + " rows to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
					// Builders are reset after sending only in overflow passes; in the final pass
					// the outer loop ends anyway.
					if(isBufferOverflow) {
						lb.reset();
					}
				} catch (IOException e) {
					logger.debug("fail: send " + lb.rows + " rows to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
					tpSession.sockLock.unlock();
					lb.reset();
					rv = -1;
				}
			}
		}
		
		// clean response.
		if(rv != 0) {
			// Each sent frame still has its DACK read, which keeps the socket stream in step and
			// releases the lock taken during the send.
			for (TablePartSession tpSession : sentSessions) {
				getResp("DACK", tpSession);
			}
			logger.error("error: send data to node error.");
			return rv;
		}
		

		// Get response and add to commit list.
		for (TablePartSession tpSession : sentSessions) {
			int tmprv = getResp("DACK", tpSession);
			if(tmprv == 0) {
				logger.debug("success: response for data to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				// add this node id to transaction involved nodes list.
				try {
					toCommitNodes.add(tpSession.nodeIndex);
				} catch(Exception e) {
					rv = -1;
					logger.error("add to commit list error.");
					break;
				}

			} else {
				rv = tmprv;
				logger.error("error: Response(" + tmprv + ") " + "for data to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
			}
		}

		return rv;
	}

	/**
	 * commit
	 */
	public int commit() throws IOException, GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to commit on this statement object in state: " + m_myState);
		}

		int rv = 0;

		// send commit
		List<TablePartSession> ss = new ArrayList<TablePartSession>();
		// COMT carries only the 8-byte session id, so its declared length is 8. send leaves the
		// lock held, and the session is added to ss so each one gets a matching CACK read.
		for (Integer nodeIndex : toCommitNodes) {
			List<byte[]> buffers = new ArrayList<byte[]>();
			buffers.add("COMT".getBytes());
			buffers.add(SockUtil.intToBytesB(8));

			TablePartSession tpSession = m_tpSessions.get(nodeIndex);
			if (tpSession == null) {
				logger.error("Can't to tp session by node id: " + nodeIndex);
				rv = -1;
				break;
			}
			buffers.add(SockUtil.longToBytesB(tpSession.myid));

			try {
				rv = send(buffers, tpSession);
			} catch (IOException e) {
				rv = -1;
			}
			if (rv != 0) {
				logger.error("send commit to node error: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				break;
			}
			ss.add(tpSession);
			logger.debug("send commit to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		}

		// After a send failure, the CACK replies already due are read and discarded so every lock
		// is released; the return value stays non-zero.
		if (rv != 0) {
			// clean and return fail
			for (TablePartSession tpSession : ss) {
				getResp("CACK", tpSession);
			}
			logger.error("sedn commit command fail.");
		} else {
			// get response
			for (TablePartSession tpSession : ss) {
				int tmprv = getResp("CACK", tpSession);
				if (tmprv == 0) {
					logger.debug("success: response for commit to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				} else {
					rv = tmprv;
					logger.error("error: get response(" + tmprv + ") " + "for commit to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				}
			}
		}

		// toCommitNodes is kept after a failed commit, so the same nodes can be committed again or
		// rolled back.
		if(rv == 0)
			toCommitNodes.clear();
		return rv;
	}

	/**
	 * roll back
	 */
	public int rollback() throws IOException, GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to rollback on this statement object in state: " + m_myState);
		}

		int rv = 0;

		// Unlike commit, a missing session is skipped and the remaining nodes still receive ROLK;
		// each request waits for its RACK before the next node is sent one.
		for (Integer nodeIndex : toCommitNodes) {
			List<byte[]> buffers = new ArrayList<byte[]>();
			buffers.add("ROLK".getBytes());
			buffers.add(SockUtil.intToBytesB(8));

			TablePartSession tpSession = m_tpSessions.get(nodeIndex);
			if (tpSession == null) {
				logger.error("Can't get session by node index: " + nodeIndex);
				rv = -1;
				continue;
			}
			buffers.add(SockUtil.longToBytesB(tpSession.myid));

			int tmprv = sendAndGetResp(buffers, "RACK", tpSession);
			if (tmprv != 0) {
				logger.error("rollback to node error: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
				rv = tmprv;
			}
			logger.debug("success rollback to node: " + tpSession.cn.IP + " for table part: " + this.clusterNodeList.get(tpSession.nodeIndex).dpname);
		}

		// The node set is cleared whatever the outcome, so a later commit sends nothing to these
		// nodes.
		toCommitNodes.clear();

		return rv;
	}

	// --------------------------socket utilities--------------------------------------------
	// leaves the lock held on success; getResp releases it
	private int send(List<byte[]> buffers, TablePartSession tpSession) throws IOException {
		try {
			tpSession.sockLock.lock();
			for (byte[] buf : buffers) {
				tpSession.sock.getOutputStream().write(buf, 0, buf.length);
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
			tpSession.sockLock.unlock();
			throw e;
		}
		return 0;
	}

	/**
	 * Reads the reply to a request made with send and unlocks in every case, so each call must
	 * follow exactly one send that left the lock held. A ReentrantLock unlocked by a thread that
	 * does not hold it throws IllegalMonitorStateException.
	 */
	private int getResp(String ack, TablePartSession tpSession) throws IOException, GBLoadException {
		int rv = -1;
		try {
			rv = SockUtil.getAckStatus(tpSession.sock, ack);
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			if (tpSession != null) {
				tpSession.sockLock.unlock();
			}
		}
		return rv;
	}

	/**
	 * Holds the lock across both the write and the ack read, so another request on the same socket
	 * cannot slip between them. IO errors are rethrown; any other exception is logged and returned
	 * as -1.
	 */
	private int sendAndGetResp(List<byte[]> buffers, String ack, TablePartSession tpSession) throws IOException {
		int rv = -1;
		assert (tpSession != null);
		try {
			tpSession.sockLock.lock();

			for (byte[] buf : buffers) {
				tpSession.sock.getOutputStream().write(buf, 0, buf.length);
			}

			rv = SockUtil.getAckStatus(tpSession.sock, ack);

		} catch (IOException e) {
			logger.error(e.getMessage());
			rv = -1;
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			rv = -1;
		} finally {
			tpSession.sockLock.unlock();
		}

		return rv;
	}

	/**
	 * check data error count
	 * 
	 * @throws IOException 
	 * @throws GBLoadException 
	 */
	public int getDataErrorCount() throws GBLoadException, IOException {
		// Sends CEDT with payload db,tab_dpname to each session; the CEAK status is that part's
		// error count. A negative status stops the loop and returns the sum so far, so replies of
		// 2, 3 and -1 give 5.
		int count  = 0;
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to run this command on state: " + m_myState);
		}

		for (TablePartSession tpSession : m_tpSessions.values()) {
			GBLoadClient.ClusterNode staticCn = clusterNodeList.get(tpSession.nodeIndex);
			
			StringBuilder builder = new StringBuilder();
			builder.append(db).append(",").append(tab).append("_").append(staticCn.dpname);
			
			List<byte[]> buffers = new ArrayList<byte[]>();
			buffers.add("CEDT".getBytes());
			buffers.add(SockUtil.intToBytesB(builder.toString().getBytes().length));
			buffers.add(builder.toString().getBytes());

			int tmprv = sendAndGetResp(buffers, "CEAK", tpSession);
			if(tmprv < 0) {
				logger.debug("error: get error count <" + tmprv  + "> from node <" + tpSession.cn.IP + "> for table part <" + this.clusterNodeList.get(tpSession.nodeIndex).dpname + ">");
				break;
			} else {
				count += tmprv;
				logger.debug("success: get error count <" + tmprv  + "> from node <" + tpSession.cn.IP + "> for table part <" + this.clusterNodeList.get(tpSession.nodeIndex).dpname + ">");
			}
		}
		
		return count;
	}
	
	/**
	 * fetch data error context
	 * 
	 * @param lines
	 * @throws IOException 
	 * @throws GBLoadException 
	 */
	public String getDataErrorContent(int lines) throws IOException, GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to run this command on state: " + m_myState);
		}

		// linesGot counts lines already returned so each ECNT asks only for the rest: with lines
		// at 10 and a first reply of 4 lines, the next session is asked for 6.
		int linesGot = 0;
		StringBuilder rvbuilder = new StringBuilder();
		
		for (TablePartSession tpSession : m_tpSessions.values()) {
			GBLoadClient.ClusterNode staticCn = clusterNodeList.get(tpSession.nodeIndex);
			
			StringBuilder builder = new StringBuilder();
			builder.append(db).append(",").append(tab).append("_").append(staticCn.dpname).append(",");
			
			List<byte[]> buffers = new ArrayList<byte[]>();
			buffers.add("ECNT".getBytes());
			// The declared length covers the string bytes plus the 4-byte line count appended
			// after them.
			buffers.add(SockUtil.intToBytesB(builder.toString().getBytes().length+4));
			buffers.add(builder.toString().getBytes());
			buffers.add(SockUtil.intToBytesB(lines - linesGot));
			
			try {
				tpSession.sockLock.lock();
				for (byte[] buf : buffers) {
					tpSession.sock.getOutputStream().write(buf, 0, buf.length);
				}
			
				// The ECAK body is a 4-byte line count followed by the text. A negative length is
				// only logged and a zero length adds nothing; in both cases the loop moves on to
				// the next session.
				int len = SockUtil.checkHeaderAndGetLength(tpSession.sock, "ECAK");
				if(len < 0) {
					logger.error("ack length error:" + len);
				} else if(len != 0) {
					byte[] resp = SockUtil.readBytes(tpSession.sock, len);
					if(resp == null) {
						logger.error("content error.");
						throw new GBLoadException("read data content error.");
					} else {
						linesGot += SockUtil.bytesToIntB(resp);
						rvbuilder.append(new String(resp, 4, len-4));
					}
				}
			
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw e;
			} finally {
				tpSession.sockLock.unlock();
			}
			
			// Stops once the requested number of lines has been collected; sessions are visited in
			// the map's iteration order.
			if(linesGot >= lines) {
				break;
			}
		}
		
		return rvbuilder.toString();
	}
	
	/**
	 * clear data error context
	 * @throws IOException 
	 * @throws GBLoadException 
	 */
	public int clearErrorData() throws IOException, GBLoadException {
		if (m_myState != EStatementState.PREPARED) {
			throw new GBLoadException("can't to run this command on state: " + m_myState);
		}

		int rv = 0;
		
		// Sends EDEL to each session. A negative EDAK status stops the loop and is returned;
		// otherwise the status from the last session is returned.
		for (TablePartSession tpSession : m_tpSessions.values()) {
			GBLoadClient.ClusterNode staticCn = clusterNodeList.get(tpSession.nodeIndex);
			
			StringBuilder builder = new StringBuilder();
			builder.append(db).append(",").append(tab).append("_").append(staticCn.dpname);
			
			List<byte[]> buffers = new ArrayList<byte[]>();
			buffers.add("EDEL".getBytes());
			buffers.add(SockUtil.intToBytesB(builder.toString().getBytes().length));
			buffers.add(builder.toString().getBytes());
			
			try {
				tpSession.sockLock.lock();
				for (byte[] buf : buffers) {
					tpSession.sock.getOutputStream().write(buf, 0, buf.length);
				}
			
				rv = SockUtil.getAckStatus(tpSession.sock, "EDAK");
				if(rv < 0) {
					break;
				}
			
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw e;
			} finally {
				tpSession.sockLock.unlock();
			}
			
		}

		return rv;
	}
	
};
