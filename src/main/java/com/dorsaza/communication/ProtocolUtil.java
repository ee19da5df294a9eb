/*
 * Builds the command packets the host sends and interprets reply frames by their control word.
 * Each generator wraps a Frame and returns its serialized bytes.
 */
package com.dorsaza.communication;

/**
 * 协议的一个简单实现
 * 
 * 
 */
public class ProtocolUtil {
	
	private static final String TAG = ProtocolUtil.class.getSimpleName();

	/**
	 * 读取测试数据
	 * 
	 * @param frame
	 * @return 2个浮点数，格式不符时返回null
	 */
	
	public static double[] getTestData(Frame frame) {
		byte[] in = frame.getData();
		byte ctl = frame.getControlword();
		double[] out = new double[4];
		// Only an R_READ_DATA frame with exactly four data bytes yields values.
		if (ctl == Frame.Control.R_READ_DATA && in.length == 4) {

			// Each pair is read as an unsigned little-endian 16-bit value; for example, bytes 0x34
			// 0x12 give 0x1234 = 4660. Only out[0] and out[1] are filled.
			out[0] = (0xFF & in[0]) + ((0xFF & in[1]) << 8);
			out[1] = (0xFF & in[2]) + ((0xFF & in[3]) << 8);
			return out;
		}
		return null;

	}

	/**
	 * 用于从帧中读取初始授权密文
	 * @param frame
	 * @return 返回帧中的密文，若返回null，判定为验证失败
	 */
	public static byte[] auth(Frame frame)
	{
		byte [] in = frame.getData();
		byte ctl = frame.getControlword();
		if (ctl == Frame.Control.R_AUTH)
		{
			return in;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * 用于读取授权确认字符
	 * @param frame
	 * @return 若返回真，判定为授权通过，否则授权失败
	 */
	public static boolean authConfirm(Frame frame)
	{
		byte ctl = frame.getControlword();
		if (ctl == Frame.Control.R_AUTH_SUCESS)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 
	 * @return 生成读取测试数命令
	 */
	public final static byte[] genTestCommannd() {

		Frame frame = new Frame(Frame.Control.W_READ_DATA, null);
		return frame.toByteArray();
	}

	public final static byte[] genAuthCommand() {
		
		Frame frame = new Frame(Frame.Control.W_AUTH, null);
		return frame.toByteArray();
	}

	/**
	 * A null argument gives a confirm frame with no data.
	 */
	public final static byte[] genAuthConfirmCommand(byte[] encripted) {
		
		Frame frame = new Frame(Frame.Control.W_AUTH_CONFORM, encripted);
		return frame.toByteArray();
		 
	}
}
