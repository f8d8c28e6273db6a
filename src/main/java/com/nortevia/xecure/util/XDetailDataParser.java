package com.nortevia.xecure.util;

import java.util.ArrayList;

/**
 * 코어 결과 문자열(줄마다 한 항목, 필드는 탭 구분)을 XDetailData 목록으로 변환
 */
public class XDetailDataParser {

	public static ArrayList<XDetailData> parse(String data, int type) {
		return parse(data, type, -1);
	}

	public static ArrayList<XDetailData> parse(String data, int type, int mediaID) {
		ArrayList<XDetailData> list = new ArrayList<XDetailData>();
		if (data == null) return list;
		for (String line : data.split("\n")) {
			if (line.length() == 0) continue;
			list.add(new XDetailData(line.split("\t", -1), type, mediaID));
		}
		return list;
	}
}
