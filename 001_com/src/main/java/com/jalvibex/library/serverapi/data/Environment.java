/*
 * Holds a snapshot of platform, hardware, SDK and app values as nested public-field objects and
 * converts it to and from a JSONObject with snake_case keys. toJsonObject walks the four optional
 * sections in a fixed order, building each section's object before attaching it, and leaves out
 * sections that are null. fromJsonObject does the reverse, creating a section only when its key is
 * present and filling fields key by key. Gpu carries its own JSON methods and creator, while
 * carrier and network delegate to their own classes. Both directions catch every exception and log
 * it under one shared tag instead of throwing.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.FromJsonCreator;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.LaunchOptions;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Environment implements Serializable, JsonSerializable {
    /**
     * Used as the tag for every error logged in this file, including the nested Gpu conversion
     * methods.
     */
    private static final String sLogTag = Environment.class.getSimpleName();

    /**
     * Each of the four sections may be null; a null section produces no key in toJsonObject, and
     * fromJsonObject leaves it null when its key is absent.
     */
    public Platform platform;
    public Hardware hardware;
    public Sdk sdk;
    public App app;

    /**
     * Primitive fields are always written and default to false or 0 when their key is missing on
     * read, so a read-back 0 cannot be told apart from an absent value; the boxed Integer fields
     * are left out of the JSON when null and stay null when absent.
     */
    public static class Platform implements Serializable {
        public String type;
        public String version;
        public String release_name;
        public String locale;
        public LocaleExtendedInfo locale_extended_info;
        public boolean jailbreak;
        public Memory mem;
        public int disk_total;
        public int disk_free;
        public Integer sd_card_total;
        public Integer sd_card_free;
        public List<String> supported_abis;
        /**
         * Serialized under the key "utc_offset" rather than the field name, so both directions
         * must keep using that key.
         */
        public int utcOffset;
    }

    /**
     * system_total and system_free are boxed and may be null, while app_total is a primitive and
     * is always written.
     */
    public static class Memory implements Serializable {
        public Integer system_total;
        public Integer system_free;
        public int app_total;
    }

    /**
     * Nested under the "locale_extended_info" key; chosen_locales is written as a JSON array only
     * when the list is non-null.
     */
    public static class LocaleExtendedInfo implements Serializable {
        public List<String> chosen_locales;
        public String format_locale;
        public String display_locale;
    }

    /**
     * battery and charging are boxed so they can be absent: putOpt skips them when null, and on
     * read they stay null unless their key exists.
     */
    public static class Hardware implements Serializable {
        public String device_id;
        public String device_id2;
        public String device_id3;
        public String android_id;
        public String name;
        public String manufacturer;
        public String model;
        public Float battery;
        public Boolean charging;
        public CellularNetworkInfo carrier;
        public GeneralNetworkInfo network;
        public Screen screen;
        public Gpu gpu;
    }

    /**
     * Every field except density_dpi_name is a primitive and is always written; a NaN or infinite
     * float makes JSONObject.put throw, which aborts the rest of the outer conversion.
     */
    public static class Screen implements Serializable {
        public float width;
        public float height;
        public float scale;
        public float xdpi;
        public float ydpi;
        public float density;
        public int density_dpi;
        public String density_dpi_name;
        public float scaled_density;
    }

    /**
     * The only nested type with its own JSON methods, so Hardware delegates to it both when
     * writing and when reading the "gpu" key.
     */
    public static class Gpu implements Serializable, JsonSerializable {
        public String vendor;
        public String renderer;
        public String gl_version;

        /**
         * Lets generic code rebuild a Gpu through the shared creator interface; it returns null in
         * the same cases as fromJsonObject.
         */
        public static final FromJsonCreator FROM_JSON_CREATOR = new FromJsonCreator() {
            @Override
            public Gpu create(JSONObject o) {
                return Gpu.fromJsonObject(o);
            }
        };

        /**
         * putOpt skips null values, so a Gpu with all three strings null becomes an empty JSON
         * object instead of failing.
         */
        @Override
        public JSONObject toJsonObject() {
            JSONObject o = new JSONObject();
            try {
                o.putOpt("vendor", vendor);
                o.putOpt("renderer", renderer);
                o.putOpt("gl_version", gl_version);
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
            }

            return o;
        }

        /**
         * Returns null for null input, and also when getString fails on any present key, so a
         * caller gets either a full Gpu or nothing, never a half-filled one.
         */
        public static Gpu fromJsonObject(JSONObject j) {
            if (j == null) {
                return null;
            }

            try {
                Gpu r = new Gpu();
                if (j.has("vendor")) {
                    r.vendor = j.getString("vendor");
                }
                if (j.has("renderer")) {
                    r.renderer = j.getString("renderer");
                }
                if (j.has("gl_version")) {
                    r.gl_version = j.getString("gl_version");
                }

                return r;
            } catch (Exception e) {
                JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j.toString(), e);
            }

            return null;
        }
    }

    public static class Sdk implements Serializable {
        public String version;
        public String build;
        /**
         * Typed as Object because it holds either a HashMap or a LaunchOptions; toJsonObject only
         * knows how to write those two types.
         */
        public Object options;
    }

    public static class App implements Serializable {
        public String version;
        public String build;
        public AndroidSdk androidSdk;
        public String package_id;
        public String locale;
        public String installer;
        public boolean debuggable;
        public boolean debugger_attached;
        /**
         * Boxed so it can be unset: the key is written only when non-null, and reading leaves it
         * null when the key is missing, unlike the primitive debuggable and instant.
         */
        public Boolean debug;
        public boolean instant;
        public String build_type;
        public String build_flavor;
        public Boolean mdm_config;
    }

    /**
     * Written under the nested "android_sdk" key; both versions are primitives and default to 0
     * when absent on read.
     */
    public static class AndroidSdk implements Serializable {
        public int target_sdk_version; // targetSdkVersion
        public int min_sdk_version; // minSdkVersion
    }

    /**
     * The whole body sits in one try, and each section object is attached to o only after it is
     * fully built. An exception inside, say, the hardware section therefore drops hardware, sdk
     * and app, but platform, already attached, is still returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject o = new JSONObject();
        try {
            if (platform != null) {
                JSONObject pp = new JSONObject();
                pp.putOpt("type", platform.type);
                pp.putOpt("version", platform.version);
                pp.putOpt("release_name", platform.release_name);
                pp.putOpt("locale", platform.locale);
                pp.put("jailbreak", platform.jailbreak); // jailbreak is a boolean !! it could not be null
                pp.put("utc_offset", platform.utcOffset);
                if (platform.mem != null) {
                    JSONObject memp = new JSONObject();
                    memp.putOpt("system_total", platform.mem.system_total); // system_total is a Integer - it can be null
                    memp.putOpt("system_free", platform.mem.system_free);
                    // Always written, even as 0, because app_total is a primitive.
                    memp.put("app_total", platform.mem.app_total);

                    pp.put("mem", memp);
                }
                if (platform.locale_extended_info != null) {
                    JSONObject lep = new JSONObject();
                    if (platform.locale_extended_info.chosen_locales != null) {
                        // Each list entry becomes an array element; a null list skips the key
                        // entirely instead of writing an empty array.
                        lep.put("chosen_locales", new JSONArray(platform.locale_extended_info.chosen_locales));
                    }
                    lep.putOpt("format_locale", platform.locale_extended_info.format_locale);
                    lep.putOpt("display_locale", platform.locale_extended_info.display_locale);

                    pp.put("locale_extended_info", lep);
                }
                // Disk sizes are primitives and always appear, while the SD card sizes below are
                // boxed and omitted when null.
                pp.put("disk_total", platform.disk_total);
                pp.put("disk_free", platform.disk_free);
                pp.putOpt("sd_card_total", platform.sd_card_total);
                pp.putOpt("sd_card_free", platform.sd_card_free);
                if (platform.supported_abis != null) {
                    pp.put("supported_abis", new JSONArray(platform.supported_abis));
                }

                o.put("platform", pp);
            }

            if (hardware != null) {
                JSONObject hp = new JSONObject();
                hp.putOpt("device_id", hardware.device_id);
                hp.putOpt("device_id2", hardware.device_id2);
                hp.putOpt("device_id3", hardware.device_id3);
                hp.putOpt("android_id", hardware.android_id);
                hp.putOpt("name", hardware.name);
                hp.putOpt("manufacturer", hardware.manufacturer);
                hp.putOpt("model", hardware.model);
                hp.putOpt("battery", hardware.battery);
                hp.putOpt("charging", hardware.charging);
                if (hardware.carrier != null) {
                    // Delegates to the network class; putOpt drops the key if that call returns
                    // null.
                    hp.putOpt("carrier", hardware.carrier.toJsonObject());
                }
                if (hardware.network != null) {
                    hp.putOpt("network", hardware.network.toJsonObject());
                }
                if (hardware.screen != null) {
                    JSONObject sp = new JSONObject();
                    // Floats widen to double here, so a NaN or infinite value throws, and the
                    // screen object, together with everything after it, is never attached.
                    sp.put("width", hardware.screen.width);
                    sp.put("height", hardware.screen.height);
                    sp.put("scale", hardware.screen.scale);
                    sp.put("xdpi", hardware.screen.xdpi);
                    sp.put("ydpi", hardware.screen.ydpi);
                    sp.put("density", hardware.screen.density);
                    sp.put("density_dpi", hardware.screen.density_dpi);
                    sp.putOpt("density_dpi_name", hardware.screen.density_dpi_name);
                    sp.put("scaled_density", hardware.screen.scaled_density);

                    hp.putOpt("screen", sp);
                }
                if (hardware.gpu != null) {
                    hp.putOpt("gpu", hardware.gpu.toJsonObject());
                }

                o.put("hardware", hp);
            }

            if (sdk != null) {
                JSONObject sp = new JSONObject();
                sp.putOpt("version", sdk.version);
                sp.putOpt("build", sdk.build);
                if (sdk.options != null) {
                    // Chooses the converter by the runtime type of options; any other type leaves
                    // options null, so the "options" key is left out while version and build are
                    // still written.
                    JSONObject options = null;
                    if (sdk.options instanceof HashMap<?, ?>) {
                        // The cast is unchecked, and the map's keys are taken as strings when it
                        // is converted.
                        options = JsonUtils.mapToJsonObject((HashMap<String, Object>)sdk.options);
                    } else if (sdk.options instanceof LaunchOptions) {
                        options = JalvibexInternalAdapter.toJsonObject((LaunchOptions)sdk.options);
                    }

                    if (options != null) {
                        sp.put("options", options);
                    }
                }

                o.put("sdk", sp);
            }

            if (app != null) {
                JSONObject ap = new JSONObject();
                ap.putOpt("version", app.version);
                ap.putOpt("build", app.build);
                if (app.androidSdk != null) {
                    JSONObject sdkp = new JSONObject();
                    sdkp.put("target_sdk_version", app.androidSdk.target_sdk_version);
                    sdkp.put("min_sdk_version", app.androidSdk.min_sdk_version);

                    ap.put("android_sdk", sdkp);
                }
                ap.putOpt("package_id", app.package_id);
                ap.putOpt("locale", app.locale);
                ap.putOpt("installer", app.installer);
                ap.put("debuggable", app.debuggable);
                ap.put("debugger_attached", app.debugger_attached);
                // Written only when non-null, so a missing "debug" key on read round-trips to null
                // rather than false.
                if (app.debug != null) {
                    ap.putOpt("debug", app.debug);
                }
                ap.put("instant", app.instant);
                ap.putOpt("build_type", app.build_type);
                ap.putOpt("build_flavor", app.build_flavor);
                if (app.mdm_config != null) {
                    ap.putOpt("mdm_config", app.mdm_config);
                }

                o.put("app", ap);
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }

        return o;
    }

    /**
     * Returns null for null input and for any exception during parsing, for example a section key
     * whose value is not a JSON object or a field getInt or getBoolean cannot read. Missing keys
     * are not errors: they leave the field at its default, so {"app":{}} yields an Environment
     * with an App whose strings are null and flags false.
     */
    public static Environment fromJsonObject(JSONObject j) {
        if (j == null) {
            return null;
        }

        try {
            Environment r = new Environment();

            if (j.has("platform")) {
                // The section object is created before its fields are read, so an empty "platform"
                // object still gives a non-null Platform with default values.
                r.platform = new Platform();
                JSONObject pp = j.getJSONObject("platform");
                if (pp.has("type")) {
                    r.platform.type = pp.getString("type");
                }
                if (pp.has("version")) {
                    r.platform.version = pp.getString("version");
                }
                if (pp.has("release_name")) {
                    r.platform.release_name = pp.getString("release_name");
                }
                if (pp.has("locale")) {
                    r.platform.locale = pp.getString("locale");
                }
                if (pp.has("jailbreak")) {
                    r.platform.jailbreak = pp.getBoolean("jailbreak");
                }
                if (pp.has("utc_offset")) {
                    // Reads "utc_offset", matching the key used in toJsonObject.
                    r.platform.utcOffset = pp.getInt("utc_offset");
                }
                if (pp.has("mem")) {
                    r.platform.mem = new Memory();
                    JSONObject memp = pp.getJSONObject("mem");
                    if (memp.has("system_total")) {
                        // getInt returns a primitive that autoboxes into the Integer field; the
                        // field stays null only when the key is absent.
                        r.platform.mem.system_total = memp.getInt("system_total");
                    }
                    if (memp.has("system_free")) {
                        r.platform.mem.system_free = memp.getInt("system_free");
                    }
                    if (memp.has("app_total")) {
                        r.platform.mem.app_total = memp.getInt("app_total");
                    }
                }
                if (pp.has("locale_extended_info")) {
                    r.platform.locale_extended_info = new LocaleExtendedInfo();
                    JSONObject lep = pp.getJSONObject("locale_extended_info");
                    if (lep.has("chosen_locales")) {
                        JSONArray arr = lep.getJSONArray("chosen_locales");
                        // The list is sized to the array length and filled in order; an element
                        // getString cannot read makes the whole parse return null.
                        r.platform.locale_extended_info.chosen_locales = new ArrayList<>(arr.length());
                        for (int idx = 0; idx < arr.length(); idx++) {
                            r.platform.locale_extended_info.chosen_locales.add(arr.getString(idx));
                        }
                    }
                    if (lep.has("format_locale")) {
                        r.platform.locale_extended_info.format_locale = lep.getString("format_locale");
                    }
                    if (lep.has("display_locale")) {
                        r.platform.locale_extended_info.display_locale = lep.getString("display_locale");
                    }
                }
                if (pp.has("disk_total")) {
                    r.platform.disk_total = pp.getInt("disk_total");
                }
                if (pp.has("disk_free")) {
                    r.platform.disk_free = pp.getInt("disk_free");
                }
                if (pp.has("sd_card_total")) {
                    r.platform.sd_card_total = pp.getInt("sd_card_total");
                }
                if (pp.has("sd_card_free")) {
                    r.platform.sd_card_free = pp.getInt("sd_card_free");
                }
                if (pp.has("supported_abis")) {
                    r.platform.supported_abis = JsonUtils.jsonArrayToStrings(pp.getJSONArray("supported_abis"));
                }
            }

            if (j.has("hardware")) {
                r.hardware = new Hardware();
                JSONObject hp = j.getJSONObject("hardware");
                if (hp.has("device_id")) {
                    r.hardware.device_id = hp.getString("device_id");
                }
                if (hp.has("device_id2")) {
                    r.hardware.device_id2 = hp.getString("device_id2");
                }
                if (hp.has("device_id3")) {
                    r.hardware.device_id3 = hp.getString("device_id3");
                }
                if (hp.has("android_id")) {
                    r.hardware.android_id = hp.getString("android_id");
                }
                if (hp.has("name")) {
                    r.hardware.name = hp.getString("name");
                }
                if (hp.has("manufacturer")) {
                    r.hardware.manufacturer = hp.getString("manufacturer");
                }
                if (hp.has("model")) {
                    r.hardware.model = hp.getString("model");
                }
                if (hp.has("battery")) {
                    // JSON numbers are read as double and narrowed to float, so a stored 0.5
                    // becomes 0.5f; this Float stays null when the key is missing.
                    r.hardware.battery = (float)hp.getDouble("battery");
                }
                if (hp.has("charging")) {
                    r.hardware.charging = hp.getBoolean("charging");
                }
                if (hp.has("carrier")) {
                    JSONObject carrierp = hp.getJSONObject("carrier");
                    // Delegates to the carrier class, which receives the nested object;
                    // getJSONObject itself throws if the value is not an object.
                    r.hardware.carrier = CellularNetworkInfo.fromJsonObject(carrierp);
                }
                if (hp.has("network")) {
                    JSONObject networkp = hp.getJSONObject("network");
                    r.hardware.network = GeneralNetworkInfo.fromJsonObject(networkp);
                }
                if (hp.has("screen")) {
                    r.hardware.screen = new Screen();
                    JSONObject sp = hp.getJSONObject("screen");
                    if (sp.has("width")) {
                        r.hardware.screen.width = (float)sp.getDouble("width");
                    }
                    if (sp.has("height")) {
                        r.hardware.screen.height = (float)sp.getDouble("height");
                    }
                    if (sp.has("scale")) {
                        r.hardware.screen.scale = (float)sp.getDouble("scale");
                    }
                    if (sp.has("xdpi")) {
                        r.hardware.screen.xdpi = (float)sp.getDouble("xdpi");
                    }
                    if (sp.has("ydpi")) {
                        r.hardware.screen.ydpi = (float)sp.getDouble("ydpi");
                    }
                    if (sp.has("density")) {
                        r.hardware.screen.density = (float)sp.getDouble("density");
                    }
                    if (sp.has("density_dpi")) {
                        r.hardware.screen.density_dpi = sp.getInt("density_dpi");
                    }
                    if (sp.has("density_dpi_name")) {
                        r.hardware.screen.density_dpi_name = sp.getString("density_dpi_name");
                    }
                    if (sp.has("scaled_density")) {
                        r.hardware.screen.scaled_density = (float)sp.getDouble("scaled_density");
                    }
                }
                if (hp.has("gpu")) {
                    // Gpu.fromJsonObject catches its own failures and returns null, so a bad field
                    // inside "gpu" leaves gpu null without failing the whole Environment.
                    r.hardware.gpu = Gpu.fromJsonObject(hp.getJSONObject("gpu"));
                }
            }

            if (j.has("sdk")) {
                r.sdk = new Sdk();
                JSONObject sp = j.getJSONObject("sdk");
                if (sp.has("version")) {
                    r.sdk.version = sp.getString("version");
                }
                if (sp.has("build")) {
                    r.sdk.build = sp.getString("build");
                }
                if (sp.has("options")) {
                    JSONObject options = sp.getJSONObject("options");
                    // The adapter decides whether the options object can be restored as
                    // LaunchOptions; otherwise the object is kept as a generic map, matching the
                    // two types toJsonObject can write.
                    if (JalvibexInternalAdapter.canRestoreFrom(options)) {
                        r.sdk.options = JalvibexInternalAdapter.restoreLaunchOptionsFromJsonObject(options);
                    } else {
                        r.sdk.options = JsonUtils.toMap(options);
                    }

                }
            }

            if (j.has("app")) {
                r.app = new App();
                JSONObject ap = j.getJSONObject("app");
                if (ap.has("version")) {
                    r.app.version = ap.getString("version");
                }
                if (ap.has("build")) {
                    r.app.build = ap.getString("build");
                }
                if (ap.has("android_sdk")) {
                    r.app.androidSdk = new AndroidSdk();
                    JSONObject sdkp = ap.getJSONObject("android_sdk");
                    if (sdkp.has("target_sdk_version")) {
                        r.app.androidSdk.target_sdk_version = sdkp.getInt("target_sdk_version");
                    }
                    if (sdkp.has("min_sdk_version")) {
                        r.app.androidSdk.min_sdk_version = sdkp.getInt("min_sdk_version");
                    }
                }
                if (ap.has("package_id")) {
                    r.app.package_id = ap.getString("package_id");
                }
                if (ap.has("locale")) {
                    r.app.locale = ap.getString("locale");
                }
                if (ap.has("installer")) {
                    r.app.installer = ap.getString("installer");
                }
                if (ap.has("debuggable")) {
                    r.app.debuggable = ap.getBoolean("debuggable");
                }
                if (ap.has("debugger_attached")) {
                    r.app.debugger_attached = ap.getBoolean("debugger_attached");
                }
                if (ap.has("debug")) {
                    r.app.debug = ap.getBoolean("debug");
                }
                if (ap.has("instant")) {
                    r.app.instant = ap.getBoolean("instant");
                }
                if (ap.has("build_type")) {
                    r.app.build_type = ap.getString("build_type");
                }
                if (ap.has("build_flavor")) {
                    r.app.build_flavor = ap.getString("build_flavor");
                }
                if (ap.has("mdm_config")) {
                    // Like debug, mdm_config is set only when the key exists and otherwise stays
                    // null.
                    r.app.mdm_config = ap.getBoolean("mdm_config");
                }
            }

            return r;
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to parse json for: " + j.toString(), e);
        }

        // Reached only after an exception was logged, so callers must handle null for malformed
        // input as well as for null input.
        return null;
    }
}
