/*
 * Sends commands to a card reader and checks its replies, over either a USB device or a serial
 * port as chosen by the static useDevice flag. Each command method first checks that the chosen
 * transport is configured, fills a small header (0xFF, 0x00, a command byte, then arguments) into
 * a byte array and passes it to transceive. transceive opens the port and wraps the bytes with
 * frameCommand (checksum, preamble, byte stuffing). It writes them, collects the reply with
 * receiveFrame or receiveRaw, verifies and strips it with unframeCommand, and closes the port. On
 * return the same array holds the reply payload and the IntHolder holds its length, which the
 * caller inspects, often mapping the first payload byte through toErrorCode. setContext or
 * setPortName, together with setUseDevice, must be called before any command, or the command
 * returns -49135 without touching a port.
 */
package com.fennoto.sdk.reader;

import android.content.Context;
import android.util.Log;

import com.fennoto.sdk.AsciiDecoder;
import com.fennoto.sdk.StringUtil;

public class MifareReader {
    public static final int POLL_DELAY = 100;
    public static final int READ_TIMEOUT = 1000;
    public static final int WRITE_TIMEOUT = 200;
    public static final int SCAN_TIMEOUT = 10000;
    public static final int SERIAL_TIMEOUT_A = 1500;
    public static final int SERIAL_TIMEOUT_B = 1500;
    public static final int DELAY_SHORT = 100;
    public static final int COMMAND_TIMEOUT = 2000;
    public static final int LONG_TIMEOUT = 18000;
    public static final int LONGEST_TIMEOUT = 25000;
    static final byte FRAME_START = 0x7e;
    static final byte FRAME_END = 0x7e;
    static final byte HEADER_BYTE = (byte) 0xff;
    static final byte ESCAPE_BYTE = 0x7d;
    static final byte ZERO_BYTE = 0x00;
    static final byte FOUR_BYTE = 0x04;
    static final byte FIVE_BYTE = 0x05;
    static final byte CMD_NEG_87 = (byte) 0xa9;
    static final byte RESULT_NONE = (byte) 0x00;
    static final byte RESULT_TWO = (byte) 0x02;
    static final byte RESULT_ONE = (byte) 0x01;
    static final byte MODE_TWO = (byte) 0x02;
    static final byte CMD_32 = (byte) 0x20;
    static final byte CMD_33 = (byte) 0x21;
    static final byte CMD_36 = (byte) 0x24;
    static final byte CMD_34 = (byte) 0x22;
    static final byte CMD_35 = (byte) 0x23;
    static final byte CMD_37 = (byte) 0x25;
    static final byte CMD_39 = (byte) 0x27;
    static final byte CMD_38 = (byte) 0x26;
    static final byte CMD_41 = (byte) 0x29;
    static final byte CMD_42 = (byte) 0x2a;
    static final byte CMD_44 = (byte) 0x2c;
    static final byte CMD_43 = (byte) 0x2b;
    static final byte CMD_45 = (byte) 0x2d;
    static final byte CMD_46 = (byte) 0x2e;
    static final byte BLOCK_SIZE = (byte) 0x08;
    static final byte CMD_NEG_117 = (byte) 0x8b;
    static final byte CMD_NEG_115 = (byte) 0x8d;
    static final byte CMD_NEG_33 = (byte) 0xdf;
    static final byte CMD_NEG_41 = (byte) 0xd7;
    static final byte CMD_NEG_46 = (byte) 0xd2;
    static final byte CMD_NEG_45 = (byte) 0xd3;
    static final byte CMD_ZERO = (byte) 0x00;
    static final byte CMD_NEG_40 = (byte) 0xd8;
    static final byte CMD_NEG_38 = (byte) 0xda;
    static final byte CMD_NEG_13 = (byte)0xf3;
    static final byte CMD_NEG_14 = (byte)0xf2;
    static final byte MAX_RETRIES = (byte) 50;
    static final byte MODE_ZERO = (byte) 0x00;
    static final byte MODE_EIGHT = (byte) 0x08;

