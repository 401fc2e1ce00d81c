/*
 * Builds the SHA-1 digest and the certificate slice that both CheckLicense.checkSignature and
 * Licenses.main fold into a signature, so every output must be identical on both sides.
 * generateSignature hashes a string and renders it as hex. getCertificate picks a fixed
 * 20-character window from a constant text using a small integer stored in the license. test
 * prints several digest comparisons and returns null.
 */
package net.sylaria.license;

import java.security.NoSuchAlgorithmException;

/***
 *  序列号签名SHA-1摘要
 *
 */
public final class GenerateSignature {

    public static String generateSignature(String str)
            throws NoSuchAlgorithmException {
        // 创建具有指定算法名称的信息摘要
        java.security.MessageDigest md = java.security.MessageDigest
                .getInstance("SHA-1");
        // getBytes uses the platform default charset, so non-ASCII field values hash differently
        // on machines with different defaults.
        md.update(str.getBytes());
        // 产生摘要
        byte[] digesta = md.digest();
        return byte2hex(digesta);
    }

    /**
     * Each byte is masked with 0xFF so negative bytes are not sign-extended, e.g. -1 becomes "ff"
     * rather than "ffffffff". Single digits get a leading zero, so a 20-byte SHA-1 result always
     * becomes 40 lowercase hex characters.
     */
    private static String byte2hex(byte[] b) { // 二进制转字符串
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;
        }
        return hs;
    }

    static String getCertificate(int num) {
        String certificate = null;
        // The text is part of every signature. Changing any character invalidates every license
        // already issued.
        String str = "MIIDYzCCAyECBD/f1PUwCwYHKoZIzjgEAwUAMIGVMQswCQYDVQQGEwJDTjEPMA0G" +
                "A1UECAwG5YyX5LqsMRIwEAYDVQQHDAnljJfkuqzluIIxMzAxBgNVBAoMKuWM" +
				"l+S6rOacieeUn+WNmuWkp+i9r+S7tuaKgOacr+aciemZkOWFrOWPuDEZMBcG" +
                "A1UECxMQd3d3LnJpc2Vzb2Z0Lm5ldDERMA8GA1UEAxMIUmlzZVNvZnQwHhcN" +
				"MDMxMjE3MDQwMDUzWhcNMjMxMjEyMDQwMDUzWjCBmDELMAkGA1UEBhMCQ04x" +
				"DzANBgNVBAgMBuWMl+S6rDESMBAGA1UEBwwJ5YyX5Lqs5biCMTMwMQYDVQQK" +
				"DCrljJfkuqzmnInnlJ/ljZrlpKfova/ku7bmioDmnK/mnInpmZDlhazlj7gx" +
				"FTATBgNVBAsMDOaKgOacr+S4reW/gzEYMBYGA1UEAwwP5Lqn5ZOB56CU5Y+R" +
				"6YOoMIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2" +
				"EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/Jm" +
				"YLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNa" +
				"FpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUC" +
				"gYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+Zx" +
				"BxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/oh" +
				"NWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQA" +
				"AoGAfc2Jm8ZIDCHB593lXgMK4zUDAjytWuoP2XJDj6cL83DUppNBaptTTgBN" +
				"fz5NmXqJC+uRZUDagWGPIxOjZI6YDc4nBkFJ4Cwe8EXM5/cvf2CKhSqAwNHC" +
				"ULEr75wEl00BZ15OPq9tXBeI+bJlcMz4F57PaJ70/2cd9bHgqpB3JgAwCwYH" +
				"KoZIzjgEAwUAAy8AMCwCFGTGK0zLvMIBz5vsjUE+3+VIXbFvAhQ4iML3iQwI" +
				"m5Xx8/Jtuh6QWyQXBA==fkuqzmnInnlJ/ljZrlpKfova/ku7bmioDmnK/mnInpmZDlhazlj7gx" +
				"FTATBgNVBAsMDOaKgOacr+S4reW/gzEYMBYGA1UEAwwP5Lqn5ZOB56CU5Y+R" +
				"6YOoMIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2" +
				"EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/Jm" +
				"YLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNa" +
				"FpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUC" +
				"gYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCDYzCCAyECBD/f1PUwCw" +
                "YHKoZIzjgEAwUAMIGVMQswCQYDVQQGEwJDTjEPMA0GA1UECAwG5YyX5LqsMRIw" +
				"EAYDVQQHDAnljJfkuqzluIIxMzAxBgNVBAoMKuWMl+S6rOacieeUn+WNmuWkp+i9" +
				"r+S7tuaKgOacr+aciemZkOWFrOWPuDEZMBcGA1UECxMQd3d3LnJpc2Vzb2Z0Lm5l" +
				"dDERMA8GA1UEAxMIUmlzZVNvZnQwHhcNM";

        // Example: if the text were 1000 characters long and num were 7, 1000 % 7 = 6, giving the
        // slice from 6 to 26. A num of 0 throws ArithmeticException, and a num larger than the
        // length leaves num equal to the length.
        num = str.length() % num;
        // Shifts a window that would run past the end back by 20. For num equal to the length,
        // this yields the last 20 characters.
        if ((num + 20) > (str.length()))
            num = num - 20;
        certificate = str.substring(num, num + 20);
        return certificate;
    }

    /**
     * Prints pairs of digests to show how MessageDigest state behaves across update, digest(input)
     * and reset.
     */
    private static byte[] test() throws NoSuchAlgorithmException {
        String str = "aaabbb";// 要验证的信息
        // 创建具有指定算法名称的信息摘要
        java.security.MessageDigest md = java.security.MessageDigest
                .getInstance("SHA-1");
        // 使用指定的字节数组对摘要进行最后更新，然后完成摘要计算
        md.update(str.getBytes());
        // digest(input) appends to the pending update, so this hashes "aaabbbaaabbb" and then
        // resets md.
        System.out.println("md byte:"
                + new String(byte2hex(md.digest(str.getBytes()))));
        // After the reset, this is the digest of empty input.
        System.out.println("md摘要是:" + byte2hex(md.digest()));
        java.security.MessageDigest ad = java.security.MessageDigest
                .getInstance("SHA-1");
        // Two updates hash the same as one update of their concatenation, so ad matches md at each
        // step.
        ad.update(("aaa").getBytes());
        ad.update(("bbb").getBytes());
        System.out.println("ad byte:"
                + new String(byte2hex(ad.digest(str.getBytes()))));
        System.out.println("ad摘要是:" + byte2hex(ad.digest()));
        // Both objects were just reset, so both sides are empty-input digests and compare equal.
        if (java.security.MessageDigest.isEqual(md.digest(), ad.digest())) {
            System.out.println("信息检查正常");
        } else {
            System.out.println("摘要不相同");
        }
        // 比较
        if (new String(byte2hex(md.digest(str.getBytes()))).equals(new String(
                byte2hex(ad.digest(str.getBytes()))))) {
            System.out.println("信息检查正常");
        } else {
            System.out.println("摘要不相同");
        }
        String myinfo = "我的测试信息";
        java.security.MessageDigest alga = java.security.MessageDigest
                .getInstance("SHA-1");
        alga.update(myinfo.getBytes());
        byte[] digesta = alga.digest();
        System.out.println("本信息摘要是:" + byte2hex(digesta));
        // 通过某种方式传给其他人你的信息(myinfo)和摘要(digesta) 对方可以用相同的摘要算法
        // 来鉴别该信息是否一直到达
        // 下面是其他人进行检查的
        java.security.MessageDigest algb = java.security.MessageDigest
                .getInstance("SHA-1");
        algb.update(myinfo.getBytes());
        // algb hashes the same bytes, so the check passes.
        if (java.security.MessageDigest.isEqual(digesta, algb.digest())) {
            System.out.println("信息检查正常");
        } else {
            System.out.println("摘要不相同");
        }
        // Always returns null; only the printed output carries information.
        return null;
    }
}
