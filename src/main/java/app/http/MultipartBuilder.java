/*
 * Lays out a multipart/form-data body for HttpTask's multi-file upload: a header per file, text
 * parts from a map and a closing boundary, all split by one fixed boundary string. The caller
 * writes filePartHeader, the raw file bytes and lineBreak for each file, then textPartsBody.
 * contentLength adds up those same pieces so that the Content-Length header matches the bytes
 * written. filePaths and fieldNames are parallel lists indexed alike, and they must be set before
 * contentLength or filePartHeader is called.
 */
package app.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultipartBuilder {
    protected HashMap textFields;
    protected ArrayList filePaths;              // ArrayList<String> - 파일 여러개 담기
    protected ArrayList fieldNames;             // ArrayList<String> - 각 파일당 form의 name값 설정

    public String boundary() {
        return "*****-------------------*****";
    }

    /**
     * For each file, adds the header's character count (it is written with writeBytes, one byte
     * per char), the file length and the two-byte line break, then the UTF-8 byte count of
     * textPartsBody. Example: a 100-byte file with an H-character header adds H + 102. Null paths
     * are skipped, matching multiUpload.
     */
    public int contentLength() throws UnsupportedEncodingException {
        int res = 0;

        // each file part: header, file bytes and trailing line break
        for (int i = 0; i < this.filePaths.size(); i++) {
            if (this.filePaths.get(i) != null) {
                res += filePartHeader(i).length() +
                            ((int)new File((String)this.filePaths.get(i)).length()) +
                            lineBreak().length();
            }
        }

        res += this.textPartsBody().getBytes("UTF-8").length;
        return res;
    }

    public String textPartsBody() throws UnsupportedEncodingException {
        String ret = "";

        if (this.textFields != null) {
            // Iterates over a copy of the map; HashMap order decides the part order, and null
            // values are left out.
            HashMap clone = (HashMap) this.textFields.clone();
            for (Map.Entry entry : (Set<Map.Entry>) clone.entrySet()) {
                if (entry.getValue() != null) {
                    ret += "--" + this.boundary() + lineBreak();
                    ret += "Content-Disposition: form-data; name=\"" + (String) entry.getKey() + "\"" + lineBreak();
                    ret += lineBreak();
                    // Values go as they are; the text parts are written and counted as UTF-8.
                    ret += (String) entry.getValue() + lineBreak();
                }
            }
        }
        // The closing boundary is always appended, so a null or empty map still ends the body
        // correctly.
        ret += "--" + this.boundary() + "--" + lineBreak();
        return ret;
    }

    public String lineBreak() {
        return "\r\n";
    }

    public String filePartHeader(int index) {
        String ret = "";

        File imageFileToUpload = new File((String) this.filePaths.get(index));
        ret += "--" + this.boundary() + lineBreak();
        // fieldNames must hold an entry at every index used in filePaths.
        ret += "Content-Disposition: form-data; name=\"" + (String) this.fieldNames.get(index) + "\";filename=\"" + imageFileToUpload.getName() + "\"" + lineBreak();
        ret += lineBreak();

        return ret;
    }

    public void setTextFields(HashMap textFields) {
        this.textFields = textFields;
    }

    public void setFilePaths(ArrayList filePaths) {
        this.filePaths = filePaths;
    }

    public void setFieldNames(ArrayList fieldNames) {
        this.fieldNames = fieldNames;
    }
}
