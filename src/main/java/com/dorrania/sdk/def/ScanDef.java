/*
 * Groups scanning constants into nested interfaces: mode, color, format and quality values,
 * attribute codes that pick a setting or switch a feature, mark types and command codes. Values
 * from different groups overlap, so the receiver must know which group a number belongs to.
 */
package com.dorrania.sdk.def;

public interface ScanDef {

    /**
     * In the int form Double is 0, the default value of an int field, so an unset mode reads as
     * Double.
     */
    interface ScanMode {

        @Deprecated
        String SINGLE               = "single";
        @Deprecated
        String DOUBLE               = "double";
        int Single                              = 1;
        int Double                              = 0;
    }

    /**
     * The integer color codes are 1 and 3 with no 2 between them, so they cannot serve as
     * consecutive index positions without a mapping.
     */
    interface ColorMode {
        int GrayScale                           = 1;
        int Color                               = 3;
        String BLACKWHITE           = "blackwhite";
        String COLOR                = "color";
    }

    interface Format {
        String JPEG                 = "jpeg";
    }

    interface Qulality {
        int Low                                 = 0;
        int Standard                            = 1;
        int High                                = 2;
        int Custom                              = 3;
    }

    interface Attribute {
        /**
         * In each feature pair, on is off plus one: SKIP_BLANK 0x11 follows UNSKIP_BLANK 0x10, and
         * CHEK_DOUBLE_ON 0x06 follows CHEK_DOUBLE_OFF 0x05. Together with the setting codes, every
         * value from 0x01 to 0x1d except 0x0d to 0x0f appears exactly once.
         */
        int UNSKIP_BLANK                        = 0x00000010;
        int SKIP_BLANK                          = 0x00000011;

        int FIX_CORNER_OFF                      = 0x00000012;
        int FIX_CORNER_ON                       = 0x00000013;

        int NOT_ADJUST_OR                       = 0x00000014;
        int ADJUST_OR                           = 0x00000015;

        int TRANSPORT_UDISK_OFF                 = 0x0000000b;
        int TRANSPORT_UDISK_ON                  = 0x0000000c;

        int CHEK_DOUBLE_OFF                     = 0x00000005;
        int CHEK_DOUBLE_ON                      = 0x00000006;

        int AUTO_CUT_OFF                        = 0x00000007;
        int AUTO_CUT_ON                         = 0x00000008;

        int AUTO_ADJUST_OFF                     = 0x00000009;
        int AUTO_ADJUST_ON                      = 0x0000000a;

        /**
         * Setting selectors use 0x01 to 0x04 and then 0x16 to 0x1d, around the feature codes. The
         * uppercase 0X prefix means the same as 0x.
         */
        int SCAN_MODE                           = 0X00000001;
        int COLOR_MODE                          = 0X00000002;
        int SET_FORMAT                          = 0X00000003;
        int SET_QUALITY                         = 0X00000004;
        int AUTO_SCAN_DELAY_TIME                = 0X00000016;
        int SET_MARK_TYPE                       = 0X00000017;
        int SET_PAGE_FLIP                       = 0X00000018;
        int SET_WAIT_PAPER_TIME                 = 0X00000019;
        int SET_CROP_THRESHOLD                  = 0X0000001a;
        int SET_DETECT_DOG_EAR                  = 0X0000001b;
        int SET_DPI                             = 0X0000001c;
        int SET_SCAN_NUM                        = 0X0000001d;
    }

    interface MarkType {
        /**
         * The leading zeros make these octal literals, but since their digits are 0 and 1 they
         * still equal 0 and 1.
         */
        int Muti                                =  00000000;
        int Tri                                 =  00000001;
    }

    interface CMD {
        /**
         * Command codes are distinct within this group: 0x00 to 0x06, then 0x0d, 0x0e, 0x14 and
         * 0x15. Several of them match Attribute values.
         */
        int START                               = 0x00000000;
        int STOP                                = 0x00000001;
        int RESUME                              = 0x00000002;
        int PASUE                               = 0x00000003;
        int RESET                               = 0x00000004;
        int CLEAR_ERROR                         = 0x00000005;
        int CORRECT_COLOR                       = 0x00000006;
        int CLEAR_WHEEL_PAGES                   = 0x00000014;

        int AUTO_CORRECT_COLOR                  = 0x00000015;
        int PULL_PAPER                          = 0x0000000d;
        int NOTIFY_FRAME_DONE                   = 0x0000000e;
    }
}