    static final short SHORT_THREE = 3;
    static final short BUFFER_HALF = (short) (1024 >> 1);
    static final short BUFFER_SIZE = 1024;
    static final short BUFFER_SIZE_B = 1024;
    static final short MAX_FRAME_SIZE = 12800;

    static final long PARAM_56 = 56;
    static final byte PARAM_11 = 11;
    static final long PARAM_1 = 1;
    static final long PARAM_0 = 0;
    static final long PARAM_3 = 3;
    static final long PARAM_4 = 4;
    static final long PARAM_52 = 52;
    static final long PARAM_51 = 51;
    static final long PARAM_53 = 53;
    static final long PARAM_57 = 57;

    static final byte PARAM_64 = 0x40;
    static final byte PARAM_NEG_48 = (byte) 0xd0;
    static final byte PARAM_14 = 14;
    static final byte PARAM_12 = 12;

    static final String CARD_NAME = "MifareCard";

    static String TAG = MifareReader.class.getSimpleName();
    static Context context = null;
    static String portName;
    /**
     * Selects the transport for every command: true uses usbDevice and needs context, while false
     * uses serialPort and needs portName.
     */
    static boolean useDevice = false;
    /**
     * Both port objects are created once and shared by every call; transceive opens the chosen one
     * at the start of each command and, after a successful open, closes it on every return path.
     */
    static SerialPort serialPort = new SerialPort();
    static UsbReaderDevice usbDevice = new UsbReaderDevice();
    /**
     * Both delays are in milliseconds and are used only by receiveRaw: sendDelay is the pause
     * between single-byte reads, and waitDelay is the pause before the first read.
     */
    private static int sendDelay = 2;
    private static int waitDelay = 100;



    /**
     * 转义字节
     */
    static byte escapeByte(byte escapeBits) {
        byte xorByte = 0x20;
        byte result;

        // Only the three framing bytes are changed, by flipping bit 5: 0x7e becomes 0x5e and 0x7d
        // becomes 0x5d. Every other byte comes back unchanged, and frameCommand relies on that
        // difference to decide whether to insert ESCAPE_BYTE.
        if (escapeBits == FRAME_START || escapeBits == FRAME_END
                || escapeBits == ESCAPE_BYTE) {
            result = escapeBits;

            result ^= xorByte; // toggle inverting bit 5

            result = (byte) (result & 0xff);
        } else
            result = escapeBits;

        return result;
    }

    /**
     * 计算校验码
     */
    static byte computeChecksum(byte[] buffer, int bufferSize) {
        byte checkSum = (byte) 0x00;
        byte result;

        // The sum wraps modulo 256. For the bytes FF 00 D7 80 02 it is 600, which wraps to 0x58.
        for (int ii = 0; ii < bufferSize; ii++) {
            byte value = buffer[ii];

            checkSum += value;
            checkSum = (byte) (checkSum & (byte) 0xff);
        }
        // (byte) 0x100 is 0, so this negates the sum and makes the data plus checksum add up to 0
        // modulo 256. In the example, 0x100 - 0x58 gives 0xA8, and 600 + 168 = 768 = 3 * 256.
        checkSum = (byte) ((byte) 0x100 - checkSum);
        result = checkSum;
        return result;
    }

    //组帧
    static int frameCommand(byte[] cmdObj, IntHolder frameIndex) {
        byte[] frameObj = new byte[256];

        // The checksum covers the raw, unescaped command bytes and is stored just past them, so
        // cmdObj needs one spare slot at index count.
        cmdObj[frameIndex.getCount()] = computeChecksum(cmdObj, frameIndex.getCount());
        frameIndex.setCount(frameIndex.getCount() + 1);

        int index = 0;
        // 帧前导 0xFF
        for (int ii = 0; ii < 15; ii++) {
            frameObj[index] = HEADER_BYTE;
            index++;
        }
        frameObj[index] = FRAME_START;
        index++;

        // Each stuffed byte costs two output bytes. A 6-byte command with checksum and no special
        // bytes gives 15 + 1 + 6 + 1 = 23 bytes.
        for (int ii = 0; ii < frameIndex.getCount(); ii++) {
            byte escapedChar = escapeByte(cmdObj[ii]);

            if (escapedChar != cmdObj[ii]) {
                frameObj[index] = ESCAPE_BYTE;
                index++;
            }
            frameObj[index] = escapedChar;
            index++;
        }
        frameObj[index] = FRAME_END;
        index++;
        // The framed bytes overwrite the caller's array from index 0, so that array must be at
        // least as long as the framed result.
        System.arraycopy(frameObj, 0, cmdObj, 0, index);
        frameIndex.setCount(index);
        return index;
    }

