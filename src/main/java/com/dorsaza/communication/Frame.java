/*
 * Models one packet sent to or received from the device and serializes it for a USB write. The
 * length byte equals the data size plus 3, which is also the checksum's index, so the serialized
 * array holds length + 2 bytes.
 */
package com.dorsaza.communication;

/**
 * 约定的一包数据格式<br>
 * 
 * 帧头(1 byte)/长度(1 byte)/控制字(1 byte)/数据(len byte)/校验和(1 byte)/帧尾(1 byte)<br>
 * ---------------------------------------------------------------------------------------<br>
 * <formula>
 * <variable>AA</variable> <variable>...</variable>
 * <variable>校验数</variable> <variable>55</variable>
 * </formula>
 * 
 */
public class Frame {

	private static final byte FRAME_HEAD = (byte) 0xAA;
	private static final byte FRAME_REAR = (byte) 0x55;

	private byte length;
	private byte controlword;
	private byte[] data;

	/**
	 * W_ codes are sent by the host; R_ codes are matched in replies by ProtocolUtil.
	 */
	public static final class Control {

		public static final byte W_AUTH                  			= (byte) 0x09;
		// 授权确认
		public static final byte W_AUTH_CONFORM  					= (byte) 0x0A;
		public static final byte W_READ_DATA            			= (byte) 0x04;
		
		
		public static final byte R_AUTH						  	 	= (byte) 0x89;
		// 授权成功
		public static final byte R_AUTH_SUCESS 						= (byte) 0x8A;
		//授权失败
		public static final byte R_AUTH_FAILED 						= (byte) 0x4A;
		
		public static final byte R_READ_DATA 						= (byte) 0x86;
		
	}

	public byte getLength() {
		return length;
	}

	public byte getControlword() {
		return controlword;
	}

	public byte[] getData() {
		if (null != data)
			return data.clone();
		else
			return null;
	}

	/**
	 * 初始化一个数据包
	 * 
	 * @param controlword
	 * @param data
	 */
	public Frame(byte controlword, byte[] data) {
		// Example: with no data, length is 3 and toByteArray gives 5 bytes: head, 3, control word,
		// checksum, rear.
		length = null == data ? (byte) 3 : (byte) (data.length + 3);
		this.controlword = controlword;
		this.data = data;
	}

	/**
	 * 获取字节流
	 * 
	 * @return 字节流
	 */
	public byte[] toByteArray() {
		byte validate = (byte) (length ^ controlword);
		byte[] result = new byte[length + 2];
		result[0] = FRAME_HEAD;
		result[1] = length;
		result[2] = controlword;
		if (null != data) {

			// Copies data.length bytes, since length - 3 equals data.length.
			for (int i = 3; i < length; i++) {
				result[i] = data[i - 3];
				validate ^= result[i];
			}

		}
		result[length] = validate;
		result[length + 1] = FRAME_REAR;
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		byte [] array = toByteArray();
		for(int n = 0; n < array.length; n++)
		{
			// Example: a W_AUTH frame with no data prints "0xaa 0x03 0x09 0x0a 0x55 ", because
			// 0x03 XOR 0x09 is 0x0a.
			sb.append(String.format("0x%02x ", array[n]));
		}
		return sb.toString();

	}
}
