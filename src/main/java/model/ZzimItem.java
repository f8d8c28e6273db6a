/*
 * Immutable value holder that is filled once through its eight-argument constructor and read back
 * through plain getters, with no setters or behaviour of its own.
 */
package model;

/**
 * 찜 목록(JJIMINFO) 한 행.
 */
public class ZzimItem {

    private final String stcode;
    private final String certType;
    private final String isPublic;
    private final String typeCode;
    private final String name;
    private final String phone;
    private final String address;
    private final String certNumber;

    /**
     * All eight arguments are Strings, so swapping two of them, such as phone and address, still
     * compiles without any warning.
     */
    public ZzimItem(String stcode, String certType, String isPublic, String typeCode, String name, String phone,
                    String address, String certNumber) {
        this.stcode = stcode;
        this.certType = certType;
        this.isPublic = isPublic;
        // Only typeCode is normalised: a null argument becomes "", so getTypeCode never returns
        // null. Every other field is kept exactly as passed and may be null.
        this.typeCode = typeCode == null ? "" : typeCode;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.certNumber = certNumber;
    }

    public String getStcode() { return stcode; }

    /** 신규인증 / 재인증 / 미인증 */
    public String getCertType() { return certType; }

    /** 공공 여부 "Y" / "N" */
    public String isPublic() { return isPublic; }

    /** 시설 유형 코드 ("0101" ...) */
    public String getTypeCode() { return typeCode; }

    public String getName() { return name; }

    public String getPhone() { return phone; }

    public String getAddress() { return address; }

    public String getCertNumber() { return certNumber; }
}
