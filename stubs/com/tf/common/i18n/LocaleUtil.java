// Stand-in for the shared library's locale helper: Windows language ids (LCID) of the default Locale.
package com.tf.common.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LocaleUtil {
    /** language or language_COUNTRY -> LCID (hex). */
    private static final String TABLE = "ar=401 bg=402 ca=403 zh=804 zh_TW=404 zh_CN=804 zh_HK=C04 zh_SG=1004 zh_MO=1404"
            + " cs=405 da=406 de=407 de_CH=807 de_AT=C07 el=408 en=409 en_GB=809 en_AU=C09 en_CA=1009 en_NZ=1409"
            + " en_IE=1809 es=C0A es_MX=80A fi=40B fr=40C fr_BE=80C fr_CA=C0C fr_CH=100C he=40D iw=40D hu=40E"
            + " is=40F it=410 it_CH=810 ja=411 ko=412 nl=413 nl_BE=813 no=414 nb=414 nn=814 pl=415 pt=416 pt_PT=816"
            + " ro=418 ru=419 hr=41A sk=41B sq=41C sv=41D sv_FI=81D th=41E tr=41F ur=420 id=421 in=421 uk=422 be=423"
            + " sl=424 et=425 lv=426 lt=427 fa=429 vi=42A hy=42B az=42C eu=42D mk=42F af=436 ka=437 hi=439 ms=43E"
            + " kk=43F sw=441 bn=445 pa=446 gu=447 ta=449 te=44A kn=44B ml=44C mr=44E mn=450 km=453 lo=454 gl=456 si=45B";
    private static final Map<String, Integer> LCIDS = new HashMap<>();

    static {
        for (String entry : TABLE.split(" ")) {
            int eq = entry.indexOf('=');
            LCIDS.put(entry.substring(0, eq), Integer.parseInt(entry.substring(eq + 1), 16));
        }
    }

    private LocaleUtil() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /** LCID of the default Locale; 0x0409 (English, US) for languages not in the table. */
    public static int getLanguageId() {
        Locale l = getLocale();
        Integer id = LCIDS.get(l.getLanguage() + "_" + l.getCountry());
        if (id == null) {
            id = LCIDS.get(l.getLanguage());
        }
        return id != null ? id : 0x0409;
    }

    /** Chinese, Japanese, Korean. */
    public static boolean isEastAsian(int lid) {
        int primary = lid & 0x3FF;
        return primary == 0x04 || primary == 0x11 || primary == 0x12;
    }

    /** Right-to-left and Indic/South-East Asian scripts that need complex shaping. */
    public static boolean isComplexScript(int lid) {
        switch (lid & 0x3FF) {
            case 0x01: case 0x0D: case 0x1E: case 0x20: case 0x29: case 0x39: case 0x45: case 0x46: case 0x47:
            case 0x49: case 0x4A: case 0x4B: case 0x4C: case 0x4E: case 0x53: case 0x54: case 0x5A: case 0x5B:
                return true;
            default:
                return false;
        }
    }
}
