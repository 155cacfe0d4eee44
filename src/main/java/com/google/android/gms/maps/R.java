package com.google.android.gms.maps;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int ambientEnabled = 2130968626;
        public static int backgroundColor = 2130968651;
        public static int cameraBearing = 2130968719;
        public static int cameraMaxZoomPreference = 2130968720;
        public static int cameraMinZoomPreference = 2130968721;
        public static int cameraTargetLat = 2130968722;
        public static int cameraTargetLng = 2130968723;
        public static int cameraTilt = 2130968724;
        public static int cameraZoom = 2130968725;
        public static int latLngBoundsNorthEastLatitude = 2130969144;
        public static int latLngBoundsNorthEastLongitude = 2130969145;
        public static int latLngBoundsSouthWestLatitude = 2130969146;
        public static int latLngBoundsSouthWestLongitude = 2130969147;
        public static int liteMode = 2130969235;
        public static int mapId = 2130969261;
        public static int mapType = 2130969262;
        public static int uiCompass = 2130969720;
        public static int uiMapToolbar = 2130969721;
        public static int uiRotateGestures = 2130969722;
        public static int uiScrollGestures = 2130969723;
        public static int uiScrollGesturesDuringRotateOrZoom = 2130969724;
        public static int uiTiltGestures = 2130969725;
        public static int uiZoomControls = 2130969726;
        public static int uiZoomGestures = 2130969727;
        public static int useViewLifecycle = 2130969731;
        public static int zOrderOnTop = 2130969760;
    }

    public static final class id {

        private id() {
        }

        public static int hybrid = 2131362093;
        public static int none = 2131362202;
        public static int normal = 2131362203;
        public static int satellite = 2131362258;
        public static int terrain = 2131362337;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int[] MapAttrs = {
                2130968626, 2130968651, 2130968719, 2130968720, 2130968721, 2130968722,
                2130968723, 2130968724, 2130968725, 2130969144, 2130969145, 2130969146,
                2130969147, 2130969235, 2130969261, 2130969262, 2130969720, 2130969721,
                2130969722, 2130969723, 2130969724, 2130969725, 2130969726, 2130969727,
                2130969731, 2130969760
        };
        public static int MapAttrs_ambientEnabled = 0;
        public static int MapAttrs_backgroundColor = 1;
        public static int MapAttrs_cameraBearing = 2;
        public static int MapAttrs_cameraMaxZoomPreference = 3;
        public static int MapAttrs_cameraMinZoomPreference = 4;
        public static int MapAttrs_cameraTargetLat = 5;
        public static int MapAttrs_cameraTargetLng = 6;
        public static int MapAttrs_cameraTilt = 7;
        public static int MapAttrs_cameraZoom = 8;
        public static int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static int MapAttrs_liteMode = 13;
        public static int MapAttrs_mapId = 14;
        public static int MapAttrs_mapType = 15;
        public static int MapAttrs_uiCompass = 16;
        public static int MapAttrs_uiMapToolbar = 17;
        public static int MapAttrs_uiRotateGestures = 18;
        public static int MapAttrs_uiScrollGestures = 19;
        public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static int MapAttrs_uiTiltGestures = 21;
        public static int MapAttrs_uiZoomControls = 22;
        public static int MapAttrs_uiZoomGestures = 23;
        public static int MapAttrs_useViewLifecycle = 24;
        public static int MapAttrs_zOrderOnTop = 25;
    }
}
