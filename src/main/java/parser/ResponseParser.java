package parser;

import java.io.InputStream;

/**
 * HTTP 응답 본문을 결과 객체로 바꾼다.
 */
public interface ResponseParser {
	Object parse(InputStream in) throws Exception;
}
