/*
 * Static helpers for a request/response exchange over a raw Socket, where each message is a 4-byte
 * ASCII command, a 4-byte big-endian body length, then the body. readBytes blocks until a whole
 * field has arrived, the bytesTo/intTo helpers convert fixed-width fields, and
 * checkHeaderAndGetLength and getAckStatus validate replies built from them. getTableMetadata and
 * getTableState each write one request and parse its reply while holding the optional
 * caller-supplied Lock, so users sharing one socket never interleave a request with another's
 * reply. CRC32 is a separate 32-bit hash over a byte array built on the little-endian short
 * reader.
 */
package cn.ralbelio.gb8a.gbloadapi;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

public class SockUtil
{
    /**
     * Shared by all static methods; it only logs and holds no protocol state.
     */
    final private static Logger logger = Logger.getLogger(SockUtil.class);

    /**
     * Read data from socket.
     * Reads until readSize bytes have been read.
     * Throws if the stream ends first.
     * @param readSize
     * @return array of packet data, or null if readSize is not positive
     */
    public static byte[] readBytes(Socket sock, int readSize)
            throws IOException, GBLoadException
    {
        if (readSize <= 0)
        {
            return null;
        }
        byte[] barray = new byte[readSize];
        int len = 0;

        // Loops because one read may return fewer bytes than asked; each pass asks only for the
        // remaining readSize - len bytes at offset len, e.g. readSize 8 with reads of 3 then 5
        // fills the array in two passes.
        while (len < readSize)
        {
            int n = sock.getInputStream().read(barray, len, readSize - len);
            len += n;
            if (n < 0)
            {
                logger.error("read data error " + n);
                throw new GBLoadException("read data error");
            }
            //nothing came at all: stop.
            else if (len == 0)
            {
                break;
            }
        }
        return barray;
    }

    /**
     * Reads the first four bytes as a big-endian signed int; the & 0xFF stops sign extension of
     * each byte, e.g. {0,0,1,2} gives 258 and four 0xFF bytes give -1. Fewer than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToIntB(byte bytes[]){
        int r = 0;
        for(int i=0;i<4;i++){
            r |= (bytes[i] & 0xFF) << (3 - i)*8;
        }
        return r;
    }

    /**
     * Same conversion starting at offset, so bytes offset to offset+3 must exist.
     */
    public static int bytesToIntB(byte bytes[],int offset){
        int r = 0;
        for(int i=0;i<4;i++){
            r |= (bytes[i+offset] & 0xFF) << (3 - i)*8;
        }
        return r;
    }


    /**
     * Inverse of bytesToIntB, writing the low byte last, e.g. 258 becomes {0,0,1,2}; this is the
     * byte order used for every length prefix sent.
     */
    public static byte[] intToBytesB(int v){
        byte [] barray = new byte[4];
        for(int i=0;i<4;i++){
            barray[3 - i] = (byte) ((v >> (i*8)) & 0xFF);
        }
        return barray;
    }

    /**
     * Eight-byte big-endian variant; the (long) cast comes before the shift because an int shift
     * by 32 or more would wrap its shift count.
     */
    public static long bytesToLongB(byte[] bytes) {
        long l = 0;
        for (int i = 0; i < 8; ++i) {
            l |= (long) (bytes[i] & 0xFF) << (7 - i) * 8;
        }
        return l;
    }

    public static long bytesToLongB(byte[] bytes,int offset) {
        long l = 0;
        for (int i = 0; i < 8; ++i) {
            l |= (long) (bytes[i+offset] & 0xFF) << (7 - i) * 8;
        }
        return l;
    }

    public static byte[] longToBytesB(long v) {
        byte [] barray = new byte[8];
        for(int i=0;i<8;i++){
            barray[7 - i] = (byte) ((v >> (i*8)) & 0xFF);
        }
        return barray;
    }

    /**
     * Reads a 4-byte command and compares it case-insensitively with header; on a mismatch it
     * returns -1 without reading further, otherwise it returns the 4-byte big-endian length that
     * follows. A zero or negative length is only logged, so callers must check rv <= 0 themselves.
     */
    public static int checkHeaderAndGetLength(Socket sock, String header)
            throws IOException, GBLoadException
    {
        int rv = 0;
        byte[] command = SockUtil.readBytes(sock, 4);
        if (new String(command).compareToIgnoreCase(header) != 0)
        {
            rv = -1;
            logger.debug("error command " + new String(command));
        }
        else
        {
            // receive length of ack.
            byte[] dataLen = SockUtil.readBytes(sock, 4);
            rv = SockUtil.bytesToIntB(dataLen);
            if (rv <= 0)
            {
                logger.debug("got error data length = " + rv);
            }
        }
        return rv;
    }

