/*
 * Reads and writes the big-endian fields of Simple Voice Chat packets. Each instance works one
 * way: the no-argument constructor makes a writer over a growing byte stream, and the array
 * constructor makes a reader with a cursor, so reads on a writer or writes on a reader hit a null
 * field. Every read checks the remaining length first and throws IllegalArgumentException on
 * truncation, and length-prefixed arrays and strings use a VarInt prefix of 7-bit groups.
 */
package team.avion.adapter.simplevoicechat.net;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SimpleVoiceChatBuffer {
    private final ByteArrayOutputStream output;
    private final byte[] input;
    /**
     * Offset of the next unread byte in input; starts at 0 and is advanced by every read.
     */
    private int index;

    public SimpleVoiceChatBuffer() {
        this.output = new ByteArrayOutputStream();
        this.input = null;
    }

    public SimpleVoiceChatBuffer(byte[] input) {
        this.output = null;
        this.input = input;
    }

    public int readInt() {
        require(4);
        // ByteBuffer defaults to big-endian, so bytes 00 00 01 00 read as 256.
        int value = ByteBuffer.wrap(input, index, 4).getInt();
        index += 4;
        return value;
    }

    public long readLong() {
        require(8);
        long value = ByteBuffer.wrap(input, index, 8).getLong();
        index += 8;
        return value;
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public byte readByte() {
        require(1);
        return input[index++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public UUID readUuid() {
        // Arguments evaluate left to right, so the first eight bytes become the most significant
        // half, matching writeUuid.
        return new UUID(readLong(), readLong());
    }

    public byte[] readBytes(int length) {
        require(length);
        byte[] result = new byte[length];
        System.arraycopy(input, index, result, 0, length);
        index += length;
        return result;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // A negative length, which a five-byte VarInt with the top bit set can produce, is
        // rejected along with anything over maxLength before any copy.
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("Invalid byte array length " + length);
        }
        return readBytes(length);
    }

    public String readUtf(int maxChars) {
        int length = readVarInt();
        // UTF-8 needs at most four bytes per Java char, so the byte length is bounded by maxChars
        // * 4 before decoding and the char count is checked again after.
        if (length < 0 || length > maxChars * 4) {
            throw new IllegalArgumentException("Invalid UTF-8 length " + length);
        }
        String result = new String(readBytes(length), StandardCharsets.UTF_8);
        if (result.length() > maxChars) {
            throw new IllegalArgumentException("String length exceeds " + maxChars);
        }
        return result;
    }

    public int readVarInt() {
        int value = 0;
        int bytes = 0;
        byte currentByte;
        do {
            currentByte = readByte();
            // Low 7 bits of each byte, least significant group first; bytes AC 02 give 0x2C | (2
            // << 7) = 300.
            value |= (currentByte & 127) << (bytes++ * 7);
            if (bytes > 5)
                throw new IllegalArgumentException("VarInt too big");
        } while ((currentByte & 128) == 128);
        return value;
    }

    public int readableBytes() {
        return input.length - index;
    }

    public void writeInt(int value) {
        write(ByteBuffer.allocate(4).putInt(value).array());
    }

    public void writeLong(long value) {
        write(ByteBuffer.allocate(8).putLong(value).array());
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public void writeByte(int value) {
        output.write(value);
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeUuid(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
    }

    public void writeBytes(byte[] value) {
        write(value);
    }

    public void writeByteArray(byte[] value) {
        writeVarInt(value.length);
        writeBytes(value);
    }

    public void writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    public void writeVarInt(int value) {
        // Loops while any bit above the low seven remains; the unsigned shift lets a negative
        // value finish after five bytes.
        while ((value & -128) != 0) {
            writeByte((value & 127) | 128);
            value >>>= 7;
        }
        writeByte(value);
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }

    private void write(byte[] value) {
        output.write(value, 0, value.length);
    }

    private void require(int bytes) {
        if (readableBytes() < bytes) {
            throw new IllegalArgumentException("Unexpected end of Simple Voice Chat packet");
        }
    }
}
