/*
 * Chooses and holds per-device camera settings for the legacy android.hardware.Camera API. The
 * static create method maps a device model string to one concrete subclass. The constructor finds
 * the first front- and back-facing camera ids and decides the tablet flag from screen size and
 * density. Each subclass implements applyParameters to write its settings into Camera.Parameters,
 * mostly through the shared static helpers applyExposure and applyFpsRangeUpTo. The public static
 * flags preferFocusMode and disableFocusMode are shared by every instance and are read only by
 * isContinuousAutoFocus.
 */
package app.camera.config;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

public abstract class CameraConfig {
    /**
     * Set once in the constructor from screen size and density, and returned by isTablet.
     */
    private boolean tabletScreen = false;
    /**
     * This is a field initializer, so it runs before any constructor body. It is true on API 14
     * and above unless isCyanogenMod matches.
     */
    private boolean continuousAf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !isCyanogenMod();
    private boolean flashDisabled = false;
    private boolean fixedFocus = false;
    private boolean legacyFocus = false;
    private boolean noiseReduction = false;
    /**
     * Per-device base exposure. Subclasses pass Math.max(this, exposureBias) to applyExposure, so
     * it acts as a floor. With a base of -1, a bias of -2 gives -1 and a bias of 0.5 gives 0.5.
     */
    private float exposureCompensation = 0;
    /**
     * The first camera index reporting front facing, or -1 when there is none or the API is below
     * 9.
     */
    private int frontCameraId;
    private int backCameraId;
    /**
     * Protected so that subclasses can override the value passed to the constructor.
     */
    protected boolean fpsAdjustable = true;
    /**
     * Static and shared across all configs; on API 14 and above it makes isContinuousAutoFocus
     * true regardless of the other flags.
     */
    public static boolean preferFocusMode;
    public static boolean disableFocusMode;

    /**
     * Defaults are flash allowed, no fixed focus, no legacy focus, exposure 0, fps adjustable and
     * no noise reduction.
     */
    CameraConfig(Context context) {
        this(context, false, false, false, 0, true, false);
    }

    CameraConfig(Context context, boolean fixedFocus) {
        this(context, false, fixedFocus, false, 0, true, false);
    }

    CameraConfig(Context context, boolean flashDisabled, boolean fixedFocus, boolean legacyFocus, float exposureCompensation) {
        this(context, flashDisabled, fixedFocus, legacyFocus, exposureCompensation, true, false);
    }

