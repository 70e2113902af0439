/*
 * Static helpers for an Android logging SDK: typed reads of app resources by name, system property
 * lookup through the getprop tool, text cleanup for log values, UTC time strings, random IDs, and
 * records of install and channel state in SharedPreferences. checkInstallChanged and
 * saveInstallInfo share one preferences file and the static installChanged flag. saveInstallInfo
 * writes the keys that checkInstallChanged reads, so a check made after a save has committed
 * compares against the values just saved. Most methods catch their own exceptions and return an
 * empty string, null, false or a default instead of throwing.
 */
package com.galnotra.sdk.logalihelper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotra.sdk.logalihelper.helper.LogConfigSettingHelper;
import com.galnotra.sdk.logalihelper.helper.ParametersHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * description：基础工具函数
 */
public class LogAliUtils {

    /**
     * Executable that runShellCommand starts with the property key as its single argument; it is
     * read through getGetpropPath.
     */
    private static String getpropPath = "/system/bin/getprop";
    /**
     * Holds the last result of checkInstallChanged; it is not updated when that method fails with
     * an exception or returns early for a null context.
     */
    private static boolean installChanged;

    /**
     * Uppercase digits indexed by nibble value 0 to 15, used by bytesToHex.
     */
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Maps the requested class to an Android resource type: String to "string", Integer or Long to
     * "integer", Boolean to "bool". Any other class, or null, throws IllegalArgumentException, and
     * this check runs before the null-context test, so a bad type throws even without a context.
     * getIdentifier returns 0 when no resource has that name, which falls back to defaultValue.
     */
    private static final <T> T getResourceValue(Context context, String resName, Class<T> returnType, T defaultValue) {
        String type = null;
        if (returnType != null) {
            if (String.class.isAssignableFrom(returnType)) {
                type = "string";
            } else if (Integer.class.isAssignableFrom(returnType)
                    || Long.class.isAssignableFrom(returnType)) {
                type = "integer";
            } else if (Boolean.class.isAssignableFrom(returnType)) {
                type = "bool";
            }
        }
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("return type not valid...");
        }
        if (context == null || TextUtils.isEmpty(resName)) {
            return defaultValue;
        }
        Resources res = context.getResources();
        // Looks the name up in the app's own package, so only resources defined by the host app
        // resolve.
        int resId = res.getIdentifier(resName, type, context.getPackageName());
        if (resId <= 0) {
            return defaultValue;
        }
        try {
            if ("string".equals(type)) {
                return (T) res.getString(resId);
            } else if ("integer".equals(type)) {
                int value = res.getInteger(resId);
                return (T) Integer.valueOf(value);
            } else if ("bool".equals(type)) {
                boolean value = res.getBoolean(resId);
                return (T) (value ? Boolean.TRUE : Boolean.FALSE);
            } else {
                return defaultValue;
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Skips the put when the map is null or the key or value is null or empty, so no empty entries
     * are ever stored.
     */
    private void putIfNotEmpty(final Map<String, String> map, final String key, final String value) {
        if (map == null) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        map.put(key, value);
    }

    public static final String getVersionName(Context context) {
        return getResourceValue(context, "lilith_sdk_version_name", String.class, "");
    }

    /**
     * A null context returns "" rather than defaultValue; a missing name or a lookup failure
     * returns defaultValue.
     */
    public static final String getStringResource(Context context, String resName, String defaultValue) {
        if (context == null) {
            return "";
        }
        Resources res = context.getApplicationContext().getResources();
        int resId = res.getIdentifier(resName, "string", context.getPackageName());
        if (resId <= 0) {
            return defaultValue;
        }
        try {
            return res.getString(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Any exception from the lookup, including the IllegalArgumentException path, is swallowed and
     * yields "" rather than defaultValue.
     */
    public static final String getStringValue(Context context, String resName, String defaultValue) {
        String value = "";
        try {
            value = getResourceValue(context, resName, String.class, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 获取 Int 类型的数据
     */
    public static final int getIntResource(Context context, String resName, Integer defaultValue) {
        return getResourceValue(context, resName, Integer.class, defaultValue);
    }

    /**
     * 获取 Boolean 类型的数据
     */
    public static final boolean getBooleanResource(Context context, String resName, Boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        boolean value = false;
        try {
            value = getResourceValue(context, resName, Boolean.class, defaultValue);
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * 获得32位uuid
     */
    public static String generateUuid() {
        String uuid = "";
        try {
            // A random UUID string is 36 characters with four hyphens, so removing them leaves
            // exactly 32 hex characters and the substring keeps them all.
            uuid = UUID.randomUUID().toString();
            uuid = uuid.replaceAll("-", "").substring(0, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }

    /**
     * 获得总内存信息
     */
    public static String getTotalMemoryInfo(final Context context) {
        String total = "";
        try {
            // A null context or an unavailable service throws inside the try, so the result stays
            // "".
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // totalMem is in bytes; for example 4294967296 bytes becomes "4194304kb".
            long temp = memoryInfo.totalMem / 1024;
            total = temp + "kb";
        } catch (Exception e) {
        }
        return replaceLineBreaks(total);
    }

    /**
     * 将HashMap组装成 jsonObject-String
     */
    public static String toJsonString(HashMap<String, String> map) {
        HashMap<String, String> t_map = new HashMap<>();
        String requestContent = "";
        try {
            Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                //key
                String key = entry.getKey();
                //需要将"event_value"换成"info"
                if (key.contains("event_value")) {
                    // Every occurrence is replaced, so "event_value_1" becomes "info_1". If two
                    // source keys end up the same, whichever the HashMap iterates last wins.
                    key = key.replace("event_value", "info");
                }
                t_map.put(key, entry.getValue());
            }

            JSONObject jsonObject = new JSONObject(t_map);
            requestContent = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestContent;
    }

    /**
     * Each byte becomes two characters, high nibble first. For example -85 masks to 171 (0xAB),
     * 171 >>> 4 = 10 gives 'A', and 171 & 0xf = 11 gives 'B'.
     */
    private static String bytesToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xff;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0xf];
        }
        return new String(hexChars);
    }

    public static final class SystemPropertyReader {
        /**
         * Dumps all properties with a shell "getprop" and parses them. If the key is absent from
         * that dump, it asks getprop for the single key through runShellCommand. It returns null
         * only when the dump produced no entries at all; otherwise it returns the value found, the
         * trimmed first output line, or null.
         */
        public static String getSystemProperty(String key) {
            Map<String, String> propertyMap = new HashMap();
            Process process = null;
            String shell = "/system/bin/sh";
            File file = new File(shell);

            // Falls back to a bare "sh" resolved from PATH when the standard shell path is missing
            // or not executable.
            if (!file.exists() || !file.canExecute()) {
                shell = "sh";
            }
            // Matches lines of the form "[a.b]: [c]", giving key "a.b" in group 1 and value "c" in
            // group 2. The value may be empty ("[a.b]: []"), but the key may not.
            Pattern propertyPattern = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]");
            try {
                process = Runtime.getRuntime().exec(new String[]{shell, "-c", "getprop"});

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                String line = null;

                while((line = bufferedReader.readLine()) != null) {
                    Matcher propertyMatcher = propertyPattern.matcher(line.trim());

                    if(propertyMatcher.find()) {
                        String matchKey = propertyMatcher.group(1);
                        String matchValue = propertyMatcher.group(2);

                        if(matchKey != null && matchValue != null) {
                            propertyMap.put(matchKey.trim(), matchValue.trim());
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (process != null) {
                    // Destroying the process also closes its streams, the one the reader wraps included.
                    process.destroy();
                }
            }

            if(propertyMap.size() > 0) {
                if(propertyMap.containsKey(key)) {
                    return propertyMap.get(key);
                }

                // The map is local to this call, so the entry added below is not kept for later
                // calls.
                String systemProperty = runShellCommand(key);

                if(systemProperty != null) {
                    systemProperty = systemProperty.trim();
                    propertyMap.put(key, systemProperty);
                }
                return systemProperty;
            }
            return null;

        }

        /**
         * Despite its name, it runs the getprop executable with cmd as its argument, not as a
         * shell command. Stderr is merged into stdout so an error message is read like a value.
         * Only the first output line is returned, or null if there was none or starting the
         * process failed.
         */
        public static String runShellCommand(String cmd) {
            BufferedReader bufferedReader = null;
            Process process = null;
            String systemProperty = null;

            try{
                ProcessBuilder builder = new ProcessBuilder();
                builder.command(LogAliUtils.getGetpropPath(), cmd);
                builder.redirectErrorStream(true);
                process = builder.start();
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                systemProperty = bufferedReader.readLine();
            } catch (Exception e) {
            } finally {
                try {
                    if(bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                }

                if(process != null) {
                    process.destroy();
                }
            }
            return systemProperty;
        }
    }

    /**
     * 获取log文件夹的目录
     */
    public static String getLogDirectory() {
        String absPath = "";
        if (null != ContextHolder.getInstance().getContext()) {
            Context context = ContextHolder.getInstance().getContext();
            String packageName = context.getPackageName();
            absPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/lilith_sdk/";
        } else {
            absPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
        }
        return absPath;
    }

    /**
     * Matches a single real tab, carriage return or line feed character.
     */
    private static Pattern lineBreakPattern = Pattern.compile("\\t|\\r|\\n");

    /**
     * First replaces real control characters with spaces, then the two-character escape texts
     * backslash-n, backslash-r and backslash-t, and trims the result. For example "a\tb " becomes
     * "a b". Null or empty input is returned unchanged.
     */
    public static String replaceLineBreaks(String keyValue) {
        try {
            if (!TextUtils.isEmpty(keyValue)) {
                keyValue = keyValue.trim();
                Matcher m = lineBreakPattern.matcher(keyValue);
                if (m.find()) {
                    System.out.println("=== replaceChar ===");
                    keyValue = m.replaceAll(" ").trim();
                }
                keyValue = keyValue.replace("\\n", " ");
                keyValue = keyValue.replace("\\r", " ");
                keyValue = keyValue.replace("\\t", " ");
                keyValue = keyValue.trim();
            }
        } catch (Exception e) {
        }
        return keyValue;
    }

    /**
     * Same replacements as replaceLineBreaks, but the result is not trimmed after replacing, so
     * inner runs stay as spaces: "a\n\nb" becomes "a  b". Leading and trailing whitespace is still
     * removed by the first trim.
     */
    public static String replaceLineBreaksKeepSpaces(String keyValue) {
        try {
            if (!TextUtils.isEmpty(keyValue)) {
                keyValue = keyValue.trim();
                Matcher m = lineBreakPattern.matcher(keyValue);
                if (m.find()) {
                    System.out.println("=== replaceChar ===");
                    keyValue = m.replaceAll(" ");
                }

                keyValue = keyValue.replace("\\n", " ");
                keyValue = keyValue.replace("\\r", " ");
                keyValue =  keyValue.replace("\\t", " ");
            }
        } catch (Exception e) {
        }
        return keyValue;
    }

    /**
     * 判断该app是否为首次安装或切换了渠道
     */
    public static boolean checkInstallChanged(final Context context) {
        if (context == null) {
            installChanged = false;
            return installChanged;
        }
        try {
            // The file name is built from the package name, as in saveInstallInfo; both methods
            // must produce the same name to share data.
            String installPreferencesFileName = String.format(Locale.US, "%s.lilith.loggerali.install",  context.getPackageName());
            SharedPreferences preferences = context.getSharedPreferences(installPreferencesFileName, Context.MODE_PRIVATE);
            if (!preferences.contains("lilith_loggerali_version_code")) {
                //初次安装新包或者存储文件被删除
                installChanged = true;
                return installChanged;
            }
            String tempChannelName = preferences.getString("lilith_loggerali_channel_id", null);
            String currentChannelName = ParametersHelper.getInstance().getChannelName();
            if (TextUtils.isEmpty(tempChannelName)) {
                if (!TextUtils.isEmpty(currentChannelName)) {
                    installChanged = true;
                    return installChanged;
                }
                installChanged = false;
                return installChanged;
            } else {
                if (tempChannelName.equals(currentChannelName)) {
                    installChanged = false;
                    return installChanged;
                } else {
                    installChanged = true;
                    return installChanged;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存安装信息
     */
    public static void saveInstallInfo(final Context context) {
        if (context == null) {
            return;
        }
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                String installPreferencesFileName = String.format(Locale.US, "%s.lilith.loggerali.install",  context.getPackageName());
                SharedPreferences preferences = context.getSharedPreferences(installPreferencesFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("lilith_loggerali_version_code", AppVersionHelper.getVersionCode(context));

                String currentChannelName = ParametersHelper.getInstance().getChannelName();
                if (!TextUtils.isEmpty(currentChannelName)) {
                    editor.putString("lilith_loggerali_channel_id", currentChannelName);
                }
                editor.commit();
            }
        });
        task.start();
    }

    /**
     * 获取当前UTC时间
     * 输出格式为：yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTimeString() {
        String timeString = "";
        try {
            StringBuffer buffer = new StringBuffer();

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));

            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1; ENGLISH locale keeps the digits ASCII.
            String month = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.MONTH) + 1);
            String day = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.DATE));
            String hour = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.HOUR_OF_DAY));
            String minute = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.MINUTE));
            String second = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.SECOND));
            buffer.append(year).append("-").append(month).append("-").append(day);
            buffer.append(" ").append(hour).append(":").append(minute).append(":").append(second);

            timeString = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timeString;
    }

    /**
     * 根据毫秒差计算相差的分钟
     */
    public static long minutesUntilTime(final String timeStamp) {
        long minutes = 50;
        if (timeStamp.contains("T") || timeStamp.contains("Z")) {
            try {
                String time = timeStamp.replace("T", " ").replace("Z", "");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                java.util.Date timeStampDate = format.parse(time);
                // Formatting in the default zone and parsing back in that zone gives the same
                // instant, so diff is measured from the parsed UTC time.
                SimpleDateFormat fdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                fdf.setTimeZone(TimeZone.getDefault());

                String timeString = fdf.format(timeStampDate.getTime());
                timeStampDate = fdf.parse(timeString);
                long diff = timeStampDate.getTime() - System.currentTimeMillis();
                // Integer division truncates and one more minute is subtracted: 630000 ms ahead
                // gives 10 - 1 = 9. Past times give negative values.
                minutes = diff / 1000 / 60 - 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return minutes;
    }

    /**
     * 获取sessionID
     * // 使用当前系统时间作为sessionid的一部分
     */
    public static String generateSessionId() {
        String sessionID = "";
        try {
            long seed = (long) (Math.random() * 100000000);
            StringBuffer sb = new StringBuffer();
            sb.append(System.nanoTime());
            sb.append(LogConfigSettingHelper.getInstance().getLogSessionId());
            sb.append(seed);
            sessionID = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionID;
    }

    // 获得随机大小写的数字 + 字母组合
    public static String randomizeCase(String str) {
        String returnStr = "";
        try {
            char[] chararr = new char[str.length()];
            int changeNumber;
            if (Pattern.matches("^[a-z0-9A-Z]+$", str)) {
                for (int i = 0; i < str.length(); i++) {
                    chararr[i] = str.charAt(i);
                    int ch = (int) str.charAt(i);
                    if (Pattern.matches("^[a-zA-Z]+$", Character.toString((char) ch))) {
                        changeNumber = (int) (Math.random() * 6);
                        if ((changeNumber % 2) == 0) {
                            // 大小写互换，a 和 A 代码差别32
                            if (ch >= 65 && ch <= 90) {
                                // ASCII upper and lower case differ by 32: 'A' (65) becomes 'a'
                                // (97), and the reverse below.
                                ch += 32;
                                chararr[i] = ((char) ch);
                            } else if (ch >= 97 && ch <= 122) {
                                ch -= 32;
                                chararr[i] = (char) ch;
                            }
                        }
                    }
                }
                if (chararr.length > 0) {
                    returnStr = new String(chararr);
                }
            }
        } catch (Exception e) {

        }
        return returnStr;
    }

    /**
     * 将十六进制字符串按utf-8解码成字符串
     */
    public static String hexToString(String hs) {
        if (TextUtils.isEmpty(hs)) {
            return "";
        }
        byte[] byteArray = new byte[hs.length() / 2];
        String result = hs;
        for (int i = 0; i < byteArray.length; i ++) {
            String subStr = hs.substring(i * 2, i * 2 + 2);
            try {
                byteArray[i] = (byte) (Integer.parseInt(subStr, 16) & 0xFF);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            result = new String(byteArray, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getGetpropPath() {
        return getpropPath;
    }

    /**
     * 判断是否是鸿蒙手机
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * 判断当前线程是否在主线程中
     */
    public static boolean isMainThread() {
        // Compares the main looper's thread with the calling thread by identity.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}
