/*
 * Reads the whole response body, parses it as JSON and returns a PushResponse holding resultCode
 * and the data field converted to plain Java values.
 */
package json;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import parser.ResponseParser;
import response.PushResponse;

/**
 * smartpush 서버 응답 {"resultCode": "...", "data": ...} 을 PushResponse 로 바꾼다.
 * data 의 객체는 HashMap, 배열은 ArrayList 가 된다.
 */
public class JsonResponseParser implements ResponseParser {

	@Override
	public Object parse(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		// Copies the stream in 1 KB chunks until its end. The stream is not closed here, so the
		// caller keeps ownership of it.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		// A missing resultCode gives null, and a missing data field also gives null through
		// toJava.
		return new PushResponse(json.optString("resultCode", null), toJava(json.opt("data")));
	}

	private Object toJava(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// JSON null becomes Java null, so maps and lists may hold nulls. Strings, numbers and
		// booleans pass through as org.json returns them.
		return value == JSONObject.NULL ? null : value;
	}
}
