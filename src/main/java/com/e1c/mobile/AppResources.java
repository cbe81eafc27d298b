package com.e1c.mobile;

// Ids of the Android resources that code outside an activity uses in place of the engine's strings.
final class AppResources {

    private AppResources() {
    }

    static final class StringResources {
        /**
         * Each id is taken from the generated R class under the same name, so a renamed resource
         * fails to build here.
         */
        static final int app_name = R.string.app_name;
        static final int IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION = R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION;
        static final int IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION = R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION;
    }

    static final class DrawableResources {
        static final int icon = R.drawable.icon;
    }
}
