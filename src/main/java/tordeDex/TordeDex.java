/*
 * Loads a platform-specific native codec library once, when the class initializes. Public wrappers
 * pass their arguments straight to the native functions and return the native result unchanged.
 * The static initializer records whether loading worked and whether the 32-bit library was chosen.
 * The decode wrappers use that flag to pick a 64-bit or 32-bit native entry point, or to skip the
 * call.
 */
package tordeDex;

import ralradex.tools.RxLogWriter;

public class TordeDex {

	/**
	 * Static, so every instance reports the same state; set only by the static initializer.
	 */
	private static boolean m_IsLoaded = false;
	private static boolean m_isWindows = false;
	/**
	 * Stays true on non-Windows systems, so those systems take the 64-bit decode paths.
	 */
	private static boolean m_is64bit = true;

    private final static String LIB_DCM_CODEC = "DcmCodecJ";
    private final static String LIB_DCM_CODEC64 = "DcmCodecJ_64";
    private final static String LIB_DCM_CODECOSX = "DcmCodecJ";

    static {
		String libName = LIB_DCM_CODEC64;
        String osArch = System.getProperty("os.arch");
        // Windows with an os.arch starting with "x86" gets DcmCodecJ, other Windows gets
        // DcmCodecJ_64, and every other operating system gets DcmCodecJ.
        if (System.getProperty("os.name").contains("Windows")) {
            m_isWindows = true;
            if ((osArch != null) && (osArch.toLowerCase().indexOf("x86") == 0)) {
                libName = LIB_DCM_CODEC;
                m_is64bit = false;
            }
        } else {
        	libName = LIB_DCM_CODECOSX;
        }

    	try {
			System.loadLibrary(libName);
			m_IsLoaded = true;
			System.out.println("Loaded libary " + libName);
		} catch (UnsatisfiedLinkError ex) {
			ex.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to load library " + libName, false);
			System.out.println("Could not load libary " + libName);
			m_IsLoaded = false;
		}
    }

	public boolean isLoaded() {
		
		return m_IsLoaded;
	}

    private native int AllocImageBuffer(long nLenFileBuffer);

    private native int FillImageBuffer(byte[] bufferArray, long nBufferSize);

    private native int CompressAndSaveBuffer(String stringFileName);

    private native int Encode(byte[] inBuffer, long nLen, String nameCompressed);

    private native int EncodeShort(short[] inBuffer, long nLen, String nameCompressed);

    private native int EncodeLS(byte[] inBuffer, long nLen, String nameCompressed);

    private native int EncodeUsingObjectArray(byte[][] inBuffer, long nLen, String nameCompressed);

    private native int Decode(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize);
    private native long DecodeToFile(byte[] inBuffer, long nLen, String stringFileName, int useLogFile);
    private native int Decode32(byte[] inBuffer, int iLen, byte[] outBuffer, int iBufSize);

    private native int DecodeLS(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize);

  	public int allocImageBuffer(long nLenFileBuffer)
  	{
  		return AllocImageBuffer(nLenFileBuffer);
  	}

	public int fillImageBuffer(byte[] bufferArray, long nBufferSize)
	{
		return FillImageBuffer(bufferArray, nBufferSize);
	}

	public int compressAndSaveBuffer(String stringFileName)
	{
		return CompressAndSaveBuffer(stringFileName);
	}

  	/**
  	 * The int length widens to the native method's long parameter.
  	 */
  	public int encode(byte[] inBuffer, int nLen, String nameCompressed)
  	{
  		int nRet = Encode(inBuffer, nLen, nameCompressed);
        
        return nRet;
  	}

    public int encodeWithObjectArray (byte[][] inBuffer, long nLen, String nameCompressed) throws Exception {
        int nRet = EncodeUsingObjectArray(inBuffer, nLen, nameCompressed);

        return nRet;
    }

	public int encodeLS(byte[] inBuffer, int nLen, String nameCompressed)
	{
		int nRet = EncodeLS(inBuffer, nLen, nameCompressed);
		
		return nRet;
	}

    // Only available with the 64-bit library; returns -1 otherwise
    public long decodeToFile(byte[] inBuffer, long nLen, String stringFileName, int useLogFile) throws Exception
    {
   		long nRet = -1;

        if (m_is64bit)
        {
    		nRet = DecodeToFile(inBuffer, nLen, stringFileName, useLogFile);
        }

    	return nRet;
    }

    public int decodeJ(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize) throws Exception
    {
    	int nRet;

        if (m_is64bit)
        {
    		nRet = Decode(inBuffer, nLen, outBuffer, nBufOutSize);
        }
        else
        {
            // These casts keep only the low 32 bits, so Decode32 receives different values for
            // lengths of 2^31 or more.
            int iLen = (int) nLen;
            int iBufSize = (int) nBufOutSize;
        	nRet = Decode32(inBuffer, iLen, outBuffer, iBufSize);
        }

    	return nRet;
    }

    public int decodeLS(byte[] inBuffer, long nLen, byte[] outBuffer, long nBufOutSize)
    {
        int nRet = DecodeLS(inBuffer, nLen, outBuffer, nBufOutSize);

        return nRet;
    }


}