    /**
     * 设置模式
     */
    static long setMode(int paramMode) {
        // A missing context in USB mode, or an invalid port name in serial mode, returns before
        // any frame is built or any port is opened.
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }
        {
            IntHolder frameIndex = new IntHolder(0);
            byte[] frame = new byte[64];

            // The count of 5 marks how many header bytes frameCommand will checksum and frame: FF
            // 00 D7 80 and the mode byte.
            frameIndex.setCount(5);
            frame[0] = HEADER_BYTE;
            frame[1] = ZERO_BYTE;
            frame[2] = CMD_NEG_41;
            frame[3] = (byte) 0x80;

            frame[4] = (byte) paramMode;

            // After a zero result, frame holds the unframed reply payload and frameIndex holds its
            // length.
            long result = transceive(portName, frame,  frameIndex, COMMAND_TIMEOUT);
            if(result != 0)
                return result;
            // A payload of exactly 4 bytes counts as success; any other length is decoded from its
            // first byte as a status.
            if (frameIndex.getCount() != 4)
                return toErrorCode(frame[0]);
            else
                return 0;
        }
    }

    static long writeBlock(short block, short mode, short dataSize,
                           short keyLocation, byte[] key, byte[] data) {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }
        IntHolder frameIndex = new IntHolder(0);
        // 256 like frameCommand's buffer: 64 data bytes that all need escaping frame to 175 bytes.
        byte[] frame = new byte[256];
        byte[] rawData = new byte[64];
        // 密钥须至少 6 字节
        System.arraycopy(key, 0, new byte[6], 0, 6);
        // rawData holds 64 bytes, so a dataSize above 64 makes this copy throw before anything is
        // sent.
        System.arraycopy(data, 0, rawData, 0, dataSize);

        byte cmdSelector = 0x00;
        // Blocks above 15 use selector 0x8d and blocks 0 to 15 use 0x8b. readSector, authenticate
        // and authenticateWithKey make the same choice.
        cmdSelector = ((block) > 15)
                ? CMD_NEG_115
                : CMD_NEG_117;

        // initialize command
        frameIndex.setCount(dataSize + 14);
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        frame[2] = CMD_NEG_45;
        frame[3] = cmdSelector;
        frame[4] = (byte) (mode & 0xff);
        frame[5] = (byte) (block & 0xff);
        frame[6] = (byte) (dataSize & 0xff);
        frame[7] = (byte) (keyLocation & 0xff);
        // The key fills bytes 8 to 13 and the data starts at 14, which gives the count of dataSize
        // + 14 set above.
        System.arraycopy(key, 0, frame, 8, 6);

        // push data on end of array
        System.arraycopy(rawData, 0, frame, 14, dataSize);

        // send command and retrieve results; the reply's status byte gives the result.
        long result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);

        if (result != 0)
            return result;
        // The first reply payload byte is mapped as a status, so a reply starting with 0x01
        // returns 0.
        return toErrorCode(frame[0]);
    }

    static long transceive(String paramPortName, byte[] frame,
                                IntHolder frameIndex, int timeout) {
        long result = 0;

        // initialize serial port
        if (useDevice) {
            // The same open settings (19200, 8, 1) are used for both transports. An open failure
            // returns 4 straight away, with no close call.
            result = usbDevice.open(context, 19200, 8, 1);
            if (result != 0)
                return 4;
        } else {
            result = serialPort.open(paramPortName, 19200, 8, 1);
            if (result != 0)
                return 4;
        }

        // frame is rewritten in place into its wire form, and frameIndex is updated to the full
        // framed length.
        frameCommand(frame, frameIndex);
        // The exact framed length is copied so that no trailing buffer bytes are written to the
        // port.
        byte[] byteBuf = new byte[frameIndex.getCount() ];
        System.arraycopy(frame, 0, byteBuf, 0, frameIndex.getCount());

        // send frame
        if (useDevice) {
            result = usbDevice.write(byteBuf, byteBuf.length);
            if (result != 0)
                return usbDevice.close(PARAM_51);
        } else {
            result = serialPort.write(byteBuf, byteBuf.length);
            if (result != 0)
                return serialPort.close(PARAM_51);
        }

        // receive data
        short[] rawDataObj = new short[128];
        int[] rawDataSize = new int[1];
        if (useDevice) {
            // USB replies come from a single read call in receiveFrame, while serial replies come
            // one byte at a time from receiveRaw. Both hand back de-stuffed bytes that still
            // include the start and end markers.
            result = receiveFrame(rawDataObj, rawDataSize);
            if (result != 0)
                return usbDevice.close(PARAM_52);
        } else {
            result = receiveRaw(rawDataObj, rawDataSize);
            if (result != 0)
                return serialPort.close(PARAM_52);
        }



        // The reply is copied back into the caller's frame, so a reply longer than that array is
        // refused. For example, readUid passes a 32-byte frame.
        if (rawDataSize[0] > frame.length) {
            if (useDevice)
                return usbDevice.close(PARAM_52);
            else
                return serialPort.close(PARAM_52);
        }

        // convert to byte array
        for (int ii = 0; ii < rawDataSize[0]; ii++)
            frame[ii] = (byte) (rawDataObj[ii] & 0xff);

        // At this point the count still includes the start marker, header, checksum and end
        // marker; unframeCommand shrinks it to the payload length.
        frameIndex.setCount(rawDataSize[0]);
        if (frameIndex.getCount() > 0) {
            // The unframe result, 0 or 53, is passed to close, and close's return value becomes
            // this method's result.
            result = unframeCommand(frame, frameIndex);


            if (useDevice) {
                return usbDevice.close(result);
            } else {
                return serialPort.close(result);
            }
        } else {

            if (useDevice)
                return usbDevice.close(PARAM_52);
            else
                return serialPort.close(PARAM_52);
        }
    }


    /**
     * Sends authenticate's read frame, the 8-byte header and 6-byte key with sectorSize (48) in the
     * header. A reply payload of at least 48 bytes succeeds and its first 48 bytes go to data.
     */
    static long readSector(short block, short mode, short keyLocation,
                                byte[] key, byte[] data) {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }
        IntHolder frameIndex = new IntHolder(0);
        final short sectorSize = 0x30;
        byte[] frame = new byte[128];
        // 密钥须至少 6 字节
        System.arraycopy(key, 0, new byte[6], 0, 6);

        // form command
        byte cmdSelector = ((block) > 15)
                ? CMD_NEG_115
                : CMD_NEG_117;

        // initialize command
        frameIndex.setCount(14);
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        frame[2] = CMD_NEG_46;
        frame[3] = cmdSelector;
        frame[4] = (byte) (mode & 0xff);
        frame[5] = (byte) (block & 0xff);
        frame[6] = (byte) sectorSize;
        frame[7] = (byte) (keyLocation & 0xff);
        System.arraycopy(key, 0, frame, 8, 6);

        // send command and retrieve results
        long result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);
        if (result != 0)
            return result;

        // A reply shorter than 48 bytes is treated as a status reply and decoded from its first
        // byte.
        long error = (frameIndex.getCount() < sectorSize) ? toErrorCode(
                frame[0]) : 0L;
        if (error != 0)
            return error;
        // data must hold at least 48 bytes.
        System.arraycopy(frame, 0, data, 0, sectorSize);
        return 0;
    }

    static long readUid(byte[] data) {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }
        IntHolder frameIndex = new IntHolder(0);
        final int frameBufSize = 32;
        byte[] frame = new byte[frameBufSize];

        // The command is the four bytes FF 00 DF 8B, with no arguments.
        frameIndex.setCount(0x4);

        // initialize command
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        frame[2] = CMD_NEG_33;
        frame[3] = CMD_NEG_117;

        // send command and retrieve results
        long result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);

        if(result != 0)
            return result;
        // A 4-byte payload is taken as the card ID; any other length is a status reply.
        if (frameIndex.getCount() != 4)
            return toErrorCode(frame[0]);
        else {
            System.arraycopy(frame, 0, data, 0, 4);
            return 0;
        }
    }
    static long readUidAsInt(long[] data) {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }
        IntHolder frameIndex = new IntHolder(0);
        byte[] frame = new byte[32];
        frameIndex.setCount(0x4);

        // initialize command
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        frame[2] = CMD_NEG_33;
        frame[3] = CMD_NEG_117;

        // send command and retrieve results
        long result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);
        if(result != 0)
            return result;
        if (frameIndex.getCount() != 4)
            return toErrorCode(frame[0]);
        else {
            // Bytes are combined little-endian with frame[0] lowest, so the payload 11 22 33 44
            // gives 0x44332211.
            data[0] = ((frame[3] & 0xff) << 24) + ((frame[2] & 0xff) << 16) + ((frame[1] & 0xff) << 8) + (frame[0] & 0xff);
            return 0;
        }
    }

    // USB 方式接收一帧
    static long receiveFrame(short[] rawDataObj, int[] rawDataSize) {
        int[] rxBuffSize = {0};
        byte[] readBuff = new byte[128];
        // Whatever a single USB read returns is all that is decoded; no further reads are made for
        // this frame.
        long result = (int) usbDevice.read(readBuff, rxBuffSize);
        if (result != 0)
            return 1;

        // The byte count reported by the read is capped at the buffer length, so indexing never
        // runs past readBuff.
        int bufferCount = Math.min(rxBuffSize[0], readBuff.length);
        int index = 0;
        int start = 0;

        // 查找帧起始符; decoding goes on after it, past any preamble bytes before it.
        for (int i = 0; i < bufferCount; i++) {
            if (readBuff[i] == FRAME_START) {
                rawDataObj[0] = (short) (readBuff[i] & 0xff);
                index = 1;
                start = i + 1;
                break;
            }
        }

        if (index == 0)
            return 1;

        // ESCAPE_BYTE stores nothing and only marks the next byte for unflipping. For example, 7E
        // 01 7D 5E 7E decodes to 7E 01 7E 7E with a size of 4.
        boolean inEscape = false;
        boolean frameFull = false;
        for (int i = start; i < bufferCount; i++) {
            byte currentByte = readBuff[i];
            if (currentByte != ESCAPE_BYTE) {
                if (index >= rawDataObj.length)
                    return 1;
                index++; // increment index pointer
                // FRAME_END is tested before the escape flag because a stuffed 0x7e arrives as
                // 0x5e, so any raw 0x7e after the start must be the end marker.
                if (currentByte != FRAME_END) {
                    if (inEscape) {
                        rawDataObj[index - 1] = (short) (currentByte ^ 0x20);
                        inEscape = false;
                    } else {
                        rawDataObj[index - 1] = (short) (currentByte & 0xff);
                    }
                } else {
                    rawDataObj[index - 1] = (short) (currentByte & 0xff);
                    frameFull = true;
                }
            } else {
                inEscape = true;
            }

            if (frameFull)
                break;
        }
        // If the buffer ends without FRAME_END, the partial frame is still returned with result 0;
        // unframeCommand then rejects it because its last byte is not FRAME_END.
        rawDataSize[0] = index;
        return result;
    }

    // 串口方式逐字节接收一帧
    static long receiveRaw(short[] rawDataObj, int[] rawDataSize) {
        int[] rxBuffSize = {64};
        byte[] recvBuff = new byte[2];
        final long timeout = 3 * 1000;
        int index = 0;

        // With the default delay of 100 ms, the reader waits this long after the write before
        // polling.
        int delay = waitDelay;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return 1;
            }
        }

        // wait here for STX
        long startTime = System.currentTimeMillis();
        // Bytes are polled for up to 3 seconds until FRAME_START arrives. Anything before it, such
        // as the 0xFF preamble, is discarded.
        while ((System.currentTimeMillis() - startTime) <= timeout) {
            rxBuffSize[0] = 1;
            if (serialPort.read(recvBuff, rxBuffSize) != 0)
                return 1;

            if (recvBuff[0] == FRAME_START) {
                rawDataObj[0] = (short) (recvBuff[0] & 0xff);
                index = 1;
                break;
            }

            try {
                Thread.sleep(sendDelay);
            } catch (InterruptedException e) {
                return 1;
            }
        }

        // No start marker within the wait makes the receive fail with 1, which transceive turns
        // into close(PARAM_52).
        if (index == 0)
            return 1;

        // now we can read the frame
        boolean inEscape = false;
        boolean endFrameReceived = false;
        startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) <= timeout) {
            rxBuffSize[0] = 1;
            if (serialPort.read(recvBuff, rxBuffSize) != 0)
                return 1;

            byte tempByte = recvBuff[0];
            if (tempByte != ESCAPE_BYTE) {
                // A reply with more than 128 decoded bytes, counting both markers, fails rather
                // than overrunning rawDataObj.
                if (index >= rawDataObj.length)
                    return 1;
                index++;
                if (tempByte != FRAME_END) {
                    if (inEscape) {
                        rawDataObj[index - 1] = (short) (tempByte ^ 0x20);
                        inEscape = false;
                    } else {
                        rawDataObj[index - 1] = (short) (tempByte & 0xff);
                    }
                } else {
                    rawDataObj[index - 1] = (short) (tempByte & 0xff);
                    endFrameReceived = true;
                }
            } else {
                inEscape = true;
            }

            if (endFrameReceived)
                break;

            // The timer restarts after each byte that does not end the frame, so the 3-second
            // limit applies to the gap between bytes, not to the whole frame.
            startTime = System.currentTimeMillis();
            try {
                Thread.sleep(sendDelay);
            } catch (InterruptedException e) {
                return 1;
            }
        }

        // The size counts both the start marker and the end marker.
        rawDataSize[0] = index;
        return 0;
    }

    //解帧 回复报文的纠错,
    static long unframeCommand(byte[] cmdObj, IntHolder frameIndex) {
        byte[] frameObj = new byte[200];
        byte checksum = 0x00;
        int dataIndex = 0;

        // The reply must begin and end with 0x7e. For 7E b0 b1 p0 p1 p2 p3 ck 7E, the count is 9,
        // dataIndex becomes 7 and the payload length becomes 4.
        if (cmdObj[0] == FRAME_START && cmdObj[frameIndex.getCount() - 1] == FRAME_END) {
            for (int ii = 1; ii < frameIndex.getCount() - 1; ii++) {
                frameObj[dataIndex] = cmdObj[ii];
                dataIndex++;
            }
            // The two leading bytes after the start marker and the trailing checksum are excluded.
            // An empty payload, or a frame that is only markers, makes the count zero or negative
            // and returns 53.
            frameIndex.setCount(dataIndex - 3);
            if(frameIndex.getCount () <= 0)
                return 53;
            // The checksum is recomputed over every inner byte except the last one and must equal
            // that last byte, which matches the value frameCommand appends on send.
            checksum = computeChecksum(frameObj, dataIndex - 1);
            if (frameObj[dataIndex-1] != checksum)
                return 53;

            // The payload is shifted down past the two leading bytes, so callers read it from
            // index 0.
            for (int ii = 0; ii < frameIndex.getCount(); ii++)
                cmdObj[ii] = frameObj[ii + 2];
            return 0;
        }

        return 53;
    }


    static void setContext(Context cxt) {
        context = cxt;
    }

    static void setPortName(String name) {
        portName = name;
    }

    static void setUseDevice(boolean flag) {
        useDevice = flag;
    }

    static boolean isUseDevice() {
        return useDevice;
    }

    /**
     * The status bytes 0x02 and 0x04 both map to 3, and 0x06 maps to 1. Any other byte is returned
     * as its signed value, so 0x80 gives -128.
     */
    static long toErrorCode(byte errorCode) {
        final byte ERR_OK = 0x01;
        final byte ERR_NOTAG = (byte) 0x02;
        final byte ERR_AUTHEN = (byte) 0x04;
        final byte ERR_EXCEPTION = (byte) 0x06;

        switch (errorCode) {
            case ERR_OK:
                return 0;

            case ERR_NOTAG:
            case ERR_AUTHEN:
                return 3;

            case ERR_EXCEPTION:
                return 1;

            default:
                return errorCode;
        }
    }

    static long authenticate(short block, short mode, short dataSize,
                                     short keyLocation, byte[] key, byte[] data) {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }


        // declare variables
        IntHolder frameIndex = new IntHolder(0);
        byte[] frame = new byte[128];

        byte cmdSelector = 0x00;
        cmdSelector = ((block) > 15)
                ? CMD_NEG_115
                : CMD_NEG_117;

        // initialize command
        frameIndex.setCount(14);
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        frame[2] = CMD_NEG_46;
        frame[3] = cmdSelector;
        frame[4] = (byte) (mode & 0xff);
        frame[5] = (byte) (block & 0xff);
        frame[6] = (byte) (dataSize & 0xff);
        frame[7] = (byte) (keyLocation & 0xff);
        System.arraycopy(key, 0, frame, 8, 6);

        // send command and retrieve results
        long result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);
        if (result != 0)
            return result;

        // If dataSize is 0, this check never fails and nothing is copied.
        long error = (frameIndex.getCount() < dataSize) ? toErrorCode(
                frame[0]) : 0L;
        if (error != 0)
            return error;
        // data must hold at least dataSize bytes.
        System.arraycopy(frame, 0, data, 0, dataSize);
        return 0;
    }

    /**
     * Builds the same frame and applies the same reply checks as authenticate, byte for byte.
     */
    static long authenticateWithKey(short block, short mode, short dataSize,
                                         short keyLocation, byte[] key, byte[] data) {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }


        // declare variables
        IntHolder frameIndex = new IntHolder(0);
        byte[] frame = new byte[128];

        byte cmdSelector = 0x00;
        cmdSelector = ((block) > 15)
                ? CMD_NEG_115
                : CMD_NEG_117;

        // initialize command
        frameIndex.setCount(14);
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        frame[2] = CMD_NEG_46;
        frame[3] = cmdSelector;
        frame[4] = (byte) (mode & 0xff);
        frame[5] = (byte) (block & 0xff);
        frame[6] = (byte) (dataSize & 0xff);
        frame[7] = (byte) (keyLocation & 0xff);
        System.arraycopy(key, 0, frame, 8, 6);

        // send command and retrieve results
        long result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);
        if (result != 0)
            return result;

        long error = (frameIndex.getCount() < dataSize) ? toErrorCode(
                frame[0]) : 0L;
        if (error != 0)
            return error;
        System.arraycopy(frame, 0, data, 0, dataSize);
        return 0;
    }

    /**
     * 获取Mifare读卡器驱动版本
     */
    static long getVersion() {
        if (useDevice && context == null) {
            return -49135;
        }
        if (useDevice == false && StringUtil.isInvalid(portName)) {
            return -49135;
        }
        // declare variables
        long result = 0;
        IntHolder frameIndex = new IntHolder(0);
        byte[] frame = new byte[128];
        String value = "";

        frameIndex.setCount(4);

        // initialize command
        frame[0] = HEADER_BYTE;
        frame[1] = ZERO_BYTE;
        // The command is the four bytes FF 00 F3 00.
        frame[2] = CMD_NEG_13;
        frame[3] = ZERO_BYTE;
        result = transceive(portName, frame, frameIndex, COMMAND_TIMEOUT);
        if (result != 0)
            return result;
        // The whole reply payload is decoded as text. The driver counts as present only when that
        // text contains CARD_NAME, and otherwise PARAM_57 (57) is returned.
        value = AsciiDecoder.decode(frame, frameIndex.getCount());
        Log.d(TAG, "Version = " + value);
        if (value.indexOf(CARD_NAME) >= 0)
            return 0;
        else
            return PARAM_57;
    }
    static String getPortName() {
        return portName;
    }
}
