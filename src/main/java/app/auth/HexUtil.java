package app.auth;

/**
 * This class is used for Hex-related information
 * 
 */
public abstract class HexUtil{
	/**
	 * Format bytes as hex digits.
	 * @param array bytes to format
	 * @param upperCaseFlag 0 for lower-case digits, anything else for upper-case
	 * @param spaceFlag 1 to separate the bytes with spaces
	 * @return hex string
	 */
	public static String formatHexDump(byte[] array, int upperCaseFlag, int spaceFlag) {
    	int length = array.length,
	    width = 16;
	    StringBuffer lineBuffer;
	    int block = (length / width);
	    int lineLimit;
	    int c1, c2;
	    StringBuffer outBuffer = new StringBuffer(256);
	    
	    for (int i = 0; i <= block; i++) {
	        lineBuffer = new StringBuffer(83);
	        int blockIndex = i*width;
	        lineLimit = Math.min(width, length-blockIndex);
	        for (int j = 0; j < lineLimit; j++) {
	            c1 = (array[blockIndex+j] >> 4) & 0xF;
	            c2 = (array[blockIndex+j] & 0xF);
	            
	            if (upperCaseFlag == 0) {
	                lineBuffer.append(
	                        Character.toLowerCase(ByteUtils.digitFor(c1, 16))
	                );
	                lineBuffer.append(Character.toLowerCase(ByteUtils.digitFor(c2, 16)));
	            } else {
	                lineBuffer.append(
	                		Character.toUpperCase(ByteUtils.digitFor(c1, 16))
	                );
	                lineBuffer.append(Character.toUpperCase(ByteUtils.digitFor(c2, 16)));
	            }
	            
	            if (spaceFlag == 1 && blockIndex + j != length - 1) {
	                lineBuffer.append(" ");
	            }
	        }
	        outBuffer.append(lineBuffer.toString());
	    }
	    
	    return outBuffer.toString();
    }
	
	public static String hexString(byte[] array){
		return formatHexDump(array, 0, 0);
	}
}
