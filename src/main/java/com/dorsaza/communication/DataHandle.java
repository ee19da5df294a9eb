/*
 * Connects protocol frames to one shared static core. It extracts the auth cipher, derives the
 * confirm payload, feeds reading frames into the core and reads the computed values back. Samples
 * from every caller accumulate in the same core until resetData clears it.
 */
package com.dorsaza.communication;

import com.dorsaza.eox.core.DorsazaCore;
import com.dorsaza.util.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class DataHandle
{
	private static final String TAG = DataHandle.class.getSimpleName();
    private static DorsazaCore core = DorsazaCore.getInstance();

	// AES初始密钥
	private static final byte[] KEY =  {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
										(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
	// AES初始向量
	private static final byte[] INIT_VECTOR = {	(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00, 
												(byte)0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x00,(byte)0x00,(byte)0x00 };
	public static byte[] getAuth(Frame frame)
	{
		return ProtocolUtil.auth(frame);
	}

	public static boolean getAuthConfirm(Frame frame)
	{
		return ProtocolUtil.authConfirm(frame);
	}

	/**
	 * Decrypts the device's cipher with the fixed AES key and IV through AESCrypt and returns the
	 * first 8 bytes; for example, 16 decrypted bytes give bytes 0 to 7. It returns null if
	 * decryption throws.
	 */
	public static byte[] getSecretKeySpec(byte [] receivedCipher)
	{
		SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
		byte [] decrypted = null;
		byte [] toSend = null;
		try
		{
			decrypted = AESCrypt.decrypt(keySpec, INIT_VECTOR, receivedCipher);
		} 
		catch (GeneralSecurityException e)
		{
			e.printStackTrace();
			decrypted = null;
		}
		if (null != decrypted)
		{
			toSend = Arrays.copyOfRange(decrypted, 0, 8);
		}
		return toSend;
	}

	public static void putDataIntoCore(Frame frame)
	{	 
		// getTestData returns null for any frame that is not a 4-byte reading, so such frames add
		// nothing to the core.
		double[] out = ProtocolUtil.getTestData(frame);
		if (out != null)
		{
            core.putData(out[0], out[1]);
		}
	}

	public static double getAcIr()
	{
		return core.getLastACIR();
	}

	public static double getAcRed()
	{
		return core.getLastACRed();
	}

	public static double getHeartRate() 
	{
		return core.getHeartRate();
	}

	public static double getPiIr()
	{
		return core.getPiIr();
	}

	public static double getBreatheRate()
	{
		return core.getBreatheRate();
	}

	public static double getSpo2()
	{
        return core.getSPO2();
	}

	public static int getState()
	{
        return core.getState();
	}

	// 重置
	public static void resetData()
	{
        core.reset();
	}
}
