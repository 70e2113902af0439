/*
 * Gathers device traits used to judge whether the app runs on an emulator or on unusual hardware:
 * system properties, /proc/cpuinfo, sensors, package features, a DRM device id and boolean
 * resources. Most property checks go through SystemPropertyReader.getSystemProperty. It tries
 * Build fields, a reflective SystemProperties.get, a one-time full getprop dump and then a single
 * getprop call, and it stores results in the shared static propCache. Most checks catch their
 * exceptions and return a neutral value such as 0, false, null or a default. hasLightSensor and
 * hasCameraFlash instead fall back to true. isEmulator combines cpuinfo, the model name and the
 * primary ABI.
 */
package com.galnotra.sdk.check.lib;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceEnvironmentChecker {
    /**
     * Executable path used by getPropertyViaShell. The key is passed to it as a separate argument.
     */
    public static String getpropPath = "/system/bin/getprop";
	
	/**
	 * Each letter is matched in either case, and group 1 captures everything after the colon and
	 * any spaces. For example, "hardware\t: foo" yields "foo".
	 */
	public static final Pattern HARDWARE_PATTERN        = Pattern.compile("[hH][aA][rR][dD][wW][aA][rR][eE]\\s*:\\s*(.*)");
    public static final Pattern MODEL_NAME_PATTERN      = Pattern.compile("[mM][oO][dD][eE][lL]\\s[nN][aA][mM][eE]\\s*:\\s*(.*)");
    /**
     * Unlike the two patterns above, this one is case-sensitive, so only "Processor" with a
     * capital P matches.
     */
    public static final Pattern PROCESSOR_PATTERN      = Pattern.compile("Processor\\s*:\\s*(.*)");
	
    /**
     * isEmulator tests these with matches() against the single field value returned by
     * readHardwareField, not against the whole file. Each pattern must therefore cover the entire
     * value.
     */
    public static final String[] CPU_PATTERNS = new String[]{
        "^Genuine.*$",
        "^Intel\\(R\\)\\s+Core\\(TM\\).*$"
    };

    /**
     * Compared to Build.MODEL with equalsIgnoreCase, so only an exact model name counts, never a
     * substring.
     */
    public static final String[] VIRTUAL_MODELS = new String[]{
        "virtual machine",
        "Shouyoudao",
    };

    /**
     * isEmulatorHardware compares each entry, ignoring case, to the trimmed ro.hardware value. For
     * example, "vbox86" matches, but "vbox86p" does not.
     */
    public static final String[] EMULATOR_HARDWARE = new String[]{
        "ttvm",
        "nox",
        "cancro",
        "intel",
        "vbox",
        "vbox86",
        "android_x86",
    };

    public static Map<String, String> getCache(){
        return propCache;
    }

    public static String getGetpropPath(){
        return getpropPath;
    }

    /**
     * Maps property names to trimmed, non-blank values. loadSystemProperties and getSystemProperty
     * fill it, and getSystemProperty reads it before any other source. ConcurrentHashMap rejects
     * null values, and every put in this file stores a non-null string.
     */
    public static Map<String, String> propCache = new ConcurrentHashMap<>();

    /**
     * Returns 1 if the board property is missing, 2 if it looks like an emulator board, otherwise 0.
     */
    public static int getBoardEmulatorType(){
        // A missing ro.product.board gives 1. Any exception falls through to 0.
        try{
            String str = SystemPropertyReader.getSystemProperty("ro.product.board");
            if (str == null){
                return 1;
            }
            // The match is on a substring after lowercasing, so a board value such as
            // "Goldfish_x86" returns 2.
            String lowerCase = str.toLowerCase();
            if (lowerCase.contains("android") || lowerCase.contains("goldfish")) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 阅读cpuinfo
     * Read cpu info
     */
    public static final String readCpuInfo(){
        File file = new File("/proc/cpuinfo");
        String ret = null;
        if (file.exists()) {
            try {
                // readHardwareField closes this reader. The result is null when the file is absent
                // or when no line matches.
                FileReader reader = new FileReader(file);
                ret = readHardwareField(reader);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static final String readCpuInfoViaShell(){
        Process execute = null;
        String result = null;
        try {
            // Parses the same fields as readCpuInfo, but through a cat process. The process is
            // destroyed in finally after its output has been read, and an IOException gives null.
            execute = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader reader = new InputStreamReader(execute.getInputStream());
            result = readHardwareField(reader);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (execute != null){
                execute.destroy();
            }
        }
        return null;
    }

    /**
     * Returns true if the DRM scheme is unsupported or yields no device unique id.
     */
    public static final boolean hasNoDrmDeviceId(){
        MediaDrm mediaDrm = null;
        boolean result = false;
        try {
            // Creating MediaDrm for this scheme throws when the scheme is unsupported. The catch
            // returns true only for UnsupportedSchemeException and returns false for any other
            // failure.
            mediaDrm = new MediaDrm(new UUID(-1301668207276963122L,  -6645017420763422227L));
            byte[] propertyByteArray = mediaDrm.getPropertyByteArray("deviceUniqueId");
            // A device whose property comes back null or zero-length also yields true.
            result = propertyByteArray == null || propertyByteArray.length == 0;
        } catch (Throwable throwable) {
            return throwable instanceof UnsupportedSchemeException;
        } finally {
            // Runs even when the catch above has already returned, so a created MediaDrm is
            // released on every path.
            if (mediaDrm != null) {
                try {
                    mediaDrm.release();
                } catch (Throwable throwable) {
                }
            }
        }
        return result;
    }

    public static final String getCpuAbi(){
        String modelStr = SystemPropertyReader.getSystemProperty("ro.product.cpu.abi");
        // Trimmed and lowercased, so " X86 " becomes "x86". Null when every property source comes
        // up empty.
        return modelStr != null ? modelStr.trim().toLowerCase() : null;
    }

    public static int getBasebandEmulatorType(Context context){
        int result = 0;
        try {
            String str = SystemPropertyReader.getSystemProperty("gsm.version.baseband");
            if (str == null){
                result = hasTelephonyFeature(context) ? 1 : 0;
            } else {
                result = str.contains("1.0.0.0") ? 2 : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取传感器数量
     * Get Sensor Counts
     **/
    public static int getSensorCount(Context context){
        try {
            // Every sensor is counted. An empty list or any failure gives 0.
            List<Sensor> sensorList = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
            if (sensorList.size() > 0) {
                return sensorList.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static boolean hasLightSensor(Context context){
        // Starts at true, so a failed lookup counts as present. Only a null default light sensor
        // reports false.
        boolean isLightExist = true;
        try{
            Sensor sensor = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT);
            if (sensor == null){
                isLightExist = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isLightExist;
    }

    public static boolean hasTelephonyFeature(Context context){
        // A null context, or any Throwable from the package manager, gives false.
        boolean result = false;
        if (context != null) {
            try {
                result = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
            } catch (Throwable throwable) {
            }
        }
        return result;
    }

    public static boolean isCloudGameSwitchOn(Context context){
        // Reads a bool resource through getBooleanSwitch with a default of false. A missing
        // resource therefore means off.
        return getBooleanSwitch(context, "lilith_sdk_switcher_cloudgame", Boolean.FALSE);
    }

    public static boolean hasCameraFlash(Context context){
        // Starts at true, so a failed feature lookup counts as the device having a flash.
        boolean isExist = true;
        try {
            isExist = context.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    public static boolean hasHpeExperience(Context context){
        // Starts at false. Only a successful lookup that finds the feature returns true.
        boolean isHpeDevice = false;
        try {
            isHpeDevice = context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHpeDevice;
    }

    /**
     * Reads a string, integer or bool resource by name, falling back to defaultValue.
     */
    public static final <T> T getResourceValue(Context context, String resourceItemName, Class<T> returnType, T defaultValue){
        // Maps the requested class to a resource type: String to "string", Integer or Long to
        // "integer", and Boolean to "bool".
        String type = null;
        if (returnType != null) {
            if (String.class.isAssignableFrom(returnType)){
                type = "string";
            } else if (Integer.class.isAssignableFrom(returnType) || Long.class.isAssignableFrom(returnType)) {
                type = "integer";
            } else if (Boolean.class.isAssignableFrom(returnType)) {
                type = "bool";
            }
        }

        // Any other class, or a null class, throws IllegalArgumentException. This happens before
        // the context or name is checked, so even a null context throws.
        if (TextUtils.isEmpty(type)){
            throw new IllegalArgumentException("return type not valid...");
        }

        if (context != null && !TextUtils.isEmpty(resourceItemName)) {
            final Resources resources = context.getResources();
            int resourcesIdentifier = resources.getIdentifier(resourceItemName, type, context.getPackageName());
            // getIdentifier returns 0 when the app package has no resource of that name and type.
            // That case falls through to defaultValue.
            if (resourcesIdentifier > 0) {
                try {
                    if ("string".equals(type)) {
                        String resourceValue = resources.getString(resourcesIdentifier);
                        return (T) resourceValue;
                    } else if ("integer".equals(type)) {
                        int resourceValue = resources.getInteger(resourcesIdentifier);
                        return (T) Integer.valueOf(resourceValue);
                    } else if ("bool".equals(type)) {
                        boolean resourceValue = resources.getBoolean(resourcesIdentifier);
                        return (T) Boolean.valueOf(resourceValue);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also reached with a null context, an empty name, or a NotFoundException.
        return defaultValue;
    }

    /**
     * Reads line by line and stops at the first line that matches Hardware, model name or
     * Processor, tested in that order on each line. For example, if "Processor : X" comes before
     * any Hardware line, the result is "X". The reader is closed in finally.
     */
    public static final String readHardwareField(Reader reader){
        if (reader == null)
            return null;
        BufferedReader bufferedReader = null;
        String ret = null;
        try {
            bufferedReader = new BufferedReader(reader);
            // Setting the flag to false and continuing makes the while condition end the loop on
            // its next check.
            boolean blockFlag = true;
            while (blockFlag) {
                String line = bufferedReader.readLine();
                if (line == null)
                    break;

                Matcher matcher = HARDWARE_PATTERN.matcher(line);
                if (matcher.matches()) {
                    ret = matcher.group(1);
                    blockFlag = false;
                    continue;
                }

                matcher = MODEL_NAME_PATTERN.matcher(line);
                if (matcher.matches()) {
                    ret = matcher.group(1);
                    blockFlag = false;
                    continue;
                }

                matcher = PROCESSOR_PATTERN.matcher(line);
                if (matcher.matches()) {
                    ret = matcher.group(1);
                    blockFlag = false;
                    continue;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * With a null context, the given default is returned unchanged. Otherwise the value comes from
     * the bool resource, and any exception gives false rather than the default.
     */
    public static final boolean getBooleanSwitch(Context context, String switch_name, Boolean result){
        if (context == null) {
            return result;
        }
        boolean ret = false;
        try {
            // The default also serves as the fallback in getResourceValue. If it is null and the
            // resource is missing, booleanValue throws, and the catch turns this into false.
            ret = getResourceValue(context, switch_name, Boolean.class, result).booleanValue();
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Matches only HARDWARE_PATTERN and returns the first value found. The result is null when no
     * line matches or reading fails, and the reader is closed in finally.
     */
    public static final String readModelField(Reader reader){
        if (reader == null)
            return null;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(reader);
            String line = null;
            boolean blockFlag = true;
            while (blockFlag) {
                line = bufferedReader.readLine();
                if (line == null)
                    break;
                Matcher matcher = HARDWARE_PATTERN.matcher(line);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null){
                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static final List<String> getCpuAbiList(){
        // Splits the comma list into trimmed, lowercase entries. For example, "arm64-v8a,
        // ARMEABI-v7a" gives [arm64-v8a, armeabi-v7a]. Null when the property is absent.
        String abis = SystemPropertyReader.getSystemProperty("ro.product.cpu.abilist");
        List<String> arrayList = null;
        if (abis != null){
            String [] items = abis.split(",");
            if (items == null || items.length <= 0){
                //nothing to do
            } else {
                arrayList = new ArrayList<>();
                for (String item : items) {
                    if (item != null){
                        arrayList.add(item.trim().toLowerCase());
                    }
                }
            }
        }

        return arrayList;
    }

    public static final boolean isEmulatorHardware(){
        try {
            // Trimmed and lowercased, then compared against EMULATOR_HARDWARE. A missing property
            // or an exception gives false.
            String hardwareName = SystemPropertyReader.getSystemProperty("ro.hardware");
            if (null != hardwareName) {
                String lc_hardwareName = hardwareName.trim().toLowerCase();
                for (String hardware : EMULATOR_HARDWARE) {
                    if (hardware.equalsIgnoreCase(lc_hardwareName)) {
                        return true;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static final Boolean isEmulator(){
        // Tries the shell read first and falls back to reading the file directly when the shell
        // gives nothing.
        String cpuInfo = readCpuInfoViaShell();
        String abi = getPrimaryCpuAbi();
        if (TextUtils.isEmpty(cpuInfo)){
            cpuInfo = readCpuInfo();
        }
        // Without any cpuinfo value the result is false, even if the model or ABI would have
        // matched.
        if (TextUtils.isEmpty(cpuInfo)){
            return false;
        }else {
            // Checks run in this order: cpuinfo patterns, the exact model name, then the primary
            // ABI. The first hit returns true.
            for (String pattern: CPU_PATTERNS){
                if (Pattern.compile(pattern).matcher(cpuInfo).matches()){
                    return true;
                }
            }
            String model = Build.MODEL;
            for (String pattern : VIRTUAL_MODELS){
               if (pattern.equalsIgnoreCase(model)){
                   return true;
               }
            }
            if (TextUtils.isEmpty(abi)){
                return false;
            }
            // A substring test, so both "x86" and "x86_64" return true. An empty ABI returns
            // false.
            if (abi.contains("x86")){
                return true;
            }
            return false;
        }
    }

    public static final String getPrimaryCpuAbi(){
        // Prefers ro.product.cpu.abi and otherwise takes the first abilist entry. Null when
        // neither source yields a value.
        String cpuAbi = getCpuAbi();
        if (cpuAbi == null){
            List<String> abis = getCpuAbiList();
            if (abis == null || abis.isEmpty()){
                cpuAbi = null;
            }else {
                cpuAbi = abis.get(0);
            }
        }
        return cpuAbi;
    }

    /**
     * The static flags are volatile and are set under the class lock with double-checked locking.
     * As a result, the reflective method lookup and the full getprop dump each run at most once
     * per process.
     */
    public static final class SystemPropertyReader {
        public static volatile boolean initialized = false;
        public static volatile Method systemPropertiesGet;
        public static volatile boolean reflectionResolved;

        /**
         * Runs getprop once and caches every non-empty property.
         */
        public static void loadSystemProperties(){
            if (initialized){return;}
            synchronized (SystemPropertyReader.class) {
                if (initialized) {return;}
                // Uses /system/bin/sh when it exists and is executable. Otherwise it passes plain
                // "sh" to exec.
                File shFile = new File("/system/bin/sh");
                String shellPath;
                if (!shFile.exists() || !shFile.canExecute()) {
                    shellPath = "sh";
                } else {
                    shellPath = "/system/bin/sh";
                }
                // Matches getprop output lines of the form "[key]: [value]". For example,
                // "[ro.hardware]: [abc]" caches ro.hardware as "abc". A line with an empty or
                // blank value, such as "[x]: []", is skipped.
                Pattern pattern = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]");
                Process start = null;
                BufferedReader bufferedReader = null;
                try {
                    start = Runtime.getRuntime().exec(new String[]{shellPath, "-c", "getprop"});
                    bufferedReader = new BufferedReader(new InputStreamReader(start.getInputStream()));
                    String readLine = bufferedReader.readLine();
                    while (readLine != null) {
                        final String trim2 = readLine.trim();
                        Matcher matcher = pattern.matcher(trim2);
                        if (matcher.find()) {
                            final String propKey = matcher.group(1);
                            final String propValue = matcher.group(2);
                            if (propKey != null && propValue != null && propValue.trim().length() > 0) {
                                DeviceEnvironmentChecker.getCache().put(propKey.trim(), propValue.trim());
                            }
                        }
                        readLine = bufferedReader.readLine();
                    }
                    initialized = true;
                } catch (Throwable throwable) {
                    // The flag is set on failure too, so a failing dump is never retried. Later
                    // lookups then rely on the remaining sources.
                    initialized = true;
                } finally {
                    if (bufferedReader != null){
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (start != null) {
                        start.destroy();
                    }
                }
            }
        }

        public static boolean isBlank(String str){
            boolean ret = true;
            // True for null, empty or whitespace-only input.
            if (str != null && str.trim().length() != 0){
                ret = false;
            }
            return ret;
        }

        /**
         * Looks a property up in the cache, Build, SystemProperties, the full getprop dump
         * and finally a single getprop call, caching the first non-blank value.
         */
        public static String getSystemProperty(String key){
            if (TextUtils.isEmpty(key)) {
                return null;
            }

            // A cache hit returns immediately. Only non-blank values are ever cached, so a
            // property that was blank everywhere goes through every source again on each call.
            String cached = DeviceEnvironmentChecker.getCache().get(key);
            if (cached != null) {
                return cached;
            }

            String value = getPropertyFromBuild(key);
            // Each source is tried only when every earlier one gave null or blank.
            // SystemProperties.get can return an empty string for an unknown key, which moves on
            // to the dump.
            if (isBlank(value)) {
                value = getPropertyViaReflection(key);
            }
            if (isBlank(value)) {
                // The dump runs only the first time. After that, a miss just rereads the cache.
                loadSystemProperties();
                value = DeviceEnvironmentChecker.getCache().get(key);
            }
            if (isBlank(value)) {
                // Last resort: starts a getprop process for this one key.
                value = getPropertyViaShell(key);
            }
            if (isBlank(value)) {
                return null;
            }

            value = value.trim();
            // The value is trimmed before caching, so the next call for this key returns the same
            // trimmed string without touching any source.
            DeviceEnvironmentChecker.getCache().put(key, value);
            return value;
        }

        public static String getPropertyViaReflection(String key){
            try {
                if (!reflectionResolved) {
                    synchronized (SystemPropertyReader.class) {
                        if (!reflectionResolved) {
                            try {
                                // A failed lookup stores null and still marks the method resolved.
                                // Later calls then return null at once without retrying
                                // reflection.
                                systemPropertiesGet = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
                            } catch (Throwable throwable) {
                                systemPropertiesGet = null;
                            }
                            reflectionResolved = true;
                        }
                    }
                }

                Method method = systemPropertiesGet;
                if (method == null) {
                    return null;
                }

                // Invoked as a static method. A non-String result or an invocation error gives
                // null.
                Object value = method.invoke(null, key);
                if (value instanceof String) {
                    return (String) value;
                }
            } catch (Throwable ignore) {
            }
            return null;
        }

        public static String getPropertyFromBuild(String key){
            try {
                // Only five keys are answered from Build. Every other key returns null, and the
                // same happens when reading a Build field throws.
                if ("ro.hardware".equals(key)){
                    return Build.HARDWARE;
                }
                if ("ro.product.board".equals(key)){
                    return Build.BOARD;
                }
                if ("ro.product.cpu.abi".equals(key)) {
                    return Build.CPU_ABI;
                }
                if ("ro.product.cpu.abilist".equals(key)) {
                    // Joins the supported ABIs with commas and skips null entries. For example,
                    // {"arm64-v8a", "armeabi-v7a"} becomes "arm64-v8a,armeabi-v7a", the form that
                    // getCpuAbiList splits.
                    String[] supportedAbis = Build.SUPPORTED_ABIS;
                    if (supportedAbis != null && supportedAbis.length > 0){
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String item: supportedAbis){
                            if (item != null) {
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.append(',');
                                }
                                stringBuilder.append(item);
                            }
                        }
                        return stringBuilder.toString();
                    }
                    return null;
                }
                if ("gsm.version.baseband".equals(key)){
                    return Build.getRadioVersion();
                }
            } catch (Throwable ignore) {
            }
            return null;
        }

        public static String getPropertyViaShell(String key) {
            Process process = null;
            BufferedReader reader = null;
            try {
                // The command runs without a shell, with the key as a separate argument, and
                // stderr is merged into stdout. Only the first output line is returned. Failure
                // gives null, and the process is destroyed in finally.
                process = new ProcessBuilder().command(getGetpropPath(), key).redirectErrorStream(true).start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                return line;
            } catch (Exception e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignore) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
            return null;
        }
    }
}
