/*
 * Maps each constant to an SVG resource on the classpath and builds styled SVGImage nodes from it.
 * The resource path and both style classes come from one string, lowerCaseName(), so renaming a
 * constant means renaming its file under /icons too. A static block loads every icon once when the
 * enum is first used, so a file that fails to load stops class initialization with an Error
 * instead of failing later on screen. Each load overload passes the URL to JavaFxUtil.loadSvg and
 * then tags the result with the shared "icon" class and the per-icon class.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Locale;

import org.girod.javafx.svgimage.GlobalConfig;
import org.girod.javafx.svgimage.SVGImage;

/**
 * Enum to handle loading icons as SVG files.
 */
public enum Icon {
    ACTIVE,
    ADD,
    AIRFLOW,
    AIRFLOW_CONTROL_REPLAY,
    ALERT,
    ARROW_DOWN,
    ARROW_LEFT,
    ARROW_RIGHT,
    ARROW_UP,
    CHECK_MARK,
    CHEVRON_DOWN,
    CHEVRON_LEFT,
    CHEVRON_RIGHT,
    CHEVRON_UP,
    CLEAN,
    CLOSE,
    COFFEE_BEAN,
    COMMENT,
    CONTROL_SLIDER,
    CONTROL_SLIDER_AND_SWITCH,
    CONTROL_SWITCH,
    CUSTOMIZE,
    DELETE,
    DENSITY,
    DESCRIPTORS,
    DOWNLOAD,
    DRAG_AND_DROP,
    DRUM_CONTROL_REPLAY,
    DRUM_SPEED,
    EDIT,
    EDIT_INLINE,
    EMPTY,
    ERROR,
    EVALUATOR,
    EXPAND,
    FAVOURITE,
    FEEDBACK,
    FILE,
    FORCE_START,
    GAS,
    GAS_CONTROL_REPLAY,
    GOAL,
    HELP,
    HIDE,
    INACTIVE,
    INFO,
    LAYOUT,
    LIST,
    LIVE,
    LOADER,
    LOGIN,
    LOGO_PELVIRIA,
    LOGO_PELVIRIA_COLOR,
    LOGOUT,
    MERGE,
    MOISTURE,
    NO_VISUAL_FEEDBACK,
    OFFLINE,
    ONLINE,
    OPEN_OUT,
    POWER,
    PRINT,
    PROFILE,
    QR_CODE,
    REDO,
    REMOVE,
    REORDER,
    REPLAY,
    RESET,
    ROAST,
    SCHEDULE,
    SCHEDULE_COMPLETE,
    SEE_MORE,
    SETTINGS,
    SHOW,
    SIDEBAR,
    SIDEBAR_DETACHED,
    SPLIT,
    START,
    STATISTICS,
    STOP,
    SUCCESS,
    SWITCH,
    SYNC,
    TARGET,
    TEMPERATURE,
    TIME,
    TIP,
    TRACK,
    UNDO,
    UNFAVOURITE,
    UPLOAD,
    USER,
    VOLUME_HIGH,
    WARNING,
    WATER_ACTIVITY;

    static {
        // Set before the preload loop so every load below runs under this exception-handling
        // setting.
        GlobalConfig.getInstance().setExceptionsHandling((short) 3);

        for (Icon icon : Icon.values()) {
            try {
                icon.load();
            } catch (Exception ex) {
                // An Error from a static initializer is rethrown as is, and any later use of the
                // enum then fails with NoClassDefFoundError.
                throw new Error("Error loading icon " + icon, ex);
            }
        }
    }

    public SVGImage load(String styleClass, double scale) {
        return setIconStyles(JavaFxUtil.loadSvg(toUrl(), styleClass, scale));
    }

    public SVGImage load(String styleClass) {
        return setIconStyles(JavaFxUtil.loadSvg(toUrl(), styleClass));
    }

    public SVGImage load(double scale) {
        return setIconStyles(JavaFxUtil.loadSvg(toUrl(), scale));
    }

    public SVGImage load() {
        return setIconStyles(JavaFxUtil.loadSvg(toUrl()));
    }

    URL toUrl() {
        String path = String.format("/icons/%s.svg", lowerCaseName());
        return Icon.class.getResource(path);
    }

    /**
     * Locale.US keeps lowercasing independent of the default locale; for example
     * AIRFLOW_CONTROL_REPLAY becomes "airflow-control-replay", giving the path
     * /icons/airflow-control-replay.svg and the style class icon-airflow-control-replay.
     */
    public String lowerCaseName() {
        return name().toLowerCase(Locale.US).replace("_", "-");
    }

    public String iconStyle() {
        return "icon-" + lowerCaseName();
    }

    private SVGImage setIconStyles(SVGImage svgImage) {
        svgImage.getStyleClass().add("icon");
        svgImage.getStyleClass().add(iconStyle());
        return svgImage;
    }
}
