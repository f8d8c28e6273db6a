/*
 * Parses a '#'-separated string such as "h#80#81#443#s" into a host, three ports and a site code,
 * plus an optional sixth field. getPort returns the fourth field, the sslPort, which is 443 here.
 */
package app.ars;

public class ServerAddress {
    /**
     * The "" default never survives construction, because dexVersion is always reassigned, to null
     * unless a sixth field is read.
     */
    private String ip,siteCode,dexVersion="";
    private int port,updatePort,sslPort;

    public ServerAddress(String str){
        // A null str throws NullPointerException here, before the try, so it is not wrapped.
        String[] tokens = str.split("#");

        try {
            String ip = tokens[0];
            int port = Integer.valueOf(tokens[1]);
            int updatePort = Integer.valueOf(tokens[2]);
            int sslPort = Integer.valueOf(tokens[3]);
            String siteCode = tokens[4];
            String dexVersion = null;
            // The sixth token is kept only when there are seven or more tokens; with exactly six
            // it is ignored.
            if (tokens.length > 6) {
                dexVersion = tokens[5];
            }

            this.ip=ip;
            this.port=port;
            this.updatePort=updatePort;
            this.sslPort=sslPort;
            this.siteCode=siteCode;
            this.dexVersion=dexVersion;

        } catch (Exception ex) {
            // A missing token or a non-numeric port ends up here, with the whole input in the
            // message.
            throw new IllegalArgumentException("check it param:"+str);
        }
    }
    public String getHost(){
        return ip;
    }
    /**
     * Returns sslPort, not port.
     */
    public int getPort(){
        return sslPort;
    }



    @Override
    public String toString() {
        return "ConnectionInfoVo{" +
                "mIp='" + ip + '\'' +
                ", mPort=" + port +
                ", mUpdatePort=" + updatePort +
                ", mSslPort=" + sslPort +
                ", mSiteCode=" + siteCode +
                ", mDexVersion='" + dexVersion + '\'' +
                '}';
    }
}
