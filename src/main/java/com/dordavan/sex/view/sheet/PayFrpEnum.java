/*
 * Lists the selectable payment card types, each with a numeric id, a code string and a display
 * label. Lookup by id scans the constants in order and returns null when none matches;
 * getSelectors turns every constant except DEFAULT, in declaration order, into a blue SheetItem.
 */
package com.dordavan.sex.view.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持的支付类型
 * 
 */

public enum PayFrpEnum {
	DEFAULT(0, "ERRO", "错误"), SZX(1, "SZX", "神州行"), 
	UNICOM(2, "UNICOM", "联通卡"), TELECOM(3, "TELECOM", "电信卡"),
	SNDACARD(4, "SNDACARD","盛大卡"),ZHENGTU(5, "ZHENGTU","征途卡"),QQCARD(6,"QQCARD","Q币卡"),JIUYOU(7,"JIUYOU","久游卡"),
	NETEASE(8,"NETEASE","网易卡"),WANMEI(9,"WANMEI","完美卡"),SOHU(10,"SOHU","搜狐卡"),YPCARD(11,"YPCARD","易宝e卡通"),
	JUNNET(12,"JUNNET","骏网一卡通"),ZONGYOU(13,"ZONGYOU","纵游一卡通"),TIANXIA(14,"TIANXIA","天下一卡通"),TIANHONG(15,"TIANHONG","天宏一卡通");
	private PayFrpEnum(Integer id, String frpid, String name) {
		this.id=id;
		this.frpid=frpid;
		this.name=name;
	}

	public Integer id;
	public String frpid;
	public String name;

	public static PayFrpEnum getFrpEnumById(Integer id) {
		for (PayFrpEnum enu : PayFrpEnum.values()) {
			if (enu.id == id)
				return enu;
		}
		return null;
	}
	/**
	 * DEFAULT is skipped, so the list has 15 entries, for ids 1 to 15.
	 */
	public static List<SheetItem> getSelectors() {
		List<SheetItem> datas=new ArrayList<SheetItem>();
		for (PayFrpEnum enu : PayFrpEnum.values()) {
			if (enu!=DEFAULT)
				datas.add(new SheetItem(enu.frpid, enu.name,SheetItemColor.Blue));
		}
		return datas;
	}
}
