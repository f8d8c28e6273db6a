package com.selvetra.ks;

import app.auth.ProtocolLabels;

public class KSNative {
	private static KSNative instance = null;
	
	public static KSNative getInstance() {
		if(instance == null)
			instance = new KSNative();
		return instance;
	}
	
	private KSNative(){}

	// Loads the native core from the configured path if one is set, otherwise from the default library path.
	static {
		String libraryPath = ProtocolLabels.libraryPath;
		if((libraryPath != null) && (!libraryPath.equals("")))
			System.load(ProtocolLabels.libraryPath);
		else
			System.loadLibrary("KeySharp_Android_Core");
	}
	
	
	public native int getDHPubKey(byte[] pPubKey);
	public native int getDHK(byte[] pPubKey, byte[] pPriKey);
	public native int icrpcore(byte[] pciSeedInfo, byte[] pciBuff, byte[] pciOut, byte[] piOutSize, int iAlgoId);
	public native int icrpcore2(byte[] pciSeedInfo, byte[] pciBuff, byte[] pciOut, byte[] piOutSize, int iAlgoId);
	
}
