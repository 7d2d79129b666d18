/*
 * Builds and parses voice-server packets made of a 15-byte header and a body, using instances from
 * a shared static pool. A sender calls allocPacket, then writeBegin, then body writes such as
 * writeBytes, optionally writeSequence, and finally writeEnd. writeEnd stores the body length and
 * encrypts the body in place, putting the returned byte at offset 10. A receiver fills the buffer
 * and calls parseHeader to get the command, sequence, versions and body length. It then calls
 * readBegin, which uses that byte to decrypt the body before fields are read. Recycle returns the
 * packet to the pool.
 */
package com.lanveria.entity.voice.socket.speex;

import android.util.Log;

import com.lanveria.entity.file.ZipUtil;
import com.lanveria.entity.voice.socket.base.AbstractDataPacket;
import com.lanveria.entity.voice.socket.base.BufferEncrypt;
import com.lanveria.entity.voice.socket.base.TypeConvert;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.ArrayList;

public class DataPacket_Speex extends AbstractDataPacket {

    public static final byte[] EMPTY_BYTE = null;

    public static final String TAG = "DataPacket_Speex";

    public static final int HEADER_SIZE = 15;

    public static final int SERVER_COMMAND_HEARTBEAT = 0x7001;
    public static final int CLIENT_COMMAND_HEARTBEAT = 0x7002;
    public static final int CLIENT_COMMAND_LOGIN = 0x1001;
    public static final int CLIENT_COMMAND_LOGOUT = 0x1002;

    /**
     * Pool of every packet allocated so far; an entry is handed out again once its inUse flag is
     * false, and the list only grows. sync guards this list and Recycle.
     */
    private static ArrayList<DataPacket_Speex> list = new ArrayList<DataPacket_Speex>();
    private static byte[] sync = new byte[]{};

    /**
     * Set by readZipBegin after decrypting, so a later readBegin does not decrypt the body a
     * second time; reset clears it.
     */
    private boolean isBegin = false;

    /**
     * Scratch values reused by writeBytes, readBytes and writeEnd; they carry no meaning from one
     * call to the next.
     */
    private int i1;
    private long blockLength;

    /**
     * 类型转换类
     */
    public TypeConvert tc = new TypeConvert();

    private DataPacket_Speex() {
        BigEndian = false;
        reset();
    }

    /**
     * Scans the pool in order and returns the first packet not in use, reset and marked in use; a
     * new packet is created and appended only when every pooled one is busy.
     */
    public static DataPacket_Speex allocPacket() {
        synchronized (sync) {
            DataPacket_Speex dp = null;
            for (int i = 0; i < list.size(); i++) {
                dp = list.get(i);
                if (!dp.inUse) {
                    dp.reset();
                    dp.inUse = true;
                    return dp;
                }
            }
            dp = new DataPacket_Speex();
            list.add(dp);
            dp.inUse = true;
            return dp;
        }
    }

    /**
     * reset clears inUse, which lets allocPacket hand this instance out again, so the caller must
     * stop using the packet after this call.
     */
    @Override
    public void Recycle() {
        synchronized (sync) {
            reset();
        }
    }

    private void reset() {
        position = 0;
        readLength = 0;
        inUse = false;
        EOP = false;
        isBegin = false;
    }

    /**
     * Writes a length prefix and then the bytes, growing the buffer if they would run past its
     * end; null writes nothing, not even the prefix.
     */
    public void writeBytes(byte[] data) {
        if (data != null) {
            writeInt(data.length);
            i1 = data.length;
            if (position + i1 > buffer.length) {
                realloc(i1);
            }
            System.arraycopy(data, 0, buffer, position,
                    data.length);
            position += data.length;
        }
    }

