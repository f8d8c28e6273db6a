/*
 * Parses a DER-encoded name. The constructor reads the outer SEQUENCE header, and parseAll walks
 * its contents one SET at a time through parseAttribute. parseAttribute matches the attribute OID
 * against OidConstants and stores the string value in the matching field. buildDn then renders cn,
 * ou, o and c into dnBytes. A repeated attribute overwrites the earlier value, except ou values,
 * which are appended, up to ten.
 */
package app.auth;

public class DistinguishedName {
   public byte[] organization;
   public byte[] country;
   public byte[] title;
   public byte[] uid;
   public byte[] commonName;
   public byte[] serialNumber;
   public byte[] locality;
   public byte[] street;
   public byte[] emailAddress;
   public byte[] dnQualifier;
   /**
    * Fixed room for ten ou values; ouCount is both the next free slot and the number filled.
    */
   public byte[][] organizationalUnits = new byte[10][];
   public int ouCount;
   private byte[] dnBytes;
   /**
    * Total encoded size of the name, header included, as set by the constructor.
    */
   private int encodedLength;

   public DistinguishedName(byte[] data, int start) throws RecordException {
      ParseResult header = DerReader.readSequence(data, start);
      int contentLength = header.length;
      // header.offset is the size of the tag and length bytes, so this is the first content byte.
      int contentStart = header.offset + start;
      // Example: a two-byte header at start 0, with parseAll consuming 48 bytes, gives
      // contentStart 2 and a stored length of 2 + 48 - 0 = 50.
      this.setLength(contentStart + this.parseAll(data, contentStart, contentLength) - start);
      this.buildDn();
   }

   public int getLength() {
      return this.encodedLength;
   }

   // parses one SET { SEQUENCE { OID, value } } and returns the bytes consumed
   public int parseAttribute(byte[] data, int start) throws RecordException {
      ParseResult set = DerReader.readSet(data, start);
      int setHeader = set.offset;
      int sequenceStart = start + setHeader;
      // The returned count comes only from the SET header and its length, so the caller moves past
      // the whole SET whether or not the OID was recognised.
      int consumed = setHeader + set.length;
      // Skips the inner SEQUENCE header so pos lands on the attribute type; each branch treats 0
      // from mismatchPosition as a match.
      int pos = sequenceStart + DerReader.readSequence(data, sequenceStart).offset;
      if (DerReader.mismatchPosition(OidConstants.country, 0, data, pos, OidConstants.country.length) == 0) {
         pos += OidConstants.country.length;
         this.country = this.readRdnValue(data, pos);
         // The + 2 steps over the value's tag byte and a single length byte.
         pos += this.country.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.organization, 0, data, pos, OidConstants.organization.length) == 0) {
         pos += OidConstants.organization.length;
         this.organization = this.readRdnValue(data, pos);
         pos += this.organization.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.organizationalUnit, 0, data, pos, OidConstants.organizationalUnit.length) == 0) {
         pos += OidConstants.organizationalUnit.length;
         // Checked before storing, so an eleventh ou raises RecordException instead of writing
         // past the ten-slot array.
         if (this.ouCount >= 10) {
            throw new RecordException("ou count is larger than 10");
         }
         this.organizationalUnits[this.ouCount] = this.readRdnValue(data, pos);
         pos += this.organizationalUnits[this.ouCount].length + 2;
         ++this.ouCount;
      } else if (DerReader.mismatchPosition(OidConstants.commonName, 0, data, pos, OidConstants.commonName.length) == 0) {
         pos += OidConstants.commonName.length;
         this.commonName = this.readRdnValue(data, pos);
         pos += this.commonName.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.locality, 0, data, pos, OidConstants.locality.length) == 0) {
         pos += OidConstants.locality.length;
         this.locality = this.readRdnValue(data, pos);
         pos += this.locality.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.street, 0, data, pos, OidConstants.street.length) == 0) {
         pos += OidConstants.street.length;
         this.street = this.readRdnValue(data, pos);
         pos += this.street.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.emailAddress, 0, data, pos, OidConstants.emailAddress.length) == 0) {
         pos += OidConstants.emailAddress.length;
         this.emailAddress = this.readRdnValue(data, pos);
         pos += this.emailAddress.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.title, 0, data, pos, OidConstants.title.length) == 0) {
         pos += OidConstants.title.length;
         this.title = this.readRdnValue(data, pos);
         pos += this.title.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.serialNumber, 0, data, pos, OidConstants.serialNumber.length) == 0) {
         pos += OidConstants.serialNumber.length;
         this.serialNumber = this.readRdnValue(data, pos);
         pos += this.serialNumber.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.uid, 0, data, pos, OidConstants.uid.length) == 0) {
         pos += OidConstants.uid.length;
         this.uid = this.readRdnValue(data, pos);
         pos += this.uid.length + 2;
      } else if (DerReader.mismatchPosition(OidConstants.dnQualifier, 0, data, pos, OidConstants.dnQualifier.length) == 0) {
         pos += OidConstants.dnQualifier.length;
         this.dnQualifier = this.readRdnValue(data, pos);
         pos += this.dnQualifier.length + 2;
      } else {
         // An unknown attribute type is skipped and every field stays unchanged.
         return consumed;
      }

      return consumed;
   }

   public int parseAll(byte[] data, int start, int length) throws RecordException {
      int consumed = 0;

      // The do-while parses at least one SET even when length is 0. It stops once consumed reaches
      // or passes length, so the result can exceed length if the last SET runs past the content.
      do {
         consumed += this.parseAttribute(data, start + consumed);
      } while(consumed < length && consumed >= 0);

      return consumed;
   }

   public void buildDn() {
      // Builds for example cn=Server,ou=Dev,o=Org,c=US. A missing field appends the word null,
      // because StringBuffer.append(String) writes a null that way.
      StringBuffer dn = new StringBuffer();
      dn.append("cn=");
      dn.append(text(this.commonName));
      dn.append(',');

      for(int i = 0; i < this.ouCount; ++i) {
         dn.append("ou=");
         dn.append(text(this.organizationalUnits[i]));
         dn.append(',');
      }

      dn.append("o=").append(text(this.organization)).append(',');
      dn.append("c=").append(text(this.country));
      // getBytes with no argument uses the platform default charset.
      this.dnBytes = dn.toString().getBytes();
   }

   private static String text(byte[] value) {
      return value == null ? null : new String(value);
   }

   public void setLength(int length) {
      this.encodedLength = length;
   }

   public byte[] readRdnValue(byte[] data, int pos) throws RecordException {
      // Accepted tags are the ASN.1 string types PrintableString (19), UTF8String (12), IA5String
      // (22) and T61String (20).
      byte tag = data[pos];
      ++pos;
      if (tag != 19 && tag != 12 && tag != 22 && tag != 20) {
         throw new RecordException("Invalid RDN tag");
      } else {
         int length = data[pos] & 0xFF;
         ++pos;
         // In the long form the low seven bits say how many big-endian length bytes follow, so
         // 0x81 0xC8 yields 200; in the short form the byte itself, 0 to 127, is the length.
         if (length > 0x7F) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; ++i) {
               length = (length << 8) | (data[pos] & 0xFF);
               ++pos;
            }
         }
         byte[] value = new byte[length];
         System.arraycopy(data, pos, value, 0, length);
         return value;
      }
   }
}
