package app.talrotix.web;

public abstract class LogBuilder {
    /**
     * 메시지를 로그로 남기고 prefix 로 시작하는 다음 줄을 돌려준다.
     */
    public static StringBuilder logAndStart(int priority, Throwable t, String message, Object[] args, String prefix) {
        AppLog.log(priority, t, message, args);
        return new StringBuilder(prefix);
    }
}
