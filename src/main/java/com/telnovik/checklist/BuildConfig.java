package com.telnovik.checklist;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "com.telnovik.checklist";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.0.2";

  public static final String HUAWEI_APP_ID = "YOUR_HUAWEI_APP_ID";

  public static final String WORKER_TAG = "checklist_notification_worker";
}