    /**
     * Reads the prefix written by writeBytes. A length below 1 returns EMPTY_BYTE without setting
     * EOP. A length above 65536 (for example 70000), or a copy that runs past the buffer, sets EOP
     * and returns EMPTY_BYTE.
     */
    public byte[] readBytes() {
        blockLength = readInt();
        byte[] bs;
        if (blockLength < 1) {
            Log.d("DataPacket_speex --> readBytes ", "empty data");
            return EMPTY_BYTE;
        } else if (blockLength > 64 * 1024) {
            EOP = true;
            return EMPTY_BYTE;
        } else {
            try {
                bs = new byte[(int) blockLength];
                i1 = position;
                position += (int) blockLength;
                System.arraycopy(buffer, i1, bs, 0, (int) blockLength);
            } catch (Exception e) {
                e.printStackTrace();
                EOP = true;
                return EMPTY_BYTE;
            }
        }
        return bs;
    }

    /**
     * Moves position to HEADER_SIZE so body writes land after the header; offsets 6 to 14 are
     * filled later by writeEnd and writeSequence.
     */
    public void writeBegin(int cmd_in, int ver, int subver) {
        this.cmd = cmd_in;
        position = HEADER_SIZE;
        buffer[0] = 73;
        buffer[1] = 67;
        tc.short2byte(cmd_in, buffer, 2);
        // The command goes to offsets 2-3 and is byte-swapped in place; parseHeader swaps it back
        // before decoding.
        tc.reverse2Byte(buffer, 2);
        buffer[4] = (byte) ver;
        buffer[5] = (byte) subver;
    }

    /**
     * Must run after the last body write. It stores position minus HEADER_SIZE as the body length
     * at offsets 6-9 (position 35 gives 20) and zeroes offset 10. It then encrypts bytes 15 up to
     * position and stores the returned byte at offset 10 for readBegin to pass to CrevasseBuffer.
     */
    public void writeEnd() {
        tc.int2byte(position - HEADER_SIZE, buffer, 6);
        tc.reverse4Byte(buffer, 6);
        buffer[10] = 0;
        i1 = BufferEncrypt.EncryptBuffer(buffer, HEADER_SIZE, position, BufferEncrypt.m_SendByteMap);
        buffer[10] = (byte) i1;
    }

    /**
     * zip 压缩
     */
    private void writeZipEnd() {
        // Copies the body out, compresses it, rewinds to HEADER_SIZE and writes the result back
        // through writeNewString; this has to happen before writeEnd encrypts the body. An empty
        // body is left as it is.
        if (position - HEADER_SIZE > 0) {
            byte[] initBuf = new byte[position - HEADER_SIZE];
            System.arraycopy(buffer, HEADER_SIZE,
                    initBuf, 0, position - HEADER_SIZE);
            byte[] zipBuf = ZipUtil.encodeZip(initBuf);
            position = HEADER_SIZE;
            writeNewString(zipBuf);
        }
    }

    @Override
    public void writeSequence(int s) {
        this.seq = s;
        tc.int2byte(seq, buffer, 11);// 序列号索引
        tc.reverse4Byte(buffer, 11);
    }

    /**
     * Decrypts from HEADER_SIZE to the end of the buffer using the byte at offset 10, then rewinds
     * to the start of the body; nothing happens once isBegin is set.
     */
    public void readBegin() {
        if (!isBegin) {
            BufferEncrypt.CrevasseBuffer(buffer, HEADER_SIZE, buffer.length,
                    buffer[10], BufferEncrypt.m_RecvByteMap);
            position = HEADER_SIZE;
        }
    }

    /**
     * zip 解压
     */
    private void readZipBegin() {
        readBegin();
        // Set before the unpacked body overwrites the old one, so that body is not decrypted
        // again; a null body leaves the buffer and read length as they were after decryption.
        isBegin = true;
        byte[] bufferbody = readnewString();
        if (bufferbody != null) {
            byte[] bodyBuf = ZipUtil.decodeZip(bufferbody);
            setReadLength(bodyBuf.length + HEADER_SIZE);
            System.arraycopy(bodyBuf, 0, buffer, HEADER_SIZE, bodyBuf.length);
            position = HEADER_SIZE;
        }
    }

