package com.calletro.ocvpnaio;

import java.util.List;

/**
 * An announcement from /announcement, with the rules AppManager.shouldShowAnnouncement applies.
 * type 1 points to the store page.
 */
public class Announcement {

    String id;
    int type;
    boolean firstRunShow;
    long minInstallDays;
    long maxInstallDays;
    long minExpireDays;
    long maxExpireDays;
    long durationHours;
    List<CommonDesc> titles;
    List<CommonDesc> descs;
}
