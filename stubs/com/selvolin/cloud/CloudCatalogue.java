// Stands in for the vendor cloud's product data: the subscription plans the app's pages and
// screens name, the camera firmware each camera type should run (the versions the app itself
// names as its defaults), and the help tiles. Kept in memory; tests may change the firmware.
package com.selvolin.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CloudCatalogue {

    static final String KIND_FREE = "free";
    static final String KIND_CLOUD = "cloud";
    static final String KIND_MAAS = "maas";
    static final String KIND_SMS = "sms";

    static final class Plan {
        final String code;
        final String name;
        final String description;
        final String kind;
        final int daysRetained;

        Plan(String code, String name, String description, String kind, int daysRetained) {
            this.code = code;
            this.name = name;
            this.description = description;
            this.kind = kind;
            this.daysRetained = daysRetained;
        }
    }

    static final class Firmware {
        final String primary;
        final String secondary;

        Firmware(String primary, String secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    static final class Tile {
        final String image;
        final String video;
        final String file;
        final String description;

        Tile(String image, String video, String file, String description) {
            this.image = image;
            this.video = video;
            this.file = file;
            this.description = description;
        }
    }

    /** Days of activity history an account without any plan keeps. */
    static final int DEFAULT_DAYS_RETAINED = 1;

    final List<Plan> plans = new ArrayList<>();
    final Map<Integer, Firmware> firmware = new HashMap<>();
    final List<Tile> tiles = new ArrayList<>();
    /** The newest app version announced at sign-in, or null for none. */
    String androidVersion = null;

    CloudCatalogue() {
        plans.add(new Plan("free_basic_plan", "Free Basic Plan",
                "Motion alerts with snapshots, kept in your Guardzilla app for 1 day.", KIND_FREE, 1));
        plans.add(new Plan("7_day_cloud_storage_30", "Enhanced Cloud Monitoring",
                "30 second videos (with audio) stored in your Guardzilla app for 7 days.", KIND_CLOUD, 7));
        plans.add(new Plan("monthly_professional_monitoring", "Professional Monitoring",
                "Alarms are watched around the clock by a monitoring centre that calls your contacts.", KIND_MAAS, 0));
        plans.add(new Plan("monthly_unlimited_sms", "Unlimited SMS",
                "Unlimited text message alerts for all of your cameras.", KIND_SMS, 0));

        // Outdoor battery camera (IOC) and the 180/360 cameras.
        firmware.put(3, new Firmware("0.2.0.8", "0.2.1.1"));
        firmware.put(4, new Firmware("2.0.0.10", "2.0.0.10"));
        firmware.put(5, new Firmware("2.0.0.10", "2.0.0.10"));
        firmware.put(6, new Firmware("2.0.0.10", "2.0.0.10"));

        tiles.add(new Tile("arm_disarm.png", "arm_disarm.mp4", "arm_disarm.pdf", "Arming and disarming your camera"));
        tiles.add(new Tile("live_view.png", "live_view.mp4", "live_view.pdf", "Watching live video"));
        tiles.add(new Tile("activity_log.png", "activity_log.mp4", "activity_log.pdf", "Reviewing the activity log"));
    }

    /** The placeholder (help/help.png, .mp4 or .pdf) served for a name the tiles hand out, or null. */
    String helpFile(String name) {
        for (Tile tile : tiles) {
            if (name.equals(tile.image) || name.equals(tile.video) || name.equals(tile.file)) {
                return "help/help" + name.substring(name.lastIndexOf('.'));
            }
        }
        return null;
    }

    Plan plan(String code) {
        for (Plan plan : plans) {
            if (plan.code.equals(code)) {
                return plan;
            }
        }
        return null;
    }

    /**
     * The code the app computes for a version string: "0.a.b.c" gives 0xaabbcc00, "M.m.p.b" gives
     * 0xMMmmppbb.
     */
    static long versionCode(String version) {
        String[] parts = version.split("\\.");
        int[] n = new int[4];
        for (int i = 0; i < 4 && i < parts.length; i++) {
            n[i] = Integer.parseInt(parts[i].trim());
        }
        if (n[0] == 0) {
            return ((long) n[1] << 24) | ((long) n[2] << 16) | ((long) n[3] << 8);
        }
        return ((long) n[0] << 24) | ((long) n[1] << 16) | ((long) n[2] << 8) | n[3];
    }
}
