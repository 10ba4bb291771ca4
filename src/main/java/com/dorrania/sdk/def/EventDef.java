/*
 * Holds shared constants for camera and adjustment progress, device state names and device status
 * events. As interface fields they are public static final compile-time constants, so callers
 * compile the values in and must be rebuilt after any value changes.
 */
package com.dorrania.sdk.def;

/**
 * Groups reuse values (CAMERA_START and S_EVT_NORES are both 0), so the group has to be known from
 * context.
 */
public interface EventDef {

    /**
     * Camera and adjustment codes run without gaps from 0 to 7, one step per stage.
     */
    int CAMERA_START                            = 0;
    @Deprecated
    int CAMERA_IMAGE_AVAILABLE                  = 1;
    int CAMERA_CLOSED                           = 2;
    int ADJUST_GRAY_START                       = 3;
    int ADJUST_GRAY_FINISHED                    = 4;
    int ADJUST_COLOR_START                      = 5;
    int ADJUST_COLOR_FINISHED                   = 6;
    int ADJUST_FINISHED                         = 7;

    /**
     * State names are matched by their string values, not constant names: STATE_DEVICE_REPARING
     * holds "RepairingState", and the last two values have no State suffix, so comparisons should
     * use these constants rather than retyped text.
     */
    String STATE_ERROR                          = "ErrorState";
    String STATE_ERROR_JAM                      = "ErrorJamState";
    String STATE_SCANNING                       = "ScanningState";
    String STATE_STANDBY                        = "StandbyState";
    String STATE_PAPER_READY                    = "PaperReadyState";
    String STATE_DEVICE_REPARING                = "RepairingState";
    String STATE_INIT                           = "InitState";
    String STATE_COVER_OPEN                     = "CoverOpenState";
    String STATE_CAMERA                         = "CameraState";
    String STATE_CREATE_CORRECT                 = "CreateCorrect";
    String STATE_SDK_INIT                       = "SdkInit";


    /**
     * S_EVT_ERROR_JAM and S_EVT_PAPER_AT_SCAN are both 0x08, so a single switch cannot list both
     * as case labels, and a received 0x08 alone does not tell them apart.
     */
    int S_EVT_NORES                             = 0x00000000;
    int S_EVT_COVER_OPENED                      = 0x00000001;
    int S_EVT_SCAN_FINISHED                     = 0x00000002;
    int S_EVT_CLEAR_ERR                         = 0x00000003;   // Restore from Error

    int S_EVT_PAPER_PULLOUT                     = 0x00000005;

    /**
     * Picking, jam, double-paper and staple errors are single bits 0x04 to 0x20, but 0x44 is 0x40
     * | 0x04, so a mask test on 0x04 also matches S_EVT_ERROR_FPGA.
     */
    int S_EVT_ERROR_PICKING                     = 0x00000004;
    int S_EVT_ERROR_JAM                         = 0x00000008;
    int S_EVT_ERROR_DOUBLEPAPER                 = 0x00000010;
    int S_EVT_ERROR_STAPLE                      = 0x00000020;
    int S_EVT_ERROR_FPGA                        = 0x00000044;

    int S_EVT_PAPER_AT_SCAN                     = 0x00000008;
    int S_EVT_START_SCAN                        = 0x00000045;   //  scan start
    int S_EVT_STOP_SCAN                         = 0x00000046;   //  scan stop
    int S_EVT_HAVING_IMAGE                      = 0x00000047;

    int S_EVT_COVER_CLOSED                      = 0x00000102;
    int S_EVT_PAPER_NOT_AT_SCAN                 = 0x00000106;

    int S_EVT_DOUBLEPAPER                       = 0x00000110;
    int S_EVT_NOT_DOUBLEPAPER                   = 0x00000111;
    int S_EVT_JAM_IN                            = 0x00000114;
    int S_EVT_JAM_OUT                           = 0x00000115;
    int S_EVT_SAMPLE_ERR                        = 0x00000116;
    int S_EVT_COVER_IN_OPEN                     = 0x00000117;
    int S_EVT_SCAN_STARTED                      = 0x00000112;
    int S_EVT_SCAN_STOPPED                      = 0x00000113;

    /**
     * Standby and device availability codes come in pairs that differ only in the lowest bit: 0x60
     * and 0x61, 0x208 and 0x209.
     */
    int S_EVT_PAPER_NOT_STANDBY                 = 0x00000060;
    int S_EVT_PAPER_STANDBY                     = 0x00000061;
    int S_EVT_ONE_PAPER_END                     = 0x00000059;

    int S_EVT_DEVICE_UNVAILABLE                 = 0x00000208;
    int S_EVT_DEVICE_VAILABLE                   = 0x00000209;

    int S_EVT_WHEEL_NEED_REPLACED               = 0x00000210;
}
