package dolphin.tools.util;

/**
 * 字符串工具
 */
public class StringUtil {
    /**
     * 字符串是否为空：null、长度为0或只含空白字符时返回true
     * @param str
     * @return
     */
    public static boolean isBlank(String str) {
        // trim() strips only chars up to U+0020, so other Unicode spaces count as content.
        return str == null || str.trim().isEmpty();
    }
}