    /**
     * Get Ack Respond value from the socket.
     * @param sock
     * @param ackHeader
     * @return Respond value.
     * @throws IOException
     * @throws GBLoadException
     */
    public static int getAckStatus(Socket sock, String ackHeader)
            throws IOException, GBLoadException
    {
        // receive length of ack, it should be a 4-byte value
        int rv = -1;
        // An ack body must be exactly four bytes; a header mismatch (-1) or any other length
        // leaves rv at -1, so a returned -1 covers both a malformed reply and a peer status of -1.
        int len = SockUtil.checkHeaderAndGetLength(sock, ackHeader);
        if (len != 4)
        {
            logger.error("ack length error:" + len);
        }
        else
        {
            // receive the ack value
            byte[] resp = SockUtil.readBytes(sock, len);
            if (null != resp)
            {
                rv = SockUtil.bytesToIntB(resp);
            }
        }
        return rv;
    }

    /**
     * Little-endian two-byte read where the first byte is the low byte, e.g. {0x34,0x12} gives
     * 0x1234; the result is a signed short, so a high byte of 0x80 or more gives a negative value.
     */
    public static short bytesToShortL(byte bytes[],int offset){
        short r = 0;
        for(int i=0;i<2;i++){
            r |= (bytes[i + offset] & 0xFF) << (i*8);
        }
        return r;
    }

    public static short bytesToShortL(byte bytes[]){
        short r = 0;
        for(int i=0;i<2;i++){
            r |= (bytes[i] & 0xFF) << (i*8);
        }
        return r;
    }

    /**
     * Hashes data into an unsigned 32-bit value held in a long, seeded with the length, and
     * returns 0 for an empty array. Input is consumed four bytes at a time as two little-endian
     * shorts, then the 1 to 3 leftover bytes, then a final mixing pass.
     */
    public static long CRC32(byte data[]) {
        long hash = data.length;
        int rem, len, i;

        len = data.length;

        if (len <= 0)
            return 0;

        // Splits the length into whole 4-byte blocks and a remainder, e.g. 7 bytes gives one block
        // (bytes 0-3) and rem 3 (bytes 4-6).
        rem = len & 3;
        len >>= 2;

        /* Main loop */
        for (i = 0; i < len; i++) {
            hash += bytesToShortL(data,i * 4);
            // Masking after each addition keeps hash in the unsigned 32-bit range, so the later
            // right shifts see only those bits; the signed short is added as is and the mask folds
            // the result back.
            hash &= 0xffffffffL;
            long tmp = (bytesToShortL(data,i * 4 + 2) << 11) ^ hash;
            hash = ((hash << 16) &0xffffffffL) ^ tmp ;
            hash += hash >> 11;
            hash &= 0xffffffffL;
        }

        /* Handle end cases */
        switch (rem) {
            // Leftover bytes: three take one short plus the third byte shifted by 18, two take one
            // short, one takes a single byte; rem 0 goes straight to the final mix.
            case 3:
                hash += bytesToShortL(data,len * 4);
                hash ^= (hash << 16) & 0xffffffffL ;
                hash ^= (data[len * 4+2] << 18)& 0xffffffffL ;
                hash += hash >> 11;
                hash &= 0xffffffffL;
                break;
            case 2:
                hash += bytesToShortL(data,len * 4);
                hash ^= (hash << 11)& 0xffffffffL ;
                hash += hash >> 17;
                hash &= 0xffffffffL;
                break;
            case 1:
                hash += data[len * 4];
                hash ^= (hash << 10)& 0xffffffffL;
                hash += hash >> 1;
                hash &= 0xffffffffL;
        }

        /* Force "avalanching" of the final bits */
        hash ^= (hash << 3) & 0xffffffffL;
        hash += hash >> 5;
        hash &= 0xffffffffL;
        hash ^= (hash << 4) & 0xffffffffL;
        hash += hash >> 17;
        hash &= 0xffffffffL;
        hash ^= (hash << 25) & 0xffffffffL;
        hash += hash >> 6;

        // The last addition is not masked, so the result is masked once more on return.
        return hash & 0xffffffffL;
    }

