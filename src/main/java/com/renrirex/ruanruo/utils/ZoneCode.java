/*
 * Maps provinces between list positions, administrative codes and names, and maps cities between
 * positions, codes and names. PROVINCES, PROVINCE_CODES and CITIES are parallel arrays indexed by
 * province position. A static block splits each CITIES entry into CITY_LIST once, when the class
 * loads. Lookups by code search PROVINCE_CODES linearly and fall back to 0 or null. Getters that
 * take a position do no range check.
 */
package com.renrirex.ruanruo.utils;

/**
 * Provinces with their administrative codes, and their cities. A city's code is its position in
 * the province's list plus one, so 0 means no city. 其他 (100) has no cities.
 */
public class ZoneCode {

    /**
     * Position i names the same province here, in PROVINCE_CODES and in CITIES, so all three must
     * be kept in the same order.
     */
    private static final String[] PROVINCES = {"安徽", "澳门", "北京", "重庆", "福建", "甘肃", "广东",
            "广西", "贵州", "海南", "河北", "河南", "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西", "辽宁",
            "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "上海", "四川", "台湾", "天津", "西藏", "香港",
            "新疆", "云南", "浙江", "其他"};

    /**
     * For example, position 0 is 安徽 with code 34, and the last position, 其他, uses 100.
     */
    private static final int[] PROVINCE_CODES = {34, 82, 11, 50, 35, 62, 44, 45, 52, 46, 13, 41, 23,
            42, 43, 22, 32, 36, 21, 15, 64, 63, 37, 14, 61, 31, 51, 71, 12, 54, 81, 65, 53, 33, 100};

    /**
     * Each entry holds space-separated names. A city's place in its entry is its code minus one,
     * so reordering or inserting a name shifts the code of every later city.
     */
    private static final String[] CITIES = {
            "合肥 芜湖 蚌埠 淮南 马鞍山 淮北 铜陵 安庆 黄山 滁州 阜阳 宿州 六安 亳州 池州 宣城",
            "澳门半岛 氹仔 路环",
            "东城 西城 朝阳 丰台 石景山 海淀 门头沟 房山 通州 顺义 昌平 大兴 怀柔 平谷 密云 延庆",
            "万州 涪陵 渝中 大渡口 江北 沙坪坝 九龙坡 南岸 北碚 綦江 大足 渝北 巴南 黔江 长寿 江津 合川 永川 南川 璧山 铜梁 潼南 荣昌 开州 梁平 武隆 城口 丰都 垫江 忠县 云阳 奉节 巫山 巫溪 石柱 秀山 酉阳 彭水",
            "福州 厦门 莆田 三明 泉州 漳州 南平 龙岩 宁德",
            "兰州 嘉峪关 金昌 白银 天水 武威 张掖 平凉 酒泉 庆阳 定西 陇南 临夏 甘南",
            "广州 韶关 深圳 珠海 汕头 佛山 江门 湛江 茂名 肇庆 惠州 梅州 汕尾 河源 阳江 清远 东莞 中山 潮州 揭阳 云浮",
            "南宁 柳州 桂林 梧州 北海 防城港 钦州 贵港 玉林 百色 贺州 河池 来宾 崇左",
            "贵阳 六盘水 遵义 安顺 毕节 铜仁 黔西南 黔东南 黔南",
            "海口 三亚 三沙 儋州 五指山 琼海 文昌 万宁 东方 定安 屯昌 澄迈 临高 白沙 昌江 乐东 陵水 保亭 琼中",
            "石家庄 唐山 秦皇岛 邯郸 邢台 保定 张家口 承德 沧州 廊坊 衡水",
            "郑州 开封 洛阳 平顶山 安阳 鹤壁 新乡 焦作 濮阳 许昌 漯河 三门峡 南阳 商丘 信阳 周口 驻马店 济源",
            "哈尔滨 齐齐哈尔 鸡西 鹤岗 双鸭山 大庆 伊春 佳木斯 七台河 牡丹江 黑河 绥化 大兴安岭",
            "武汉 黄石 十堰 宜昌 襄阳 鄂州 荆门 孝感 荆州 黄冈 咸宁 随州 恩施 仙桃 潜江 天门 神农架",
            "长沙 株洲 湘潭 衡阳 邵阳 岳阳 常德 张家界 益阳 郴州 永州 怀化 娄底 湘西",
            "长春 吉林 四平 辽源 通化 白山 松原 白城 延边",
            "南京 无锡 徐州 常州 苏州 南通 连云港 淮安 盐城 扬州 镇江 泰州 宿迁",
            "南昌 景德镇 萍乡 九江 新余 鹰潭 赣州 吉安 宜春 抚州 上饶",
            "沈阳 大连 鞍山 抚顺 本溪 丹东 锦州 营口 阜新 辽阳 盘锦 铁岭 朝阳 葫芦岛",
            "呼和浩特 包头 乌海 赤峰 通辽 鄂尔多斯 呼伦贝尔 巴彦淖尔 乌兰察布 兴安盟 锡林郭勒盟 阿拉善盟",
            "银川 石嘴山 吴忠 固原 中卫",
            "西宁 海东 海北 黄南 海南 果洛 玉树 海西",
            "济南 青岛 淄博 枣庄 东营 烟台 潍坊 济宁 泰安 威海 日照 临沂 德州 聊城 滨州 菏泽",
            "太原 大同 阳泉 长治 晋城 朔州 晋中 运城 忻州 临汾 吕梁",
            "西安 铜川 宝鸡 咸阳 渭南 延安 汉中 榆林 安康 商洛",
            "黄浦 徐汇 长宁 静安 普陀 虹口 杨浦 闵行 宝山 嘉定 浦东新区 金山 松江 青浦 奉贤 崇明",
            "成都 自贡 攀枝花 泸州 德阳 绵阳 广元 遂宁 内江 乐山 南充 眉山 宜宾 广安 达州 雅安 巴中 资阳 阿坝 甘孜 凉山",
            "台北 新北 桃园 台中 台南 高雄 基隆 新竹 嘉义",
            "和平 河东 河西 南开 河北 红桥 东丽 西青 津南 北辰 武清 宝坻 滨海新区 宁河 静海 蓟州",
            "拉萨 日喀则 昌都 林芝 山南 那曲 阿里",
            "香港岛 九龙 新界",
            "乌鲁木齐 克拉玛依 吐鲁番 哈密 昌吉 博尔塔拉 巴音郭楞 阿克苏 克孜勒苏 喀什 和田 伊犁 塔城 阿勒泰 石河子",
            "昆明 曲靖 玉溪 保山 昭通 丽江 普洱 临沧 楚雄 红河 文山 西双版纳 大理 德宏 怒江 迪庆",
            "杭州 宁波 温州 嘉兴 湖州 绍兴 金华 衢州 舟山 台州 丽水",
            ""};