    /**
     * Every other constructor chains here, so the camera id lookup and the tablet check run once
     * per instance, on whichever constructor a subclass uses.
     */
    CameraConfig(Context context, boolean flashDisabled, boolean fixedFocus, boolean legacyFocus, float exposureCompensation, boolean fpsAdjustable, boolean noiseReduction) {
        this.frontCameraId = findFrontCameraId();
        boolean largeScreen = false;
        this.backCameraId = findBackCameraId();
        boolean tablet;
        // The mask isolates the size bits; LARGE is 3 and XLARGE is 4, so the >= test accepts
        // both.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            largeScreen = true;
        }
        if (largeScreen) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Only four exact densities count: high, default (160 dpi), tv and xhigh. A large
            // screen at 480 dpi therefore gives tablet false, and so does any small or normal
            // screen at any density.
            tablet = metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH;
        } else {
            tablet = false;
        }
        tabletScreen = tablet;

        this.flashDisabled = flashDisabled;
        this.fixedFocus = fixedFocus;
        this.legacyFocus = legacyFocus;
        this.exposureCompensation = exposureCompensation;
        this.fpsAdjustable = fpsAdjustable;
        this.noiseReduction = noiseReduction;
    }

    /**
     * Subclasses write their exposure, fps range and vendor keys into parameters. exposureBias is
     * the caller's requested compensation, and most subclasses combine it with
     * getExposureCompensation via Math.max.
     */
    public abstract void applyParameters(Camera.Parameters parameters, float exposureBias);

    /**
     * Does nothing by default; subclasses override it to seed values in the ParameterStore.
     */
    public void configure(app.ParameterStore parameterStore) {

    }

    /**
     * Looks for a fixed marker substring in the os.version system property or in Build.HOST.
     */
    private boolean isCyanogenMod() {
        return System.getProperty("os.version").contains("cyanogenmod") || Build.HOST.contains("cyanogenmod");
    }

    /**
     * With continuousAf true and disableFocusMode false the result is true. On API 14 and above,
     * preferFocusMode set to true also gives true, even when disableFocusMode is set.
     */
    public final boolean isContinuousAutoFocus() {
        return (continuousAf && !disableFocusMode) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && preferFocusMode);
    }

    public app.camera.focus.FocusMode createFocusMode() {
        return new app.camera.focus.DefaultFocusMode();
    }

    public int getBackCameraId() {
        return backCameraId;
    }

    /**
     * Returns the Camera.Parameters focus-mode string: continuous-picture on API 14 and above,
     * otherwise continuous-video.
     */
    public String getContinuousFocusMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "continuous-picture" : "continuous-video";
    }

    /**
     * Returns "off" when flash is disabled for the device, when the supported list is null, or
     * when neither torch nor on is supported.
     */
    public String getFlashMode(Camera.Parameters parameters) {
        if (flashDisabled) {
            return "off";
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null && (supportedFlashModes.contains("torch") || supportedFlashModes.contains("on"))) {
            // When both modes are listed, torch wins over on.
            return supportedFlashModes.contains("torch") ? "torch" : "on";
        }
        return "off";
    }

    public int getFrontCameraId() {
        return this.frontCameraId;
    }

    public float getExposureCompensation() {
        return exposureCompensation;
    }

    public boolean isFrontCameraAvailable() {
        return frontCameraId >= 0;
    }

    /**
     * Any facing value other than CAMERA_FACING_BACK is treated as a request for the front camera.
     */
    public boolean hasCameraFacing(int facing) {
        return facing == Camera.CameraInfo.CAMERA_FACING_BACK ? backCameraId >= 0 : hasFrontCamera();
    }

    public boolean hasFrontCamera() {
        return frontCameraId >= 0;
    }

    /**
     * Returns the lowest index reporting front facing. An exception from getCameraInfo for one
     * index is printed and the scan goes on to the next index.
     */
    private static int findFrontCameraId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return -1;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Same scan as findFrontCameraId but for back facing; -1 means no back camera was found or the
     * API is below 9.
     */
    private static int findBackCameraId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return -1;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return i;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * The model-matching helpers mix startsWith prefixes, exact equals and equalsIgnoreCase. Only
     * the last of these tolerates a difference in letter case, so a model string only matches in
     * the form each check uses.
     */
    public static boolean isGalaxyS7Family(String str) {
        return str.startsWith("SM-G930") || str.startsWith("SM-G935") || str.equals("SAMSUNG-SM-G891") || str.startsWith("SAMSUNG-SM-G935");
    }

    public static boolean isGalaxyS8Special(String str) {
        return str.equals("SAMSUNG-SM-G891A");
    }

    public static boolean isGalaxyJ3(String str) {
        return str.startsWith("SM-J3109") || str.startsWith("SM-J320");
    }

    private static boolean isGalaxyJ5(String str) {
        return str.startsWith("SM-J50") || str.startsWith("SM-J51");
    }

    private static boolean isGalaxyNote5(String str) {
        return str.startsWith("SM-N920");
    }

    /**
     * Two entries use endsWith, so those models also match when a prefix comes before the model
     * code.
     */
    public static boolean isGalaxyLegacy(String deviceModel) {
        return deviceModel.startsWith("GT-N7000") || deviceModel.startsWith("GT-N7005") || deviceModel.startsWith("SHV-E160") || deviceModel.endsWith("SGH-I717") || deviceModel.equals("SC-05D") || deviceModel.endsWith("SGH-T879") || deviceModel.equals("GT-I9220") || deviceModel.equals("GT-I9228") || deviceModel.equals("SCH-I889");
    }

    private static boolean isGalaxyS3Family(String str) {
        return str.equalsIgnoreCase("SGH-T999") || str.equalsIgnoreCase("SCH-I535") || str.equalsIgnoreCase("SPH-L710T") || str.equalsIgnoreCase("SGH-I748") || str.equalsIgnoreCase("Gravity") || str.equalsIgnoreCase("SCH-L710") || str.equalsIgnoreCase("SPH-L710") || str.equalsIgnoreCase("SC-06D") || str.equalsIgnoreCase("GravityQuad") || str.equalsIgnoreCase("SHV-E210S") || str.equalsIgnoreCase("SCH-R530M") || str.equalsIgnoreCase("GT-I9300T") || str.equalsIgnoreCase("SHV-E210K") || str.equalsIgnoreCase("GT-I9300") || str.equalsIgnoreCase("SCH-S968C") || str.equalsIgnoreCase("GT-I9305") || str.equalsIgnoreCase("SGH-T999N") || str.equalsIgnoreCase("SHV-E210L") || str.equalsIgnoreCase("SCH-I939") || str.equalsIgnoreCase("SGH-T999V") || str.equalsIgnoreCase("SCH-R530C") || str.equalsIgnoreCase("SC-03E") || str.equalsIgnoreCase("SCH-S960L") || str.equalsIgnoreCase("SGH-T999L") || str.equalsIgnoreCase("SCH-R530U") || str.equalsIgnoreCase("SGH-I747M") || str.equalsIgnoreCase("GT-I9308") || str.equalsIgnoreCase("GT-I9305T") || str.equalsIgnoreCase("SCH-I939D") || str.equalsIgnoreCase("SCH-R530X") || str.equalsIgnoreCase("SAMSUNG-SGH-I747") || str.equalsIgnoreCase("SHW-M440S") || str.equalsIgnoreCase("SCH-I535PP") || str.equalsIgnoreCase("GT-I9305N");
    }

    private static boolean isGalaxyS4Family(String str) {
        return str.equalsIgnoreCase("GT-I9500") || str.equalsIgnoreCase("GT-I9502") || str.equalsIgnoreCase("GT-I9505") || str.equalsIgnoreCase("SC-04E") || str.equalsIgnoreCase("SCH-I545") || str.equalsIgnoreCase("SCH-I959") || str.equalsIgnoreCase("SCH-R970") || str.equalsIgnoreCase("SGH-I337") || str.equalsIgnoreCase("SGH-M919") || str.equalsIgnoreCase("SHV-E300K") || str.equalsIgnoreCase("SHV-E300S") || str.equalsIgnoreCase("SPH-L720");
    }

    private static boolean isGalaxyS5Base(String str) {
        return str.startsWith("SM-G900") || str.startsWith("GT-I9600");
    }

    /**
     * Widens isGalaxyS5Base with more prefixes and exact names.
     */
    private static boolean isGalaxyS5(String str) {
        return isGalaxyS5Base(str) || str.equalsIgnoreCase("SAMSUNG-SM-G870A") || str.startsWith("SM-G870") || str.startsWith("SM-G800") || str.equalsIgnoreCase("SAMSUNG-SM-G800A");
    }

    private static boolean isGalaxyS6Family(String str) {
        return str.startsWith("SM-G925") || str.startsWith("SM-G920") || str.equalsIgnoreCase("SCV31") || str.equalsIgnoreCase("SAMSUNG-SM-G925A") || str.equalsIgnoreCase("404SC") || str.equalsIgnoreCase("SAMSUNG-SM-G920AZ") || str.equalsIgnoreCase("SAMSUNG-SM-G920A") || str.equalsIgnoreCase("SAMSUNG-SM-G890A");
    }

    /**
     * Checks run top to bottom and the first match returns. A model matched by several helpers
     * gets the earliest class, and any model matching none falls through to a SharpnessFlagConfig
     * built from the model lists below.
     */
    public static CameraConfig create(Context context, String deviceModel) {
        if (deviceModel.startsWith("SM-T320")) {
            return new SamsungSharpnessConfig(context);
        }
        if (deviceModel.startsWith("SM-T365")) {
            return new TabletConfig(context);
        }
        if (deviceModel.startsWith("SM-G388")) {
            return new CameraIndexConfig(context, -2);
        }
        if (deviceModel.startsWith("i9000")) {
            return new CameraIndexConfig(context, -1);
        }
        if (isGalaxyS5(deviceModel)) {
            return new GalaxyS5Config(context);
        }
        if (isGalaxyCore(deviceModel)) {
            return new StandardConfig(context);
        }
        if (isGlass(deviceModel)) {
            return new GlassConfig(context);
        }
        if (isNexus5(deviceModel) || isNexus6P(deviceModel)) {
            return new FpsRangeConfig(context);
        }
        if (isGalaxyS7Family(deviceModel)) {
            return new PhaseAfConfig(context);
        }
        if (isGalaxyS8Special(deviceModel)) {
            return new GalaxyS8SpecialConfig(context);
        }
        if (isGalaxyJ3(deviceModel)) {
            return new GpuLocalizationConfig(context);
        }
        if (deviceModel.equals("Moto G (4)") || deviceModel.equals("MotoG3")) {
            return new OemConfig(context);
        }
        // Flash is forced off only for these three model patterns.
        boolean flashDisabledConfiguration = deviceModel.equals("GT-P1000") || deviceModel.equals("HTC One X") || deviceModel.startsWith("SM-G355");
        // Fixed focus is true for every fallback model except those in isSlowCameraDevice.
        boolean fixedFocusConfiguration = !isSlowCameraDevice(deviceModel);
        float exposureCompensation = 0;
        // Models in these families get a base exposure of -1; all others keep 0.
        if (isGalaxyS3Family(deviceModel) || isGalaxyS4Family(deviceModel) || isGalaxyS5(deviceModel) || isGalaxyS6Family(deviceModel)) {
            exposureCompensation = -1f;
        }
        // Three model groups have fps adjustment turned off. Only the isGalaxyJ5 group asks for
        // applyMaxFpsRange. Every fallback config gets legacy focus on and noise reduction off.
        boolean fpsAdjustableConfiguration = !isGalaxyJ5(deviceModel) && !isNexus4(deviceModel) && !isGalaxyNote5(deviceModel);
        boolean useMaxFpsRangeConfiguration = isGalaxyJ5(deviceModel);
        return new SharpnessFlagConfig(context, flashDisabledConfiguration, fixedFocusConfiguration, true, exposureCompensation, fpsAdjustableConfiguration, false, useMaxFpsRangeConfiguration);
    }

    private static boolean isGalaxyCore(String str) {
        return str.startsWith("SM-G350");
    }

    private static boolean isGlass(String str) {
        return str.startsWith("Glass");
    }

    private static boolean isNexus4(String str) {
        return str.equals("Nexus 4");
    }

    private static boolean isNexus5(String str) {
        return str.equalsIgnoreCase("Nexus 5");
    }

    private static boolean isNexus6P(String str) {
        return str.equalsIgnoreCase("Nexus 6P");
    }

    private static boolean isSlowCameraDevice(String str) {
        return str.equals("501SO") || str.equals("E6603") || str.equals("E6653") || str.equals("SO-01H") || str.equals("SOV32") || str.equals("E5803") || str.equals("E5823") || str.equals("SO-02H") || str.equals("E6853") || str.equals("SO-03H") || str.equals("E6833") || str.equals("E6883") || str.equals("E6633") || str.equals("E6683");
    }

    public static boolean isLegacyDevice() {
        return false;
    }

    /**
     * Reads the device's min and max compensation and its step, and passes them with the requested
     * value to ExposureUtils.computeIndex. The returned index becomes the exposure compensation.
     */
    public static void applyExposure(Camera.Parameters parameters, float exposureCompensation) {
        int minExposure = parameters.getMinExposureCompensation();
        int maxExposure = parameters.getMaxExposureCompensation();
        parameters.setExposureCompensation(app.camera.ExposureUtils.computeIndex(exposureCompensation, parameters.getExposureCompensationStep(), minExposure, maxExposure));
    }

    /**
     * Fps values are times 1000, so 30000 means 30 fps. Picks the highest max not above
     * maximumFps, then the highest min among ties; from [15000,30000] and [24000,30000] it takes
     * [24000,30000]. fixedRate sets min equal to max, giving a fixed rate. If no range
     * qualifies, nothing is set.
     */
    protected static void applyFpsRangeUpTo(Camera.Parameters cameraParameters, int maximumFps, boolean fixedRate) {
        List<int[]> supportedRanges = cameraParameters.getSupportedPreviewFpsRange();
        if (supportedRanges.size() == 0) {
            return;
        }
        int[] range = null;
        for (int[] currentRange : supportedRanges) {
            if (currentRange[1] <= maximumFps) {
                if (range == null || currentRange[1] > range[1] || (currentRange[1] == range[1] && currentRange[0] > range[0])) {
                    range = currentRange;
                }
            }
        }
        if (range != null) {
            cameraParameters.setPreviewFpsRange(fixedRate ? range[1] : range[0], range[1]);
        }
    }

    /**
     * Picks the highest max not above maximumFps, like applyFpsRangeUpTo, but breaks ties on the
     * lowest min. From [15000,30000] and [24000,30000] it takes [15000,30000] and sets it
     * unchanged. Nothing is set when no range qualifies.
     */
    protected static void applyMaxFpsRange(Camera.Parameters cameraParameters, int maximumFps) {
        List<int[]> supportedRanges = cameraParameters.getSupportedPreviewFpsRange();
        if (supportedRanges.size() == 0) {
            return;
        }
        int[] range = null;
        for (int[] currentRange : supportedRanges) {
            if (currentRange[1] <= maximumFps) {
                if (range == null || currentRange[1] > range[1] || (currentRange[1] == range[1] && currentRange[0] < range[0])) {
                    range = currentRange;
                }
            }
        }
        if (range != null) {
            cameraParameters.setPreviewFpsRange(range[0], range[1]);
        }
    }

    public boolean isTablet() {
        return tabletScreen;
    }

    public boolean isFixedFocus() {
        return fixedFocus;
    }

    public boolean isLegacyFocus() {
        return legacyFocus;
    }

    public boolean isNoiseReduction() {
        return noiseReduction;
    }

    public boolean isFpsAdjustable() {
        return fpsAdjustable;
    }
}
