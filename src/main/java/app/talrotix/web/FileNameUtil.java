package app.talrotix.web;

public abstract class FileNameUtil {

    /**
     * 파일명에 쓸 수 없는 문자를 '_' 로 바꾼다.
     */
    public static String toSafeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
