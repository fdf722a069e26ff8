/*
 * Translates profile fields between the integer codes used as selection positions and their
 * display strings, and copies profile fields between two UserInfo objects. Each code-to-text
 * method indexes a fixed table. The text-to-code methods for religion, blood type and education
 * look up the same strings, so the two directions round-trip. Unknown input falls back to 0, null
 * or a not-chosen label.
 */
package com.renrirex.ruanruo.utils;

import com.renrirex.ruanruo.info.UserInfo;

import java.util.HashMap;

public class PersonInfoUtil {
	/**
	 * Overwrites 24 profile properties of to with the values read from from, one setter per
	 * getter; properties not listed here are not set by this method.
	 */
	public static void copyInfo(UserInfo to, UserInfo from){
		to.setProvince(from.getProvince());
		to.setCity(from.getCity());
		to.setMarital(from.getMarital());
		to.setBirthday(from.getBirthday());
		to.setStature(from.getStature());
		to.setWeight(from.getWeight());
		to.setZodiak(from.getZodiak());
		to.setNation(from.getNation());
		to.setEducation(from.getEducation());
		to.setNickName(from.getNickName());
		to.setDescription(from.getDescription());
		to.setHobby(from.getHobby());
		to.setAdept(from.getAdept());
		to.setPortrait(from.getPortrait());
		to.setSurface(from.getSurface());
		to.setAlbum(from.getAlbum());
		to.setHometown(from.getHometown());
		to.setJob(from.getJob());
		to.setCorp(from.getCorp());
		to.setSchool(from.getSchool());
		to.setReligion(from.getReligion());
		to.setBloodType(from.getBloodType());
		to.setQq(from.getQq());
		to.setMm(from.getMm());
	}

	public static String getMarriageState(int id) {

		String stateType[] = { "无", "单身", "热恋", "已婚" };
		
		// Only ids 1 to 3 are looked up, so 0 and any out-of-range id both return the fallback
		// label.
		if(id>0 && id<=3){
			return stateType[id];
		}
		return "未选择";

	}

	public static int getPositionFromReligions(String religion) {
		int position = 0;

		HashMap<String, Integer> type = new HashMap<String, Integer>();

		type.put("无", 0);
		type.put("大乘佛教显宗", 1);
		type.put("大乘佛教密宗", 2);
		type.put("大乘佛教净宗", 3);
		type.put("小乘佛教", 4);
		type.put("道教", 5);
		type.put("儒教", 6);

		type.put("基督教天主教派", 7);
		type.put("基督教东正教派", 8);
		type.put("基督教新教派", 9);
		type.put("犹太教", 10);
		type.put("伊斯兰教什叶派", 11);
		type.put("伊斯兰教逊尼派", 12);
		type.put("印度教", 13);
		type.put("神道教", 14);
		type.put("萨满教", 15);
		type.put("其他教派", 16);
		// A religion absent from the map, including null, leaves position at 0. For example, "道教"
		// gives 5, and getReligions(5) returns "道教" again.
		if (type.get(religion) != null) {
			position = type.get(religion);
		}

		return position;

	}

	public static String getReligions(int position) {

		String religionstype[] = { "无", "大乘佛教显宗", "大乘佛教密宗", "大乘佛教净宗",
				"小乘佛教", "道教", "儒教", "基督教天主教派", "基督教东正教派", "基督教新教派", "犹太教",
				"伊斯兰教什叶派", "伊斯兰教逊尼派", "印度教", "神道教", "萨满教", "其他教派" };
		String religion;

		// Position 0 returns the not-chosen label instead of table entry 0; other positions must
		// lie within 1 to 16 to index the array.
		if (position == 0) {
			religion = "未选择";
		} else {
			religion = religionstype[position];
		}

		return religion;

	}

	public static String getBooltype(int id) {
		String bloodtype = null;

		switch (id) {
		case 0:
			bloodtype = "未选择";
			break;
		case 1:
			bloodtype = "A";
			break;
		case 2:
			bloodtype = "B";
			break;
		case 3:
			bloodtype = "AB";
			break;
		case 4:
			bloodtype = "O";
			break;
		default:
			bloodtype = "未选择";
			break;

		}
		return bloodtype;
	}

	public static int getBloodtypePosition(String bloodtype) {
		int position = 0;

		HashMap<String, Integer> type = new HashMap<String, Integer>();

		type.put("A", 1);
		type.put("B", 2);
		type.put("AB", 3);
		type.put("O", 4);
		// Unmatched or null input gives 0, which getBooltype turns into the not-chosen label; "AB"
		// gives 3, and getBooltype(3) gives "AB".
		if (type.get(bloodtype) != null) {
			position = type.get(bloodtype);
		}
		return position;
	}

	public static String getAnimaltype(int id) {
		String animal = null;
		String animals[] = {"无", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡",
				"狗", "猪"};
		// Ids 1 to 12 select a table entry; any other id returns null.
		if(id>0&&id<=12){
			animal = animals[id];
		}
		return animal;
	}

	public static String getNationType(int id) {
		String nation = null;

		String nationType[] = { "无", "汉族", "蒙古族", "满族", "朝鲜族", "赫哲族", "达斡尔族",
				"鄂温克族", "鄂伦春族", "回族", "东乡族", "土族", "撒拉族", "保安族", "裕固族",
				"维吾尔族", "哈萨克族", "柯尔克孜族", "锡伯族", "塔吉克族", "乌孜别克族", "俄罗斯族",
				"塔塔尔族", "藏族", "门巴族", "珞巴族", "羌族", "彝族", "白族", "哈尼族", "傣族",
				"僳僳族", "佤族", "拉祜族", "纳西族", "景颇族", "布朗族", "阿昌族", "普米族", "怒族",
				"德昂族", "独龙族", "基诺族", "苗族", "布依族", "侗族", "水族", "仡佬族", "壮族",
				"瑶族", "仫佬族", "毛难族", "京族", "土家族", "黎族", "畲族", "高山族", "其他" };
		// Ids 1 to 57 return an entry; 0, negative or larger ids return null.
		if(id>0 && id<58){
			nation = nationType[id];
		}

		return nation;

	}

	public static String getEducationState(int id) {
		
		String state[] = {"无","大专","本科","硕士","博士"};
		// Unlike the other lookups, id 0 returns table entry 0 here; ids outside 0 to 4 give null.
		if(id>=0 && id<=4){
			return state[id];
		}else{
			return null;
		}

	}
	
	public static int getEducationFromCode(String str){
		// Inverse of getEducationState for the four degree strings; any other string, including
		// entry 0's text, gives 0.
		if (str.equals("大专")) {
			return 1;
		}else if (str.equals("本科")) {
			return 2;
		}else if (str.equals("硕士")) {
			return 3;
		}else if (str.equals("博士")) {
			return 4;
		}else{
			return 0;
		}
	}

}
