/*
 * Static field checks that return false for null instead of throwing; matches() must fit the whole
 * string, so the patterns need no anchors.
 */
package cn.garrolix.sunny.component.utils;

public class ValidateUtils {

    // 手机号: 11位, 1开头
    public static boolean validateMobile(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    // 短信验证码: 4-6位数字
    public static boolean validateCode(String code) {
        return code != null && code.matches("\\d{4,6}");
    }

    // 密码长度为6-32个字符
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 32;
    }

    // 昵称长度为3-20个字符
    public static boolean validateName(String name) {
        // Length is counted after trim, so "  ab " counts 2 and fails, while "  abc " counts 3 and
        // passes.
        return name != null && name.trim().length() >= 3 && name.trim().length() <= 20;
    }
}