    private static final String[][] CITY_LIST = new String[CITIES.length][];

    static {
        for (int i = 0; i < CITIES.length; i++) {
            // The empty entry gets an empty array because "".split(" ") returns one empty string,
            // which would count as a city.
            CITY_LIST[i] = CITIES[i].isEmpty() ? new String[0] : CITIES[i].split(" ");
        }
    }

    public static String[] getProvinceList() {
        // Returns the internal array itself, so writing into it changes the table for every
        // caller.
        return PROVINCES;
    }

    public static String[][] getCityList() {
        // Also the shared internal array. Row i holds the cities of province position i.
        return CITY_LIST;
    }

    public static int getProvinceCode(int pos) {
        // A position outside 0 to 34 throws ArrayIndexOutOfBoundsException.
        return PROVINCE_CODES[pos];
    }

    public static int getCityCode(int provPos, int cityPos) {
        // provPos is not used. For example, cityPos 2 gives 3 in any province.
        return cityPos + 1;
    }

    /**
     * 0 (the first province) when the code is unknown.
     */
    public static int getProvincePositionFromProvinceCode(int code) {
        int pos = indexOf(code);
        return pos < 0 ? 0 : pos;
    }

    /**
     * 0 (the first city) when the codes are unknown.
     */
    public static int getCityPositionFromcityCode(int provCode, int cityCode) {
        int pos = indexOf(provCode);
        // The city code must lie between 1 and the number of cities. 福建 (35) has 9 cities, so 10
        // gives 0, and 其他 has none, so every city code gives 0.
        if (pos < 0 || cityCode < 1 || cityCode > CITY_LIST[pos].length) {
            return 0;
        }
        return cityCode - 1;
    }

    public static String getProvincefromcode(int code) {
        int pos = indexOf(code);
        // Returns null for an unknown code.
        return pos < 0 ? null : PROVINCES[pos];
    }

    /**
     * null when the province or the city is unknown.
     */
    public static String getCityFromCode(int provCode, int cityCode) {
        int pos = indexOf(provCode);
        if (pos < 0 || cityCode < 1 || cityCode > CITY_LIST[pos].length) {
            return null;
        }
        // For example, (35, 2) finds position 4, 福建, and returns 厦门.
        return CITY_LIST[pos][cityCode - 1];
    }

    private static int indexOf(int code) {
        // Checks the 35 codes in order and returns the first match, or -1 if none matches.
        for (int i = 0; i < PROVINCE_CODES.length; i++) {
            if (PROVINCE_CODES[i] == code) {
                return i;
            }
        }
        return -1;
    }
}