    /**
     * gzip 解压
     *
     * @return true 成功  false 失败
     */
    public boolean readEnd() {
        // Only a packet with version 2, subversion 3 and the table-info response command is
        // gzip-decoded; any other packet returns true unchanged, and a buffer shorter than the
        // header returns false.
        boolean isRead = false;
        if (buffer.length >= HEADER_SIZE) {
            // HEADER_SIZE - 11 and HEADER_SIZE - 10 are offsets 4 and 5, where writeBegin stores
            // the version and subversion.
            byte packetVer = buffer[HEADER_SIZE - 11];//数据包主版本
            byte subPacketVer = buffer[HEADER_SIZE - 10];//数据包次版本
            if (LanveriaApp.getApplication().isDebug()) {
                Log.d(TAG, "body length" + "packetVer" + packetVer + "subPacketVer" + subPacketVer + "cmd" + cmd);
            }
            //服务器压缩的包体
            if (packetVer == 0x02 && subPacketVer == 0x03 && cmd == CMD_Speex.SERVER_COMMAND_TABLEINFO_RESPONSE) {
                position = HEADER_SIZE;
                readBegin();
                byte[] bufferbody = readnewString();
                if (bufferbody != null) {
                    if (LanveriaApp.getApplication().isDebug()) {
                        Log.d(TAG, "解压前长度" + bufferbody.length + "buffer length" + buffer.length);
                    }
                    byte[] newbyte = ZipUtil.decodeGZip(bufferbody);
                    if (LanveriaApp.getApplication().isDebug()) {
                        Log.d(TAG, "解压后" + newbyte.length);
                    }
                    // Grows the buffer by the shortfall: with a 1000-byte buffer and 2000 unpacked
                    // bytes, realloc receives 2000 + 15 - 1000 = 1015.
                    if (buffer.length < newbyte.length + HEADER_SIZE) {
                        realloc(newbyte.length + HEADER_SIZE - buffer.length);
                    }
                    setReadLength(newbyte.length + HEADER_SIZE);
                    position = HEADER_SIZE;
                    System.arraycopy(newbyte, 0, buffer, HEADER_SIZE,
                            newbyte.length);
                    isRead = true;
                } else {
                    isRead = false;
                }
            } else {
                isRead = true;
            }
        }
        return isRead;
    }


    @Override
    public void parseHeader(byte[] header) {
        // Byte-swaps the caller's array in place before decoding, so passing the same array twice
        // would undo the swaps.
        tc.reverse2Byte(header, 2);
        this.cmd = tc.byte2short(header, 2);
        tc.reverse4Byte(header, 11);
        this.seq = tc.byte2int(header, 11);
        this.setVersion(header[4]);
        this.setSubVersion(header[5]);
        tc.reverse4Byte(header, 6);
        this.bodyLength = tc.byte2int(header, 6);
        // Read length changes only for a body length from 0 up to MAX_BODY_LENGTH: a body of 100
        // gives 115, while an out-of-range value keeps the previous read length.
        if (bodyLength >= 0 && bodyLength < MAX_BODY_LENGTH) {
            this.setReadLength(bodyLength + DataPacket_Speex.HEADER_SIZE);
        }
    }

    @Override
    public int getHeaderLength() {
        return HEADER_SIZE;
    }

    @Override
    public int getBodyLength() {
        return bodyLength;
    }

    @Override
    public boolean isClientLoginCommand() {
        return cmd == CLIENT_COMMAND_LOGIN;
    }

    @Override
    public boolean isClientLogoutCommand() {
        return cmd == CLIENT_COMMAND_LOGOUT;
    }

    @Override
    public boolean isServerLoginSuccessCommand() {
        return cmd == CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS;
    }

    @Override
    public AbstractDataPacket writeHeartPacket() {
        // A heartbeat has no body, so writeEnd records a body length of 0.
        writeBegin(CLIENT_COMMAND_HEARTBEAT, 2, 1);
        writeEnd();
        return this;
    }

    @Override
    public boolean isClientHeartCommand() {
        return cmd == CLIENT_COMMAND_HEARTBEAT;
    }

    @Override
    public boolean isServerHeartCommand() {
        return cmd == SERVER_COMMAND_HEARTBEAT;
    }

    @Override
    public void decodePacket() {
        // The success flag returned by readEnd is discarded.
        readEnd();
    }
}