    /**
     * Sends TMET with body "db,table" in the platform default charset and parses a TACK reply
     * whose body is the hash column name, a comma and a 4-byte big-endian index. On a wrong
     * command, a negative length or a malformed body the result keeps its field defaults; a zero
     * length sets hashColumn to null.
     */
    public static TableMetadata getTableMetadata(Socket sock, Lock sockLock, String db, String table)
            throws GBLoadException
    {
        TableMetadata tm = new TableMetadata();
        try
        {
            // The lock is held for the whole write-then-read so another thread sharing the socket
            // can't consume this reply; with a null lock the caller must keep the socket to
            // itself.
            if (sockLock != null)
            {
                sockLock.lock();
            }

            // send TMET;
            StringBuilder sb = new StringBuilder();
            sb.append(db).append(",").append(table);
            byte[] payload = sb.toString().getBytes();
            // Three writes form one message, command then body length then body, in the order the
            // peer parses them.
            sock.getOutputStream().write("TMET".getBytes());
            sock.getOutputStream().write(SockUtil.intToBytesB(payload.length));
            sock.getOutputStream().write(payload);

            // receive TACK
            byte[] command = SockUtil.readBytes(sock, 4);
            if (new String(command).compareToIgnoreCase("TACK") != 0)
            {
                // got error command
                logger.debug("error command: " + new String(command));
            }
            else
            {
                // get length of hash column name
                byte[] dataLen = SockUtil.readBytes(sock, 4);
                int len = SockUtil.bytesToIntB(dataLen);
                if (len < 0)
                {
                    logger.debug("got error data length: " + len);
                }
                else if (len == 0)
                {
                    tm.hashColumn = null;
                }
                else
                {
                    byte[] data = SockUtil.readBytes(sock, len);
                    int i = 0;
                    for (i = 0;i< data.length ;i++)
                    {
                        if (data[i] == ',')
                        {
                            break;
                        }
                    }
                    // Needs a non-empty name and four bytes after the comma, e.g. body "id," plus
                    // {0,0,0,2} has length 7 and the comma at i=2, and 2+5=7 <= 7, giving
                    // hashColumn "id" and index 2.
                    if (i!= 0 && i+5 <= data.length )
                    {
                        tm.hashColumn = new String(data, 0, i);
                        tm.HashColumnIndex = SockUtil.bytesToIntB(data,i+1);
                    }
                    else
                    {
                        logger.error("got error table metadata.");
                    }
                    // Returning here still runs the finally block, so the lock is released on
                    // every path, including a GBLoadException from readBytes, which is not caught
                    // here.
                    return tm;
                }
            }
        }
        catch (IOException e)
        {
            // IOExceptions are logged and rethrown as GBLoadException; finally still releases the
            // lock.
            logger.error(e.getMessage());
            throw new GBLoadException("get table metadata error: "
                    + e.getMessage());
        }
        finally
        {
            if (sockLock != null)
            {
                sockLock.unlock();
            }
        }
        return tm;
    }
    /**
     * 
     * 描述：
     * 数据结构 server返回结构
     */
    public static class TableState
    {
        /**
         * 
         * 描述：
         * 数据结构 分区信息
         */
        public static class TablePartState
        {
            public String dpname;// 结点名称
            public int state;// 结点状态
            public int nodeIndex;// 结点序号
        }

        /**
         * Parts are kept in the order the reply listed them; duplicates are not removed.
         */
        private List<TablePartState> m_partList = new ArrayList<TablePartState>();

        public void addTablePart(TablePartState tps)
        {
            m_partList.add(tps);
        }

        /**
         * Returns a part with the given name and state 0, preferring the one
         * at nodeindex, otherwise the one with the lowest node index.
         * 
         * @param dpname
         * @param nodeindex
         * @return
         */

        public TablePartState getValidTablePart(String dpname, int nodeindex)
        {
            // Only parts whose name matches case-insensitively and whose state is 0 qualify. E.g.
            // with parts (dp1, state 0, node 3), (dp1, 0, 1), (dp1, 1, 2): asking for node 3
            // returns the first at once, asking for node 2 skips the state-1 part and returns node
            // 1; null when nothing qualifies.
            TablePartState rv = null;
            for (TablePartState tps : m_partList)
            {
                if (tps.dpname.compareToIgnoreCase(dpname) == 0
                        && tps.state == 0)
                {
                    if (tps.nodeIndex == nodeindex)
                    {
                        rv = tps;
                        break;
                    }
                    else if (rv == null || tps.nodeIndex < rv.nodeIndex)
                    {
                        rv = tps;
                    }
                }
            }
            return rv;
        }
    }

