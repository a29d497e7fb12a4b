/*
 * Splits strings on a literal separator and uses that split to check dotted IPv4 text.
 */
package com.nordatra.ipctester.base.utils;

import java.util.LinkedList;

public class ParseString {

    public static LinkedList<String> partitionString(String srcString,
            String separator) {
        LinkedList<String> strings = new LinkedList<String>();
        // An empty separator would match at every index, so the whole string comes back as the
        // only element.
        if (separator.length() == 0) {
            strings.add(srcString);
            return strings;
        }
        int subStringStart = 0;
        while (true) {
            int separatorIndex = srcString.indexOf(separator, subStringStart);
            if (separatorIndex < 0) {
                break;
            }
            String subString = srcString.substring(subStringStart,
                    separatorIndex);
            // Skips the piece just found plus the separator. For example, "a..b" split on "."
            // gives "a", "" and "b", and a trailing separator adds a final "".
            subStringStart += subString.length() + separator.length();
            strings.add(subString);
        }
        String subString = srcString.substring(subStringStart);
        strings.add(subString);
        return strings;
    }

    /**
     * 判断IP地址的合法性
     * <p>
     * 暂时只判断字段是否均在0-255范围内，不判断是否含有其他非法字符
     */
    public static boolean isValidIP(String ip) {
        boolean flag = false;
        LinkedList<String> strings = ParseString.partitionString(ip, ".");
        if (strings.size() != 4) {
            return flag;
        }
        for (String string : strings) {
            try {
                // An empty part, as in "1..2.3", throws here and the method returns false.
                int len = Integer.parseInt(string);
                if (len > 255 || len < 0) {
                    return flag;
                }
            } catch (NumberFormatException ex) {
                return flag;
            }
        }
        flag = true;
        return flag;
    }

}