    /**
     * Sends TSTA with body "db,table" and parses a TSAK reply into a TableState; on a wrong
     * command or a length <= 0 the returned TableState has no parts.
     */
    public static TableState getTableState(Socket sock, Lock sockLock, String db,
            String table) throws GBLoadException
    {
        TableState ts = new TableState();
        try
        {
            if (sockLock != null)
            {
                sockLock.lock();
            }

            // send TSTA;
            StringBuilder sb = new StringBuilder();
            sb.append(db).append(",").append(table);
            byte[] payload = sb.toString().getBytes();
            sock.getOutputStream().write("TSTA".getBytes());
            sock.getOutputStream().write(SockUtil.intToBytesB(payload.length));
            
            sock.getOutputStream().write(payload);
            

            // receive TSAK
            byte[] command = SockUtil.readBytes(sock, 4);
            if (new String(command).compareToIgnoreCase("TSAK") != 0)
            {
                // got error command
                logger.debug("error command " + new String(command));
            }
            else
            {
                byte[] dataLen = SockUtil.readBytes(sock, 4);
                int len = SockUtil.bytesToIntB(dataLen);
                if (len <= 0)
                {
                    logger.debug("got error data length = " + len);
                }
                else
                {
                    byte[] data = SockUtil.readBytes(sock, len);

                    // get TablePartState info
                    int currIndex = 0;
                    // The body is a run of records, each a 4-byte big-endian node index, a name
                    // ending at a comma, and a 4-byte big-endian state. E.g.
                    // {0,0,0,1,'d','p','1',',',0,0,0,0} with len 12 yields node 1, name "dp1",
                    // state 0, and ends with currIndex 12.
                    while (currIndex < len)
                    {
                        TableState.TablePartState tps = new TableState.TablePartState();

                        // A record too short for its fields stops parsing; parts added before it
                        // are still returned.
                        if (currIndex + 4 > len)
                        {
                            logger.error("got error table state.");
                            break;
                        }
                        tps.nodeIndex = SockUtil.bytesToIntB(data,currIndex);
                        currIndex += 4;

                        // dp name
                        int i = currIndex;
                        // If no comma is found, i stops at len and the name takes the rest of the
                        // body; currIndex then passes len and the state check below ends the loop.
                        for (; i < len && data[i] != ','; i++)
                            ;
                        tps.dpname = new String(data, currIndex, i - currIndex);
                        // Moves currIndex just past the comma, i.e. to i + 1.
                        currIndex += i - currIndex + 1; // ,
                        // of
                        // dpname

                        // table state : 4 bytes
                        if (currIndex + 4 > len)
                        {
                            logger.error("got error table state.");
                            break;
                        }
                        tps.state =  SockUtil.bytesToIntB(data,currIndex);
                        currIndex += 4;

                        // append table part state to state;
                        ts.addTablePart(tps);
                    }
                    return ts;
                }
            }
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
            throw new GBLoadException("get table state error: "
                    + e.getMessage());
        }
        finally
        {
            if (sockLock != null)
            {
                sockLock.unlock();
            }
        }
        // Reached only when the reply was rejected above, so ts holds no parts.
        return ts;
    }

    /**
     * send "EXIT" message to server
     * 
     * @param sock
     * @throws GBLoadException
     */
    public static int sendExit(Socket sock) throws GBLoadException
    {
        // Takes no lock, so a caller sharing the socket must guard this call itself. Returns the
        // peer's EACK status (0 counts as success), or -1 for an IOException or a malformed ack; a
        // GBLoadException from readBytes propagates.
        int rv = -1;
        try
        {
            // send EXIT with an empty body
            sock.getOutputStream().write("EXIT".getBytes());
            sock.getOutputStream().write(SockUtil.intToBytesB(0));
            rv = SockUtil.getAckStatus(sock, "EACK");
            if (rv == 0)
            {
                logger.debug("success: send exit to "
                        + sock.getRemoteSocketAddress().toString());
            }
            else
            {
                logger.debug("error: send exit to "
                        + sock.getRemoteSocketAddress().toString());
            }
        }
        catch (IOException e)
        {
            logger.error(e.getMessage());
            rv = -1;
        }
        return rv;
    }
}
